/*
 * Stand-in for ML Kit's language identification, which no public registry serves. It hands on to
 * the optimaize language detector (n-gram profiles of the built-in languages) and reports "und"
 * when no language reaches the threshold, as ML Kit does.
 */
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.util.ArrayList;
import java.util.List;

public class LanguageIdentification {
    private static LanguageDetector detector;

    private static synchronized LanguageDetector detector() throws Exception {
        if (detector == null) detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
            .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
        return detector;
    }

    public static LanguageIdentifier getClient(LanguageIdentificationOptions options) {
        return new LanguageIdentifier() {
            @Override public Task<List<IdentifiedLanguage>> identifyPossibleLanguages(String text) {
                return Task.call(() -> {
                    List<IdentifiedLanguage> result = new ArrayList<>();
                    for (DetectedLanguage language : detector().getProbabilities(text))
                        if (language.getProbability() >= options.threshold)
                            result.add(new IdentifiedLanguage(language.getLocale().getLanguage(), (float) language.getProbability()));
                    if (result.isEmpty()) result.add(new IdentifiedLanguage("und", 1f));
                    return result;
                });
            }

            @Override public void close() {}
        };
    }
}
