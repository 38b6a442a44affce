/*
 * Turns numeric expressions into spoken German or English words, and shields them from translation
 * by swapping them for placeholders. Both normalize and protect first copy URLs, www hosts,
 * @handles, date-like digit groups and v-style versions untouched, then scan the remaining pieces
 * with SPAN. protect returns a Protected whose restore must be applied to the translated text to
 * bring the spans back. onlyNotation and operatorAt are standalone checks on a whole string or one
 * character.
 */
package de.velnolin.translationtest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MathSpeech {
    private static final String NUMBER = "(?:[0-9]{1,128}(?:[.,][0-9]{1,128})?|[.,][0-9]{1,128})";
    /**
     * A span is an optionally signed number followed by any chain of +, −, -, = and further
     * numbers, as in "3 + 4 = 7". The lookarounds stop a span from starting or ending inside a
     * word or a longer number, so "12.5.3" yields no span at all.
     */
    private static final Pattern SPAN = Pattern.compile("(?<![\\p{L}\\p{N}_.,])[+−-]?" + NUMBER +
        "(?:\\s*[+−=\\-]\\s*[+−-]?" + NUMBER + ")*(?![\\p{L}\\p{N}_]|[.,][0-9])");
    /**
     * Text matched here is never spoken or masked. That covers http(s) or www text up to
     * whitespace, an '@' token at a word start, three or more 1-4 digit groups joined by '-', '/'
     * or '.' such as "1-2-3", and versions like "v1.2".
     */
    private static final Pattern EXCLUDED = Pattern.compile("(?i)https?://\\S+|www\\.\\S+|(?<!\\S)@[^\\s]+|" +
        "\\b[0-9]{1,4}(?:[-/.][0-9]{1,4}){2,}\\b|\\bv[0-9]+(?:\\.[0-9]+)+\\b");
    private static final String[] DE = {"null","eins","zwei","drei","vier","fünf","sechs","sieben","acht","neun"};
    private static final String[] EN = {"zero","one","two","three","four","five","six","seven","eight","nine"};

    static boolean onlyNotation(String raw) {
        // Trailing ., !, ? or … are dropped first, so "3 + 4 = 7." still counts as notation. An
        // empty text, one over 4096 characters, or one holding an excluded token does not.
        String text = (raw == null ? "" : raw.trim()).replaceAll("[.!?…]+$", "").trim();
        return !text.isEmpty() && text.length() <= 4096 && !EXCLUDED.matcher(text).find() &&
            (text.matches("[+−=\\-]") || text.matches("[+−-]?" + NUMBER + "(?:\\s*[+−=\\-]\\s*[+−-]?" + NUMBER + ")*"));
    }

    static boolean operatorAt(String text, int i) {
        char c = text.charAt(i);
        boolean symbol = "+−-=".indexOf(c) >= 0;
        if (!symbol) return false;
        if (text.trim().length() == 1) return true;
        int left = i - 1;
        int right = i + 1;
        while (left >= 0 && Character.isWhitespace(text.charAt(left))) left--;
        while (right < text.length() && Character.isWhitespace(text.charAt(right))) right++;
        if (right < text.length() && "+−-".indexOf(text.charAt(right)) >= 0) {
            right++;
            while (right < text.length() && Character.isWhitespace(text.charAt(right))) right++;
        }
        boolean numberRight = right < text.length() && Character.isDigit(text.charAt(right));
        boolean numberLeft = left >= 0 && Character.isDigit(text.charAt(left));
        if (c == '=') return numberRight || numberLeft;
        // Whitespace is skipped on both sides, plus one sign right after the symbol. '=' needs a
        // digit on one side. Other symbols need a digit on the right and either a digit or
        // operator on the left, nothing on the left, or whitespace directly before the symbol. So
        // in "a -5" the '-' counts, but in "a-5" it does not.
        return numberRight && (numberLeft || left < 0 || Character.isWhitespace(text.charAt(left + 1))
            || "+=−-".indexOf(text.charAt(left)) >= 0);
    }

    static String normalize(String text, String language) {
        String lang = TranslationPolicy.base(language);
        // For any base language other than "de" or "en", the text comes back unchanged.
        if (!lang.equals("de") && !lang.equals("en")) return text;
        StringBuilder out = new StringBuilder();
        Matcher excluded = EXCLUDED.matcher(text);
        int pos = 0;
        while (excluded.find()) {
            out.append(normalizePart(text.substring(pos, excluded.start()), lang));
            out.append(excluded.group());
            pos = excluded.end();
        }
        return out.append(normalizePart(text.substring(pos), lang)).toString();
    }

    private static String normalizePart(String text, String lang) {
        StringBuilder out = new StringBuilder();
        Matcher match = SPAN.matcher(text);
        int pos = 0;
        while (match.find()) {
            out.append(operators(text.substring(pos, match.start()), lang));
            String value = match.group();
            int start = match.start();
            boolean signedOperand = (value.startsWith("-") || value.startsWith("+")) && start > 0 &&
                !Character.isWhitespace(text.charAt(start - 1)) && Character.isLetter(text.charAt(start - 1));
            // Numbers with a three-digit group after the separator are left as written.
            if (!signedOperand && !value.matches("[+−-]?[1-9][0-9]*[.,][0-9]{3}")) value = render(value, lang);
            out.append(value);
            pos = match.end();
        }
        return out.append(operators(text.substring(pos), lang)).toString();
    }

    private static String operators(String value, String lang) {
        // Only a gap that is a single operator symbol, ignoring spaces, is spoken, and its spaces
        // stay. Any other text between spans is kept as is.
        return value.trim().matches("[+−=\\-]") ? value.replace(value.trim(), render(value, lang)) : value;
    }

    /**
     * Splits the span into number and operator tokens and joins their spoken forms with single
     * spaces. In English, "2-1=1" becomes "two minus one equals one", and in German "3,14" becomes
     * "drei Komma eins vier".
     */
    private static String render(String value, String lang) {
        String[] digits = lang.equals("de") ? DE : EN;
        String decimal = lang.equals("de") ? " Komma " : " point ";
        StringBuilder out = new StringBuilder();
        Matcher token = Pattern.compile(NUMBER + "|[+−=\\-]").matcher(value);
        while (token.find()) {
            String current = token.group();
            if (out.length() > 0) out.append(' ');
            if (current.equals("+")) out.append("plus");
            else if (current.equals("-") || current.equals("−")) out.append("minus");
            else if (current.equals("=")) out.append(lang.equals("de") ? "gleich" : "equals");
            else {
                String[] parts = current.split("[.,]", -1);
                String integer = parts[0].isEmpty() ? "0" : parts[0];
                // A single digit becomes its word. A leading zero or more than 15 digits is
                // spelled out digit by digit, so "05" becomes "zero five". Any other integer stays
                // in numerals, and an empty integer part, as in ",5", reads as zero.
                if (integer.length() == 1) out.append(digits[integer.charAt(0) - '0']);
                else if (integer.startsWith("0") || integer.length() > 15) appendDigits(out, integer, digits);
                else out.append(integer);
                if (parts.length == 2) {
                    out.append(decimal);
                    appendDigits(out, parts[1], digits);
                }
            }
        }
        return out.toString();
    }

    private static void appendDigits(StringBuilder out, String digits, String[] words) {
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0) out.append(' ');
            out.append(words[digits.charAt(i) - '0']);
        }
    }

    /**
     * Holds the result of protect: text is the masked string, tokens[i] is the placeholder that
     * replaced values[i], and overflow marks input that was too long or had too many spans.
     */
    static final class Protected {
        final String text;
        final List<String> tokens;
        final List<String> values;
        final boolean overflow;
        Protected(String text, List<String> tokens, List<String> values, boolean overflow) {
            this.text = text; this.tokens = tokens; this.values = values; this.overflow = overflow;
        }

        // Puts the original values back; fails if a placeholder is missing or duplicated.
        String restore(String raw) {
            if (raw == null) return null;
            String out = raw;
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                int start = out.indexOf(token);
                // A dropped or duplicated placeholder makes the whole restore return null rather
                // than guessing where the value goes.
                if (start < 0 || out.indexOf(token, start + token.length()) >= 0) return null;
                out = out.substring(0, start) + values.get(i) + out.substring(start + token.length());
            }
            return out;
        }
    }

    // Replaces math spans with unique placeholders so they survive translation.
    static Protected protect(String text) {
        if (text.length() > 8192) return new Protected(text, Collections.emptyList(), Collections.emptyList(), true);
        List<String> tokens = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // A fresh random prefix per call, giving tokens like "RMT<32 hex>Q0END", keeps
        // placeholders from matching the input or other calls. The index keeps them distinct
        // within one call.
        String prefix = "RMT" + UUID.randomUUID().toString().replace("-", "") + "Q";
        StringBuilder out = new StringBuilder();
        Matcher excluded = EXCLUDED.matcher(text);
        int pos = 0;
        while (excluded.find()) {
            protectPart(text.substring(pos, excluded.start()), prefix, out, tokens, values);
            out.append(excluded.group());
            pos = excluded.end();
        }
        protectPart(text.substring(pos), prefix, out, tokens, values);
        // Overflow is true once a 33rd placeholder exists. protectPart adds no more after that, so
        // later spans stay plain text.
        return new Protected(out.toString(), tokens, values, tokens.size() > 32);
    }

    private static void protectPart(String text, String prefix, StringBuilder out,
            List<String> tokens, List<String> values) {
        Matcher match = SPAN.matcher(text);
        int pos = 0;
        while (match.find()) {
            out.append(text, pos, match.start());
            String value = match.group();
            // Only spans containing a separator, sign or operator are masked; a bare integer like
            // "42" stays in the text.
            boolean mathLike = value.indexOf('.') >= 0 || value.indexOf(',') >= 0 || value.matches(".*[+−=\\-].*");
            if (!mathLike || tokens.size() > 32) out.append(value);
            else {
                String token = prefix + tokens.size() + "END";
                tokens.add(token);
                values.add(value);
                out.append(token);
            }
            pos = match.end();
        }
        out.append(text.substring(pos));
    }
}
