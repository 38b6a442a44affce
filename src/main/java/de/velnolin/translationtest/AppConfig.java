/*
 * Holds the fixed web origin, start page URL and backend base URL, and recognizes the one host
 * treated as the app's own.
 */
package de.velnolin.translationtest;

final class AppConfig {
    static final String WEB_ORIGIN = "https://appassets.androidplatform.net";
    static final String WEB_URL = WEB_ORIGIN + "/index.html?android=1";
    static final String BASE_URL = "https://translation-app.example";

    private AppConfig() {}

    static boolean isAppHost(String host) {
        return "appassets.androidplatform.net".equals(host);
    }
}
