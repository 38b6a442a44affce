/*
 * Keeps a rolling log of at most 30 diagnostic events as a JSON array string in private
 * preferences. It also builds a readable report of OS details, the installed versions of this app
 * and one other fixed package, and that event log. Both methods share the same preference file and
 * key. All JSON writes go through CarStore.put.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

final class AutoDiagnostics {
    /**
     * Synchronized so that concurrent calls within the process cannot read the same array and drop
     * each other's event.
     */
    static synchronized void record(Context context, String event, String detail) {
        SharedPreferences prefs = context.getSharedPreferences("auto-browser-diagnostics-v1", Context.MODE_PRIVATE);
        JSONArray entries;
        try {
            entries = new JSONArray(prefs.getString("events", "[]"));
        } catch (Exception error) {
            // A stored value that cannot be parsed restarts the log from empty.
            entries = new JSONArray();
        }
        JSONObject record = new JSONObject();
        CarStore.put(record, "time", System.currentTimeMillis());
        CarStore.put(record, "event", event);
        CarStore.put(record, "detail", detail);
        // Keep the most recent 29 entries plus the new one.
        JSONArray trimmed = new JSONArray();
        // With 35 stored entries the loop starts at index 6 and copies 29 of them, so the log
        // holds 30 entries after the new one is added.
        for (int index = Math.max(0, entries.length() - 29); index < entries.length(); index++) {
            trimmed.put(entries.optJSONObject(index));
        }
        trimmed.put(record);
        prefs.edit().putString("events", trimmed.toString()).apply();
    }

    static String snapshot(Context context) {
        JSONObject result = new JSONObject();
        CarStore.put(result, "diagnosticVersion", 2);
        CarStore.put(result, "speechFocus", "automatic-transient-may-duck");
        CarStore.put(result, "androidSdk", Build.VERSION.SDK_INT);
        CarStore.put(result, "androidRelease", Build.VERSION.RELEASE);
        String[] packages = {context.getPackageName(), "com.google.android.projection.gearhead"};
        for (String packageName : packages) {
            try {
                // A lookup failure, such as a package that is absent or hidden by package
                // visibility rules, is recorded as text instead of aborting the report.
                CarStore.put(result, packageName, context.getPackageManager().getPackageInfo(packageName, 0).versionName);
            } catch (Exception error) {
                CarStore.put(result, packageName, "not-visible-or-not-installed");
            }
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("auto-browser-diagnostics-v1", Context.MODE_PRIVATE);
            CarStore.put(result, "events", new JSONArray(prefs.getString("events", "[]")));
            // Indented by two spaces. If the stored events cannot be parsed, the compact report is
            // returned without them.
            return result.toString(2);
        } catch (Exception error) {
            return result.toString();
        }
    }
}
