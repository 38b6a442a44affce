/*
 * Keeps the spam filter on/off switch in a private preferences file and returns it as JSON tagged
 * "spamSettings".
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class SpamPreferences {
    private final SharedPreferences prefs;

    SpamPreferences(Context context) { prefs = context.getSharedPreferences("tts-spam-filter-v1", Context.MODE_PRIVATE); }
    /**
     * The filter is off until it is explicitly enabled.
     */
    boolean enabled() { return prefs.getBoolean("enabled", false); }
    /**
     * apply() writes in the background, and a following read in the same process already sees the
     * new value.
     */
    void enabled(boolean value) { prefs.edit().putBoolean("enabled", value).apply(); }
    JSONObject info() {
        JSONObject data = new JSONObject();
        CarStore.put(data, "kind", "spamSettings");
        CarStore.put(data, "enabled", enabled());
        return data;
    }
}
