/*
 * The program's start in its host: Robolectric launches MainActivity with the stand-ins running
 * (stubs/host). The account given as -Daccount= is saved and connected; the events in the file
 * given as -Devents= (one JSON object a line) are streamed by the stub server; every UPDATE
 * broadcast is printed until the stream ends and its last event has been read. See README.
 */
package de.velnolin.translationtest;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;


import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        String account = System.getProperty("account", "");
        String events = System.getProperty("events", "");
        DeviceHost.install();
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AtomicBoolean ended = new AtomicBoolean(), idle = new AtomicBoolean();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String payload = intent.getStringExtra("payload");
                System.out.println("UPDATE " + payload);
                JSONObject value = CarStore.parse(payload);
                if ("reconnecting".equals(value.optString("state"))) ended.set(true);
                idle.set("playback".equals(value.optString("kind")) && value.optString("text").isEmpty() && value.optInt("queue") == 0);
            }
        }, new IntentFilter("de.velnolin.translationtest.UPDATE"), Context.RECEIVER_NOT_EXPORTED);
        DeviceHost.bindable();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (account.isEmpty()) { DeviceHost.run(2000); return; }
        if (!events.isEmpty()) {
            StubServer.live(account);
            for (String line : Files.readAllLines(Paths.get(events))) if (!line.isBlank()) StubServer.event(account, CarStore.parse(line));
            StubServer.end(account);
        }
        System.out.println("saveStream " + activity.bridge.saveStream(account));
        activity.bridge.connect(account);
        long deadline = System.currentTimeMillis() + 180_000;
        while (System.currentTimeMillis() < deadline && !(ended.get() && idle.get())) DeviceHost.run(500);
    }
}
