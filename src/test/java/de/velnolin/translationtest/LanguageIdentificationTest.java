/*
 * Covers language detection at several levels. These are the compact model file with its digest
 * check, LanguagePolicy.detect over selected locales with a fallback, LidInput text cleaning, and
 * the identify call of MlKitTranslationBackend delivered through a callback.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageIdentificationTest {
    @Test public void compactModelTellsGermanFromEnglish() throws Exception {
        // Loads the model file from target/assets, relative to the working directory.
        CompactLanguageModel model = new CompactLanguageModel(new FileInputStream("target/assets/lid/lid.176.ftz"));
        assertEquals("de", model.predict(LidInput.clean("Heute ist ein schöner Tag, wir gehen in den Park."), 2).get(0).language);
        assertEquals("en", model.predict(LidInput.clean("Today is a beautiful day, we are going to the park."), 2).get(0).language);
    }

    @Test public void compactModelRefusesOtherBytes() {
        // Bytes that do not match the expected digest are refused with that exact message.
        try { new CompactLanguageModel(new java.io.ByteArrayInputStream(new byte[64])); throw new AssertionError(); }
        catch (java.io.IOException expected) { assertEquals("Model digest mismatch", expected.getMessage()); }
    }

    @Test public void detectTellsSameScriptSamplesApart() {
        String[][] cases = {{"de-DE", "nl-NL", "sv-SE"}, {"fr-FR", "es-ES", "it-IT"}, {"pl-PL", "cs-CZ", "hu-HU"},
            {"ru-RU", "uk-UA", "bg-BG"}, {"fa-IR", "ar-SA", "ur-PK"}, {"mr-IN", "hi-IN", "ne-NP"}, {"vi-VN", "id-ID", "tr-TR"}};
        for (String[] languages : cases) {
            // The expected locale is listed last and another locale is the fallback, so neither
            // list order nor fallback can produce a pass.
            List<String> selected = Arrays.asList(languages[1], languages[2], languages[0]);
            assertEquals(languages[0], LanguagePolicy.detect(LanguageCatalogSample.sample(languages[0]), selected, languages[1]));
        }
        // Too close to call: the fallback stays.
        assertEquals("nb-NO", LanguagePolicy.detect(LanguageCatalogSample.sample("da-DK"), Arrays.asList("nb-NO", "da-DK"), "nb-NO"));
        // A greeting decides at once; a lone language of its script needs no profile.
        assertEquals("de-DE", LanguagePolicy.detect("Danke schön!", Arrays.asList("en-US", "de-DE"), "en-US"));
        assertEquals("el-GR", LanguagePolicy.detect(LanguageCatalogSample.sample("el-GR"), Arrays.asList("en-US", "el-GR"), "en-US"));
    }

    @Test public void lidInputDropsNoiseAndFoldsGreetings() {
        // Spaces collapse, text is lowercased, and the emoji, mention, link and number are
        // dropped.
        assertEquals("danke schön", LidInput.clean("  Danke   schön! 🎉 @anna https://x.example/a 42"));
        // The euro sign becomes a space.
        assertTrue(LidInput.stripNoise("a€b").contains("a b"));
    }

    @Test public void mlKitBackendIdentifiesThroughStandIn() {
        MlKitTranslationBackend backend = new MlKitTranslationBackend();
        AtomicReference<List<TranslationPolicy.Candidate>> result = new AtomicReference<>();
        backend.identify("Bonjour à tous, comment allez-vous aujourd'hui mes amis", new TranslationCoordinator.Done<List<TranslationPolicy.Candidate>>() {
            public void success(List<TranslationPolicy.Candidate> value) { result.set(value); }
            public void failure(String reason) { throw new AssertionError(reason); }
        });
        // Polls up to 200 rounds, each idling the main looper 50 ms and sleeping 20 ms, until the
        // callback has stored a result.
        for (int i = 0; i < 200 && result.get() == null; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); sleep(); }
        // Only the highest-confidence candidate is checked, so other candidates may be present.
        TranslationPolicy.Candidate best = result.get().stream().max((a, b) -> Float.compare(a.confidence, b.confidence)).get();
        assertEquals("fr", best.language);
    }

    /**
     * Interruption is ignored; the loop simply polls again.
     */
    static void sleep() { try { Thread.sleep(20); } catch (InterruptedException ignored) { } }
}
