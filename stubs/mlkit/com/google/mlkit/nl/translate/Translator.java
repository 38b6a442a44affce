/* Stand-in for ML Kit's Translator (see Translation). */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;

public interface Translator extends AutoCloseable {
    Task<String> translate(String text);

    @Override void close();
}
