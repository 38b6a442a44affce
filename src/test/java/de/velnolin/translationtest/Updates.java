/*
 * The constructor resets the device through DeviceHost.install and registers for the app's UPDATE
 * broadcasts, so an instance must exist before the activity starts or early updates are lost. Each
 * payload is parsed and kept in order; await reruns its predicate over all of them after each
 * slice of looper time. The static helpers build the chat events and predicates that tests hand to
 * StubServer and await.
 */
package de.velnolin.translationtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Collects the UPDATE broadcasts of one test and waits on the main looper for one to arrive. */
final class Updates extends BroadcastReceiver {
    final List<JSONObject> seen = new ArrayList<>();

    Updates() {
        DeviceHost.install();
        RuntimeEnvironment.getApplication().registerReceiver(this, new IntentFilter("de.velnolin.translationtest.UPDATE"), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Broadcasts reach this only while DeviceHost.run idles the main looper, so seen never changes
     * during await's scan.
     */
    @Override public void onReceive(Context context, Intent intent) { seen.add(CarStore.parse(intent.getStringExtra("payload"))); }

    /**
     * Updates received before the call also match. The loop runs while spent <= millis, so 10_000
     * gives 41 rounds of 250 ms, about 10.25 s, before failing.
     */
    JSONObject await(Predicate<JSONObject> wanted, long millis) {
        for (long spent = 0; spent <= millis; spent += 250) {
            for (JSONObject value : seen) if (wanted.test(value)) return value;
            DeviceHost.run(250);
        }
        throw new AssertionError("no such update in " + seen);
    }

    static Predicate<JSONObject> kind(String kind, String key, String value) {
        return item -> kind.equals(item.optString("kind")) && value.equals(item.optString(key));
    }

    static JSONObject event(String id, String type, String user, String text) {
        JSONObject profile = new JSONObject(), event = new JSONObject();
        CarStore.put(profile, "uniqueId", user);
        CarStore.put(profile, "displayName", user);
        CarStore.put(event, "id", id);
        CarStore.put(event, "type", type);
        CarStore.put(event, "user", profile);
        CarStore.put(event, "text", text);
        return event;
    }
}
