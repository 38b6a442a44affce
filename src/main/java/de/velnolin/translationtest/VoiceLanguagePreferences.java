/*
 * Stores the voice-language mode in private shared preferences, accepting only "legacy" and
 * "hybrid".
 */
package de.velnolin.translationtest;

import android.content.Context;

final class VoiceLanguagePreferences {
    static String mode(Context context) {
        String stored = context.getSharedPreferences("private-language-experiment-v1", Context.MODE_PRIVATE).getString("mode", "legacy");
        // A missing or unknown stored value reads as legacy.
        return "hybrid".equals(stored) ? "hybrid" : "legacy";
    }

    static void set(Context context, String mode) {
        // Other mode strings are silently ignored.
        if (!"legacy".equals(mode) && !"hybrid".equals(mode)) return;
        context.getSharedPreferences("private-language-experiment-v1", Context.MODE_PRIVATE).edit().putString("mode", mode).apply();
    }
}
