package de.velnolin.translationtest;

import java.util.Locale;
import java.util.regex.Pattern;

/** Removes what is no evidence of a language before language identification. */
final class LidInput {
    private static final Pattern LINKS = Pattern.compile("(?i)https?://\\S+|www\\.\\S+|(?<!\\S)@\\S+");

    /**
     * Links, @mentions, emoji, symbols and digits become spaces; letters, marks and punctuation
     * stay.
     */
    static String stripNoise(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        LINKS.matcher(text).replaceAll(" ").codePoints().forEach(codePoint -> {
            int type = Character.getType(codePoint);
            boolean noise = Character.isDigit(codePoint) || type == Character.OTHER_SYMBOL
                    || type == Character.MATH_SYMBOL || type == Character.CURRENCY_SYMBOL
                    || type == Character.MODIFIER_SYMBOL || type == Character.SURROGATE
                    || (codePoint >= 0x1F000 && codePoint <= 0x1FAFF) || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                    || codePoint == 0x200D || codePoint == 0x20E3 || (codePoint >= 0xFE00 && codePoint <= 0xFE0F);
            if (noise) out.append(' '); else out.appendCodePoint(codePoint);
        });
        return out.toString();
    }

    /** stripNoise, then lower case with punctuation and runs of spaces folded to single spaces. */
    static String clean(String text) {
        return stripNoise(text).toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{M}]+", " ").trim();
    }
}
