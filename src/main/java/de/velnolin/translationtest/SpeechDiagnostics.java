/*
 * Records speech pipeline timing rows into a capped list in private preferences and exports them
 * with device and app context as a JSON string. The static foreground flag is set outside this
 * class and stamped on each row when it is recorded.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpeechDiagnostics {
    static volatile boolean foreground;
    private static final String PREF = "speech-stage-diagnostics-v1";
    /**
     * Only these keys are copied from a caller's extra data, so any other fields never reach
     * storage.
     */
    private static final Set<String> KEYS = new HashSet<>(Arrays.asList("operation", "parent", "provider", "preset", "part", "locale",
            "ms", "queueMs", "prepareMs", "initMs", "hashMs", "loadMs", "inferenceMs", "audioMs", "frames", "bytes", "positionMs",
            "playerMs", "cold", "modelCold", "verifiedFiles", "segments", "ok", "foreground", "foregroundEnd", "rate", "gain",
            "earlyCompletion"));

    /**
     * The method is synchronized because each call reads, extends and rewrites the stored list.
     * Two calls running at once would otherwise each drop the other's row.
     */
    static synchronized void record(Context context, String stage, JSONObject extra) {
        try {
            JSONObject item = new JSONObject();
            CarStore.put(item, "stage", stage); CarStore.put(item, "time", System.currentTimeMillis()); CarStore.put(item, "foreground", foreground);
            // "foreground" is in the key list, so a value passed in extra overwrites the flag
            // stamped just above.
            if (extra != null) for (String key : KEYS) if (extra.has(key)) CarStore.put(item, key, extra.opt(key));
            SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE); JSONArray old;
            // Unreadable stored data starts a new empty list instead of failing the record.
            try { old = new JSONArray(prefs.getString("rows", "[]")); } catch (Exception ignored) { old = new JSONArray(); }
            // The last 79 old rows are kept and the new row is added, giving 80. For example, 100
            // stored rows keep indices 21 to 99.
            JSONArray kept = new JSONArray(); for (int i = Math.max(0, old.length() - 79); i < old.length(); i++) kept.put(old.opt(i)); kept.put(item);
            prefs.edit().putString("rows", kept.toString()).apply();
        } catch (RuntimeException | OutOfMemoryError ignored) { }
    }

    static String snapshot(Context context) {
        JSONObject root = new JSONObject(); CarStore.put(root, "schema", 1);
        CarStore.put(root, "timingBoundary", "App queue/preparation/player submission, not physical speaker onset. Desktop fixtures are not phone measurements.");
        CarStore.put(root, "foregroundMeaning", "Reader Activity visible, not foreground-service notification state."); CarStore.put(root, "androidSdk", Build.VERSION.SDK_INT);
        // If package lookup fails, the version fields are left out and the rest of the snapshot is
        // still returned.
        try { PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); CarStore.put(root, "appVersion", packageInfo.versionName); CarStore.put(root, "versionCode", packageInfo.versionCode); } catch (Exception ignored) { }
        // If the stored rows cannot be parsed, the snapshot has no "rows" key.
        try { CarStore.put(root, "rows", new JSONArray(context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("rows", "[]"))); } catch (Exception ignored) { }
        return root.toString();
    }
}
