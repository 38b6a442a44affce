/*
 * Stand-in for ML Kit's on-device translation, which no public registry serves. It does not
 * translate: it returns the text unchanged behind a visible mark naming the language pair, so
 * notation placeholders stay intact and a listener hears that the stand-in ran.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;

public class Translation {
    public static Translator getClient(TranslatorOptions options) {
        return new Translator() {
            @Override public Task<String> translate(String text) {
                return Task.call(() -> "[" + options.source + "→" + options.target + "] " + text);
            }

            @Override public void close() {}
        };
    }
}
