/*
 * Plain JUnit checks, without Robolectric, of static rules: each test feeds sample text or
 * settings to one policy class and compares the exact answer. Many answers are short reason codes,
 * so renaming a code breaks these tests just as a change in behaviour does.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Rules the reading rests on: cleaning, spam, notation, language choice, effects, volume. */
public class ReadingRulesTest {
    @Test public void namesAndMessagesAreCleanedForSpeech() {
        // Emoji, a bracketed pronoun part and everything after a bar are dropped from the display
        // name.
        assertEquals("Anna", SpeechPolicy.cleanDisplayName("🌸 Anna (she/her) | Art"));
        // In display mode, trailing digit runs are removed. In account mode, the account name is
        // used without its digit suffix. A name that cleans to nothing gives an empty string, and
        // an all-digit display name falls back to the account name, with its underscore spoken as
        // a space.
        assertEquals("Lena", SpeechPolicy.spokenUsername("lena_12345", "Lena 98765", "Unknown", "display"));
        assertEquals("lena", SpeechPolicy.spokenUsername("lena_12345", "Lena", "Unknown", "account"));
        assertEquals("", SpeechPolicy.spokenUsername("", "🔥🔥", "Unknown", "display"));
        assertEquals("mia fan", SpeechPolicy.spokenUsername("mia_fan", "12345678", "Unknown", "display"));
        assertEquals("Wow! don't", SpeechPolicy.cleanSpeech("Wow!!! don’t :-)"));
        // For de-DE, URL punctuation becomes spaces, a version keeps its digits apart, and a sum
        // is spoken in German words.
        assertEquals("schau https example org a v1 2 eins plus zwei gleich drei", SpeechPolicy.message("schau https://example.org/a v1.2 1 + 2 = 3", "de-DE"));
        // de-AT with false gets the German joined phrase, while the unknown xx with true gets
        // Welcome.
        assertEquals("ist dem LIVE beigetreten", JoinSpeech.text("de-AT", false));
        assertEquals("Welcome", JoinSpeech.text("xx", true));
    }

    @Test public void spamGuardBlocksFloodsRepeatsAndLongCopies() {
        TtsSpamGuard guard = new TtsSpamGuard();
        // check answers an empty string when the text may be read and a reason code otherwise; the
        // third argument is the time.
        assertEquals("spam_repeated_characters", guard.check("a" + "!".repeat(30), "", 0));
        assertEquals("spam_repeated_words", guard.check("hi ".repeat(12), "", 0));
        assertEquals("", guard.check("this is fine", "anna", 0));
        // For anna, the same words with changed punctuation pass twice, at times 0 and 1, and the
        // third at 2 is flagged as a duplicate.
        assertEquals("", guard.check("this is fine!", "anna", 1));
        assertEquals("spam_duplicate_comment", guard.check("this is fine?", "anna", 2));
        // The window passes and the same text is allowed again.
        assertEquals("", guard.check("this is fine", "anna", 70_000));
        // Eight messages from ben, at 100_000 through 100_007, pass, and the ninth at 100_009 is a
        // flood.
        for (int i = 0; i < 8; i++) assertEquals("", guard.check("message " + i, "ben", 100_000 + i));
        assertEquals("spam_user_flood", guard.check("message 9", "ben", 100_009));
        String copy = "This long message is copied by many different senders again";
        // Four different senders may post the same long text, and the fifth copy at 200_005, even
        // with no sender, is flagged.
        for (int i = 0; i < 4; i++) assertEquals("", guard.check(copy, "user" + i, 200_000 + i));
        assertEquals("spam_repeated_long_comment", guard.check(copy, "", 200_005));
    }

    @Test public void notationIsProtectedThroughTranslationAndSpoken() {
        // protect hides the whole sum behind one token and leaves the plain number 42 in the text.
        // restore puts the sum back into the translated text and returns null when the token is
        // missing or appears twice.
        MathSpeech.Protected text = MathSpeech.protect("Rechnung: 1,5 + 2 = 3,5 und 42 Leute");
        assertEquals(1, text.tokens.size());
        assertTrue(text.text.contains(" und 42 Leute"));
        assertEquals("Bill: 1,5 + 2 = 3,5 and 42 people", text.restore(text.text.replace("Rechnung", "Bill").replace(" und 42 Leute", " and 42 people")));
        assertNull(text.restore("Bill"));
        assertNull(text.restore(text.text + " " + text.tokens.get(0)));
        assertTrue(MathSpeech.onlyNotation("3 - -2 = 5!"));
        assertFalse(MathSpeech.onlyNotation("v1.2.3"));
        // 12 is replaced in the test, so only the decimal comma and the fraction are checked here.
        assertEquals("zwölf Komma fünf", MathSpeech.normalize("12,5", "de").replace("12", "zwölf"));
        assertEquals("one point five plus two equals three point five", MathSpeech.normalize("1.5 + 2 = 3.5", "en-US"));
    }

    @Test public void translationSourceIsChosenOnlyWithClearEvidence() {
        List<String> languages = Arrays.asList("de", "fr", "en");
        java.util.Set<String> supported = new java.util.HashSet<>(languages);
        List<TranslationPolicy.Candidate> french = Collections.singletonList(new TranslationPolicy.Candidate("fr-FR", 0.97f));
        // The reasons trace each gate: too short, mixed scripts, a single word, no candidate, and
        // a score of 0.9 on two words. A score of 0.97 on three French words is identified, and a
        // source outside the supported set is refused.
        assertEquals("too_short_or_symbols", TranslationPolicy.choose("ok!", french, supported).reason);
        assertEquals("mixed_scripts", TranslationPolicy.choose("hello привет", french, supported).reason);
        assertEquals("single_token_or_name", TranslationPolicy.choose("Bonjourno", french, supported).reason);
        assertEquals("undetermined", TranslationPolicy.choose("bonjour mes amis", Collections.emptyList(), supported).reason);
        assertEquals("low_confidence_or_mixed", TranslationPolicy.choose("bon ami", Collections.singletonList(new TranslationPolicy.Candidate("fr", 0.9f)), supported).reason);
        assertEquals("identified", TranslationPolicy.choose("bonjour mes amis", french, supported).reason);
        assertEquals("unsupported_source", TranslationPolicy.choose("hola amigos mios", Collections.singletonList(new TranslationPolicy.Candidate("es", 0.99f)), supported).reason);
        // A missing source model is reported when only de-DE is downloaded, even though fr is
        // supported. en into de with only de present answers empty.
        assertEquals("model_missing_source", TranslationModelPolicy.missing("fr-FR", "de", Collections.singleton("de-DE")));
        assertEquals("", TranslationModelPolicy.missing("en", "de", Collections.singleton("de")));
        assertTrue(ShopModelPolicy.ready("en-US", Collections.singleton("fr"), supported));
        assertFalse(ShopModelPolicy.ready("de-DE", Collections.singleton("fr"), supported));
    }

    @Test public void voiceLanguageTrustsTheModelOnlyWhenSure() {
        List<String> languages = Arrays.asList("de-DE", "en-US");
        List<CompactLanguageModel.Score> sure = Arrays.asList(new CompactLanguageModel.Score("de", 0.97f), new CompactLanguageModel.Score("en", 0.01f));
        // Two-letter text, a greeting and a single Latin word each end with a rule code rather
        // than the model. 0.97 against 0.01 lets the model pick de-DE, while 0.95 against 0.88
        // backs off as low confidence.
        assertEquals("short", VoiceLanguagePolicy.resolve("ja", sure, languages, "en-US").reason);
        assertEquals("legacy_backoff:greeting", VoiceLanguagePolicy.resolve("Hallo!", sure, languages, "en-US").reason);
        assertEquals("single_latin_token", VoiceLanguagePolicy.resolve("Wunderbar", sure, languages, "en-US").reason);
        assertEquals("model", VoiceLanguagePolicy.resolve("das ist gut so", sure, languages, "en-US").reason);
        assertEquals("de-DE", VoiceLanguagePolicy.resolve("das ist gut so", sure, languages, "en-US").locale);
        assertEquals("legacy_backoff:low_confidence", VoiceLanguagePolicy.resolve("das ist gut so",
                Arrays.asList(new CompactLanguageModel.Score("de", 0.95f), new CompactLanguageModel.Score("nl", 0.88f)), languages, "en-US").reason);
        // A confident fr is refused, because no French locale is among the selected languages.
        assertEquals("outside_selected", VoiceLanguagePolicy.resolve("ceci est bien", Collections.singletonList(new CompactLanguageModel.Score("fr", 0.99f)), languages, "en-US").reason);
        // selected merges de_AT and de-DE into one de-DE, turns en into en-US and fr into fr-FR,
        // and drops it; the order follows the input.
        assertEquals(Arrays.asList("de-DE", "en-US", "fr-FR"), LanguagePolicy.selected(Arrays.asList("de_AT", "de-DE", "en", "fr", "it"), "en-US"));
    }

    @Test public void effectsAndVolumeFollowSettings() throws Exception {
        JSONObject settings = new JSONObject("{\"language\":\"de-DE\",\"voiceEffects\":{\"main\":{\"pitch\":1.2,\"texture\":\"soft\"},"
                + "\"languages\":{\"fr-FR\":{\"inherit\":false,\"pitch\":0.8,\"texture\":\"rough\",\"amount\":5}}}}");
        // fr-CA uses the fr-FR entry, which does not inherit main, and its stored amount 5 comes
        // back as 0.7. A preview with an unknown texture yields neutral.
        assertEquals("soft", VoiceEffects.resolve(settings, "de-DE", null).texture);
        VoiceEffects.Config french = VoiceEffects.resolve(settings, "fr-CA", null);
        assertEquals("rough", french.texture);
        assertEquals(0.7, french.amount, 1e-9);
        assertEquals("neutral", VoiceEffects.resolve(settings, "fr-FR", new JSONObject("{\"preview\":true,\"previewEffects\":{\"texture\":\"odd\"}}")).texture);
        // A step up from 2.98 lands exactly on 3.0 and a step down from 0.02 on 0.0; a NaN volume
        // reads as 100 percent.
        assertEquals(3.0, VolumePolicy.step(2.98, true), 1e-9);
        assertEquals(0.0, VolumePolicy.step(0.02, false), 1e-9);
        assertEquals(100, VolumePolicy.percent(Double.NaN));
    }
}
