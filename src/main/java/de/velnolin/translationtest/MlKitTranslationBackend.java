/*
 * Adapts ML Kit language identification and on-device translation to the coordinator's Backend
 * interface, reporting results or short failure codes through Done callbacks. A single epoch
 * counter ties each asynchronous callback to the call that started it. cancel bumps the counter
 * and closes live clients so late results are dropped, and close also marks the backend closed for
 * good. The identifier is created lazily and reused, while a translator is rebuilt on every
 * translate call.
 */
package de.velnolin.translationtest;

import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.languageid.IdentifiedLanguage;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class MlKitTranslationBackend implements TranslationCoordinator.Backend {
    private LanguageIdentifier identifier;
    private Translator translator;
    private long epoch;
    /**
     * Stays true while one identification is outstanding; a second identify in that time fails
     * with "identifier_busy" instead of queueing.
     */
    private boolean identifying;
    private boolean closed;

    @Override public Set<String> supported() { return new HashSet<>(TranslateLanguage.getAllLanguages()); }

    @Override public void identify(String text, TranslationCoordinator.Done<List<TranslationPolicy.Candidate>> done) {
        long expected = epoch;
        if (closed) { done.failure("closed"); return; }
        if (identifying) { done.failure("identifier_busy"); return; }
        try {
            if (identifier == null) {
                // A 0.01 confidence threshold keeps even very unlikely languages in the candidate
                // list.
                identifier = LanguageIdentification.getClient(new LanguageIdentificationOptions.Builder()
                    .setConfidenceThreshold(0.01f).build());
            }
            identifying = true;
            identifier.identifyPossibleLanguages(text).addOnSuccessListener(results -> {
                // A stale callback returns without touching identifying, because cancel already
                // reset it and a newer call may own it now.
                if (closed || expected != epoch) return;
                identifying = false;
                List<TranslationPolicy.Candidate> converted = new ArrayList<>();
                for (IdentifiedLanguage item : results) {
                    converted.add(new TranslationPolicy.Candidate(item.getLanguageTag(), item.getConfidence()));
                }
                done.success(converted);
            }).addOnFailureListener(error -> {
                if (closed || expected != epoch) return;
                identifying = false;
                done.failure("identification_failed");
            });
        } catch (RuntimeException error) {
            identifying = false;
            done.failure("identification_failed");
        }
    }

    @Override public void translate(String text, String source, String target,
            TranslationCoordinator.Done<String> done) {
        long expected = epoch;
        try {
            RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class)
                .addOnSuccessListener(models -> {
                    if (closed || expected != epoch) return;
                    Set<String> languages = new HashSet<>();
                    // Only languages whose models are already on the device count. A non-empty
                    // result from TranslationModelPolicy.missing becomes the failure code, and no
                    // translator is built.
                    for (TranslateRemoteModel model : models) languages.add(TranslationPolicy.base(model.getLanguage()));
                    String missing = TranslationModelPolicy.missing(source, target, languages);
                    if (!missing.isEmpty()) { done.failure(missing); return; }
                    try {
                        // The previous translator is closed before a new one replaces it, so at
                        // most one is held.
                        if (translator != null) translator.close();
                        translator = Translation.getClient(new TranslatorOptions.Builder()
                            .setSourceLanguage(source).setTargetLanguage(target).build());
                        translator.translate(text).addOnSuccessListener(value -> {
                            if (expected == epoch && !closed) done.success(value);
                        }).addOnFailureListener(error -> {
                            if (expected == epoch && !closed) done.failure("translation_failed");
                        });
                    } catch (RuntimeException error) {
                        done.failure("translation_failed");
                    }
                }).addOnFailureListener(error -> {
                    if (expected == epoch && !closed) done.failure("model_inventory_failed");
                });
        } catch (RuntimeException error) {
            done.failure("model_inventory_failed");
        }
    }

    // Bumping the epoch makes pending callbacks ignore their results.
    @Override public void cancel() {
        epoch++;
        // The identifier is closed only while a request is in flight; otherwise it is kept for
        // reuse.
        if (identifying) {
            identifying = false;
            if (identifier != null) {
                identifier.close();
                identifier = null;
            }
        }
        if (translator != null) {
            translator.close();
            translator = null;
        }
    }
    @Override public void close() {
        closed = true;
        cancel();
        // cancel leaves an idle identifier open, so close releases it here.
        if (identifier != null) identifier.close();
    }
}
