/*
 * Turns loose locale tags into catalog tags, picks up to three candidate languages, and guesses
 * which of them a transcript is written in. Detection runs a chain of tests in a fixed order:
 * exact greeting, kana, dominant Unicode script, sample words, Vietnamese tone letters, then
 * trigram overlap. Any inconclusive step returns the canonical fallback tag. Catalog rows are read
 * as tag, script name and a '|'-separated trigram profile.
 */
package de.velnolin.translationtest;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Language selection and detection policy. */
final class LanguagePolicy {
    /**
     * Lazily filled cache of trigram sets per tag, built on first use in detect.
     */
    private static final Map<String,Set<String>> PROFILES = new HashMap<>();
    private static final String[][] GREETINGS = {
        {"en-US","hello","hello everyone","good morning","thank you"},{"de-DE","hallo","guten morgen","guten abend","was geht","danke schön"},{"fr-FR","bonjour","bonsoir","merci beaucoup"},{"es-ES","hola","buenos días","muchas gracias"},{"it-IT","ciao","buongiorno","grazie mille"},{"pt-PT","olá","bom dia","muito obrigado"},{"nl-NL","goedemorgen","dank je wel"}};

    static String base(String tag) {
        // Null becomes an empty base. The alias checks below map "no", "tl" and "iw" to the codes
        // the catalog uses, so "NO_no" gives "nb".
        String b = (tag == null ? "" : tag).toLowerCase(Locale.ROOT).split("[-_]")[0];
        if (b.equals("no")) b = "nb";
        if (b.equals("tl")) b = "fil";
        if (b.equals("iw")) b = "he";
        return b;
    }

    static String canonical(String tag) {
        String b = base(tag);
        // The first catalog row with that language wins, and an unknown base yields "en-US".
        for (String[] row : LanguageCatalog.DATA) if (row[0].toLowerCase(Locale.ROOT).split("-")[0].equals(b)) return row[0];
        return "en-US";
    }

    static boolean supportedLocale(String tag) {
        // Case-sensitive exact comparison, so "de-de" is not supported while "de-DE" is.
        for (String[] row : LanguageCatalog.DATA) if (row[0].equals(tag)) return true;
        return false;
    }

    static List<String> selected(List<String> requested, String systemTag) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // A null list falls back to the system tag alone, while an empty list gives an empty
        // result.
        for (String tag : requested == null ? Collections.singletonList(systemTag) : requested) {
            result.add(canonical(tag));
            // Canonical duplicates collapse, so ["de", "de-AT", "fr", "it", "es"] keeps de-DE,
            // fr-FR and it-IT and then stops.
            if (result.size() == 3) break;
        }
        return new ArrayList<>(result);
    }

    // A non-empty one-time source wins; otherwise auto mode detects from the
    // transcript and forced mode uses the canonical system tag.
    static String resolve(String transcript, String systemTag, boolean auto,
                          List<String> selected, String oneTimeSource) {
        if (oneTimeSource != null && !oneTimeSource.isEmpty()) return canonical(oneTimeSource);
        return auto ? detect(transcript, selected, systemTag) : canonical(systemTag);
    }

    static String detect(String text, List<String> candidates, String fallback) {
        String fallbackTag = canonical(fallback);
        List<String> selected = selected(candidates, fallbackTag);
        // Keeps only letters and combining marks, lowercased and single-spaced, so "Hallo!!"
        // becomes "hallo".
        String clean = LidInput.stripNoise(text).toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{M}]+", " ").replaceAll("\\s+", " ").trim();
        // An exact greeting decides, unless greetings of two languages match.
        String greeting = null;
        for (String[] row : GREETINGS) {
            if (!selected.contains(row[0])) continue;
            for (int i = 1; i < row.length; i++) if (clean.equals(row[i])) {
                // Only greetings of selected languages count, and a match in a second language
                // makes the greeting ambiguous.
                if (greeting != null) return fallbackTag;
                greeting = row[0];
            }
        }
        if (greeting != null) return greeting;
        int[] cps = clean.codePoints().filter(Character::isLetter).toArray();
        // Fewer than five letters is too little evidence for the script and word tests.
        if (cps.length < 5) return fallbackTag;
        Map<String,Integer> scripts = new LinkedHashMap<>();
        for (String[] row : LanguageCatalog.DATA) if (!row[1].equals("Japanese")) scripts.put(row[1], 0);
        int kana = 0;
        for (int cp : cps) {
            // Kana are counted separately. Script names match the enum names case-insensitively,
            // so "Latin" matches LATIN.
            Character.UnicodeScript us = Character.UnicodeScript.of(cp); if (us == Character.UnicodeScript.HIRAGANA || us == Character.UnicodeScript.KATAKANA) kana++;
            for (String script : scripts.keySet()) if (us.name().equalsIgnoreCase(script)) scripts.put(script, scripts.get(script)+1);
        }
        if (kana >= 2) return selected.contains("ja-JP") ? "ja-JP" : fallbackTag;
        String script = ""; int count = 0;
        for (Map.Entry<String,Integer> e : scripts.entrySet()) if (e.getValue() > count) { script = e.getKey(); count = e.getValue(); }
        // The leading script needs at least 65% of the letters, so 13 of 20 passes and 12 of 20
        // fails. Ties keep the earlier catalog script, since only a larger count replaces it.
        if (count == 0 || (double) count / cps.length < .65) return fallbackTag;
        // Han text alone cannot separate Chinese from Japanese, so the fallback is used.
        if (script.equals("Han") && selected.contains("ja-JP")) return fallbackTag;
        List<String[]> candidate = new ArrayList<>();
        for (String[] row : LanguageCatalog.DATA) if (selected.contains(row[0]) && row[1].equals(script)) candidate.add(row);
        if (candidate.size() == 1 && candidate.get(0)[2].isEmpty()) return candidate.get(0)[0];
        Set<String> words = new HashSet<>(Arrays.asList(clean.split(" ")));
        String bestWords = fallbackTag; int bestScore = 0, secondScore = 0;
        for (String[] row : candidate) {
            int score = 0;
            for (String[] samples : LanguageWords.DATA) if (samples[0].equals(row[0])) {
                for (String word : new HashSet<>(Arrays.asList(samples[1].split(" ")))) if (words.contains(word)) score++;
            }
            if (score > bestScore) { secondScore = bestScore; bestScore = score; bestWords = row[0]; }
            else if (score > secondScore) secondScore = score;
        }
        // Words win only with at least two distinct hits and a lead of two: scores 3 and 1 decide,
        // but 3 and 2 do not.
        if (bestScore >= 2 && bestScore-secondScore >= 2) return bestWords;
        if (cps.length < 20 && selected.contains("vi-VN") && words.size() >= 2) {
            int marks = 0; boolean tones = false;
            for (int cp : cps) {
                // Count Vietnamese-only letters and vowels with hook-above or dot-below tones.
                String ch = new String(Character.toChars(cp));
                // NFD splits a letter into a base vowel and its marks; a hook above (U+0309) or a
                // dot below (U+0323) marks a tone, as in "ả".
                boolean tone = Normalizer.normalize(ch, Normalizer.Form.NFD).matches("[aeiouy][\\u0300-\\u036f]*[\\u0309\\u0323][\\u0300-\\u036f]*");
                if (ch.matches("[đơư]") || tone) marks++;
                tones |= tone;
            }
            if (marks >= 2 && tones && script.equals("Latin")) return "vi-VN";
        }
        if (cps.length < 20) return fallbackTag;
        double best = -1, second = -1; String language = fallbackTag;
        for (String[] row : candidate) {
            if (row[2].isEmpty()) continue;
            // Padding yields trigrams at word edges. Vietnamese text is compared in decomposed
            // form, so its trigrams contain separate combining marks.
            String folded = " " + (row[0].equals("vi-VN") ? Normalizer.normalize(clean, Normalizer.Form.NFD) : clean) + " ";
            Set<String> grams = new HashSet<>();
            for (int i = 0; i < folded.length()-2; i++) grams.add(folded.substring(i, i+3));
            Set<String> profile = PROFILES.computeIfAbsent(row[0], k -> new HashSet<>(Arrays.asList(row[2].split("\\|"))));
            int common = 0; for (String gram : grams) if (profile.contains(gram)) common++;
            // The ratio is the shared distinct trigrams over the text's distinct trigrams.
            double ratio = common / (double) grams.size();
            if (ratio > best) { second = best; best = ratio; language = row[0]; }
            else if (ratio > second) second = ratio;
        }
        // Requires at least 30% overlap and a lead of 0.07 over the runner-up, so 0.40 against
        // 0.35 falls back. A single scored profile leaves second at -1 and skips the margin test.
        return best < .30 || (second >= 0 && best - second < .07) ? fallbackTag : language;
    }
}
