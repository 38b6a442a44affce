/*
 * Screens text before it is spoken and returns a spam reason, or an empty string when the text
 * passes. check() first runs content tests on the text alone (length, and runs of one character,
 * word, phrase or character sequence), then time-window tests keyed by profile and by message
 * hash. The three maps hold timestamps per key in last-use order, capped at 256 keys each, and are
 * pruned on each check that passes the content tests.
 */
package de.velnolin.translationtest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TtsSpamGuard {
  private static final int LIMIT = 256;
  private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}\\p{N}]+");
  private final LinkedHashMap<String, ArrayDeque<Long>> users = new LinkedHashMap<>();
  private final LinkedHashMap<String, ArrayDeque<Long>> duplicates = new LinkedHashMap<>();
  private final LinkedHashMap<String, ArrayDeque<Long>> global = new LinkedHashMap<>();

  void reset() { users.clear(); duplicates.clear(); global.clear(); }

  int storedKeys() { return users.size() + duplicates.size() + global.size(); }

  // Drops timestamps outside the window (or in the future) and keys left empty.
  private static void expire(
      Map<String, ArrayDeque<Long>> map, long now, long windowMillis) {
    map.entrySet().removeIf(entry -> { entry.getValue().removeIf(
        time -> now - time >= windowMillis || time > now);
      return entry.getValue().isEmpty(); });
  }

  /**
   * Moves the key to the end, appends now, keeps only the last limit stamps, evicts the oldest key
   * beyond 256, and returns the count; the stamp stays recorded even if the message is then
   * rejected.
   */
  private static int add(LinkedHashMap<String, ArrayDeque<Long>> map, String key, long now, int limit) {
    ArrayDeque<Long> values = map.remove(key);
    if (values == null) values = new ArrayDeque<>();
    values.addLast(now);
    while (values.size() > limit) values.removeFirst();
    map.put(key, values);
    while (map.size() > LIMIT) map.remove(map.keySet().iterator().next());
    return values.size();
  }

  String check(String rawText, String profile, long now) {
    String text = rawText == null ? "" : rawText;
    // Reads at most 4097 code points, enough to tell that the text is over 4096 without converting
    // all of it.
    int[] cps = text.codePoints().limit(4097).toArray();
    if (cps.length > 4096) return "spam_message_too_long";

    int run = cps.length == 0 ? 0 : 1;
    for (int i = 1; i < cps.length; i++) {
      run = cps[i] == cps[i - 1] ? run + 1 : 1;
      // 24 equal code points in a row trigger this unless that code point is whitespace.
      if (run >= 24 && !Character.isWhitespace(cps[i]))
        return "spam_repeated_characters";
    }

    String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC)
        .toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    ArrayList<String> words = new ArrayList<>();
    Matcher m = WORD.matcher(normalized);
    while (m.find()) words.add(m.group());
    run = words.isEmpty() ? 0 : 1;
    for (int i = 1; i < words.size(); i++) {
      run = words.get(i).equals(words.get(i - 1)) ? run + 1 : 1;
      if (run >= 12) return "spam_repeated_words";
    }
    // For each period of 2 to 12 words, counts how many words in a row equal the word that many
    // places back; period 2 needs 22 matches (24 alternating words), period 12 needs 24.
    for (int length = 2; length <= 12; length++) {
      int consecutive = 0;
      for (int i = length; i < words.size(); i++) {
        consecutive = words.get(i).equals(words.get(i - length)) ? consecutive + 1 : 0;
        if (consecutive + length >= Math.max(24, length * 3))
          return "spam_repeated_phrase";
      }
    }
    // Repeating character sequences count only if the repeated unit is not pure whitespace.
    for (int length = 2; length <= 12; length++) {
      int consecutive = 0;
      for (int i = length; i < cps.length; i++) {
        consecutive = cps[i] == cps[i - length] ? consecutive + 1 : 0;
        // The same test on code points with a higher bar: a 2-character unit needs 48 characters
        // and a 12-character unit needs 144.
        if (consecutive + length >= Math.max(48, length * 12)) {
          boolean visible = false;
          for (int j = i - length + 1; j <= i; j++)
            visible |= !Character.isWhitespace(cps[j]);
          if (visible) return "spam_repeated_sequence";
        }
      }
    }

    expire(users, now, 10_000);
    expire(duplicates, now, 60_000);
    expire(global, now, 10_000);
    // Blank text passes without touching the rate maps.
    if (normalized.isEmpty()) return "";
    String digest = hash(normalized);
    String profileKey = ProfileHandle.valid(profile).toLowerCase(Locale.ROOT);
    if (!profileKey.isEmpty()) {
      // Nine messages from one profile within 10 seconds, this one included, count as a flood.
      if (add(users, profileKey, now, 9) >= 9) return "spam_user_flood";
      // Punctuation is removed so "hi!" and "hi?" count as one comment; 3 repeats in 60 seconds
      // are rejected for texts of 8 or more code points, 4 for shorter ones.
      String duplicate = normalized.replaceAll("[!?.,;:]+", " ")
          .replaceAll("\\s+", " ").trim();
      if (duplicate.isEmpty()) duplicate = normalized;
      int duplicateCount = add(duplicates, profileKey + "|" + hash(duplicate), now, 4);
      int limit = duplicate.codePointCount(0, duplicate.length()) >= 8 ? 3 : 4;
      if (duplicateCount >= limit) return "spam_duplicate_comment";
    }
    int length = normalized.codePointCount(0, normalized.length());
    // Across all profiles, the same text of 40 or more code points seen five times within 10
    // seconds is rejected; shorter texts are never counted here.
    if (length >= 40 && add(global, digest, now, 5) >= 5)
      return "spam_repeated_long_comment";
    return "";
  }

  /**
   * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters.
   */
  private static String hash(String value) {
    try {
      byte[] data = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder output = new StringBuilder();
      for (byte b : data) {
        output.append("0123456789abcdef".charAt((b & 0xff) >>> 4));
        output.append("0123456789abcdef".charAt(b & 0x0f));
      }
      return output.toString();
    } catch (NoSuchAlgorithmException failure) {
      throw new IllegalStateException(failure);
    }
  }
}
