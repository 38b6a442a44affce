/*
 * Holds constants for the account service origin, app id, login protocol name and Google client
 * ids. It also stores a persisted server-mode switch under the key server, in the same preferences
 * file where AccountClient keeps its active flag.
 */
package de.velnolin.translationtest;

import android.content.Context;

final class AccountConfig {
    static final String BASE = "https://accounts.example";
    static final String APP = "velnolin-translation";
    static final String PROTOCOL = "velnolin-native-pkce-v1";
    static final String WEB_CLIENT =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    static final String ANDROID_CLIENT =
            "YOUR_ANDROID_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Returns false, meaning demo mode, until a value has been written.
     */
    static boolean serverMode(Context context) {
        return context.getSharedPreferences("account-test-mode-v1", Context.MODE_PRIVATE)
                .getBoolean("server", false);
    }

    static void serverMode(Context context, boolean enabled) {
        context.getSharedPreferences("account-test-mode-v1", Context.MODE_PRIVATE)
                .edit().putBoolean("server", enabled).apply();
    }
}
