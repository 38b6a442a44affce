/*
 * Normalizes language tags and picks a translation source language from detector candidates,
 * refusing text that is too short, mixes scripts or has no clear winner. choose() cleans the text
 * with input(), applies the letter and script checks, then ranks the candidates and returns a
 * Decision whose reason names the outcome; the source is empty when no language is chosen.
 */
package de.velnolin.translationtest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class TranslationPolicy {
  static String base(String tag) {
    // Keeps the lowercased primary subtag and maps alternate codes, e.g. "pt_BR" gives pt, "nb-NO"
    // gives no, and null gives an empty string.
    String t = tag == null ? "" : tag.toLowerCase(Locale.ROOT).split("[-_]")[0];
    if (t.equals("fil")) return "tl";
    if (t.equals("nb") || t.equals("nn")) return "no";
    return t.equals("iw") ? "he" : t.equals("in") ? "id" : t;
  }
  static String input(String text) {
    // Strips http(s) and www links and @handles that start a word, then collapses whitespace, so
    // none of them count as letters.
    return SpeechPolicy.apostrophes(text).replaceAll("(?i)https?://\\S+|www\\.\\S+|(?<!\\S)@[^\\s]+", " ").replaceAll("\\s+", " ").trim();
  }
  static final class Candidate { final String language; final float confidence;
    Candidate(String l, float c) { language = base(l); confidence = c; } }
  static final class Decision { final String source; final String reason; final float confidence;
    Decision(String s, String r, float c) { source = s; reason = r; confidence = c; } }
  static Decision choose(String text, List<Candidate> candidates, Set<String> supported) {
    String clean = input(text); long letters = clean.codePoints().filter(Character::isLetter).count();
    if (letters < 4) return new Decision("", "too_short_or_symbols", 0f);
    int[] cps = clean.codePoints().toArray(); int latin = 0, other = 0;
    for (int cp : cps) if (Character.isLetter(cp))
      if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.LATIN) latin++; else other++;
    // At least four letters in Latin and four in other scripts counts as mixed text.
    if (latin >= 4 && other >= 4) return new Decision("", "mixed_scripts", 0f);
    // A one-word Latin text may be a name, so it is not identified.
    if (latin > 0 && other == 0 && clean.split("\\s+").length < 2)
      return new Decision("", "single_token_or_name", 0f);
    Map<String, Float> byLanguage = new HashMap<>();
    // Drops null and out-of-range confidences and keeps the highest value per base code, so en and
    // en-US merge.
    if (candidates != null) for (Candidate c : candidates)
      if (c != null && Float.isFinite(c.confidence) && c.confidence >= 0f && c.confidence <= 1f)
        byLanguage.merge(c.language, c.confidence, Math::max);
    ArrayList<Candidate> ranked = new ArrayList<>();
    for (Map.Entry<String, Float> e : byLanguage.entrySet()) ranked.add(new Candidate(e.getKey(), e.getValue()));
    ranked.sort((a, b) -> Float.compare(b.confidence, a.confidence));
    if (ranked.isEmpty()) return new Decision("", "undetermined", 0f);
    Candidate best = ranked.get(0); float second = ranked.size() > 1 ? ranked.get(1).confidence : 0f;
    if (best.language.equals("und") || best.language.isEmpty())
      return new Decision("", "undetermined", best.confidence);
    // Short texts need a higher confidence and a wider lead over the runner-up.
    float min = letters < 12 ? .95f : .8f, gap = letters < 12 ? .25f : .15f;
    // Example: 20 letters, best .85, runner-up .72; the lead of .13 is below .15, so the result is
    // low_confidence_or_mixed, still naming the language.
    if (best.confidence < min || best.confidence - second < gap)
      return new Decision(best.language, "low_confidence_or_mixed", best.confidence);
    if (!supported.contains(best.language)) return new Decision(best.language, "unsupported_source", best.confidence);
    return new Decision(best.language, "identified", best.confidence);
  }
}
