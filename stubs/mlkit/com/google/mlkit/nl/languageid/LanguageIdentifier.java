/* Stand-in for ML Kit's LanguageIdentifier (see LanguageIdentification). */
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;

import java.util.List;

public interface LanguageIdentifier extends AutoCloseable {
    Task<List<IdentifiedLanguage>> identifyPossibleLanguages(String text);

    @Override void close();
}
