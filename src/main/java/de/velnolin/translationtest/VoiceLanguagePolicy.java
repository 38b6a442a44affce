/*
 * Picks the locale for a voice input from its text and from language-model scores, limited to the
 * selected languages. resolve first counts letters by script to find inputs where the model is
 * hard to trust. Those inputs keep the fallback locale, unless they exactly match a greeting of an
 * allowed language, which goes to legacy detection. Otherwise a confident, well-separated top
 * score picks the matching allowed language, and weak scores go to legacy detection. Each outcome
 * is a Decision with a locale, a reason tag and the model score.
 */
package de.velnolin.translationtest;

import java.util.List;

final class VoiceLanguagePolicy {
    /**
     * Row element 0 is a locale tag and the rest are phrases; a row is only consulted when its
     * locale is in the allowed list.
     */
    private static final String[][] GREETINGS = {
            {"en-US", "hello", "hello everyone", "good morning", "thank you"},
            {"de-DE", "hallo", "guten morgen", "guten abend", "was geht", "danke schön"},
            {"fr-FR", "bonjour", "bonsoir", "merci beaucoup"},
            {"es-ES", "hola", "buenos días", "muchas gracias"},
            {"it-IT", "ciao", "buongiorno", "grazie mille"},
            {"pt-PT", "olá", "bom dia", "muito obrigado"},
            {"nl-NL", "goedemorgen", "dank je wel"}
    };

    static Decision resolve(String raw, List<CompactLanguageModel.Score> scores,
                            List<String> languages, String fallback) {
        String forcedReason;
        String input = LidInput.clean(raw), locale = LanguagePolicy.canonical(fallback);
        List<String> allowed = LanguagePolicy.selected(languages, locale);

        // The order of checks matters: "hi" has 2 letters and is "short"; "hallo" has 5 Latin
        // letters and one token, so it is "single_latin_token"; "mixed_scripts" needs at least 4
        // letters of each kind.
        int letters = 0, latin = 0, other = 0;
        for (int point : input.codePoints().toArray()) {
            if (!Character.isLetter(point)) continue;
            letters++;
            if (Character.UnicodeScript.of(point) == Character.UnicodeScript.LATIN) latin++;
            else other++;
        }
        if (letters < 4) forcedReason = "short";
        else if (latin > 0 && other == 0 && input.split("\\s+").length < 2) forcedReason = "single_latin_token";
        else if (latin >= 4 && other >= 4) forcedReason = "mixed_scripts";
        else forcedReason = "";

        // 모델 판정이 믿기 어려운 입력: 정확한 인사말만 기존 감지로 넘긴다
        if (!forcedReason.isEmpty()) {
            if (exactGreeting(input, allowed)) return legacy(raw, allowed, locale, "greeting", 0.0);
            return new Decision(locale, forcedReason, 0.0);
        }

        // The first score is treated as the top guess and the second as the runner-up. For
        // example, top 0.95 and second 0.88 leave a margin of 0.07, below 0.10, so the result is
        // low_confidence.
        CompactLanguageModel.Score top = scores == null || scores.isEmpty() ? null : scores.get(0);
        double second = scores == null || scores.size() < 2 ? 0.0 : scores.get(1).score;
        if (top == null || !Float.isFinite(top.score) || top.score < 0.90 || top.score - second < 0.10) {
            return legacy(raw, allowed, locale, "low_confidence", top == null ? 0.0 : top.score);
        }
        // The first allowed entry whose base form equals the model's language wins, so list order
        // decides between entries that share a base.
        for (String language : allowed)
            if (TranslationPolicy.base(language).equals(top.language))
                return new Decision(language, "model", top.score);
        return new Decision(locale, "outside_selected", top.score);
    }

    /**
     * Detection gets the raw text rather than the cleaned text, and the reason keeps the trigger
     * after the "legacy_backoff:" prefix.
     */
    private static Decision legacy(String raw, List<String> allowed, String locale, String reason, double score) {
        return new Decision(LanguagePolicy.detect(raw, allowed, locale), "legacy_backoff:" + reason, score);
    }

    private static boolean exactGreeting(String input, List<String> allowed) {
        for (String[] greeting : GREETINGS)
            if (allowed.contains(greeting[0]))
                for (int index = 1; index < greeting.length; index++) if (input.equals(greeting[index])) return true;
        return false;
    }

    static final class Decision {
        final String locale, reason; final double modelScore;
        Decision(String locale, String reason, double modelScore) { this.locale = locale; this.reason = reason; this.modelScore = modelScore; }
    }
}
