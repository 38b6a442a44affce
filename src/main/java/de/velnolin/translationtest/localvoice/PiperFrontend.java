/*
 * Converts short English text into a phoneme string using a pronunciation dictionary loaded once
 * at construction. Each dictionary entry's phones, with their stress digits, are translated into
 * IPA symbols. phonemes() then lowercases and tokenizes the text, spells out numbers, looks up
 * each word and keeps punctuation. Any input it cannot fully cover is rejected with an
 * IOException.
 */
package de.velnolin.translationtest.localvoice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PiperFrontend {
    /**
     * Every input character must fall inside one of these tokens. Words may carry inner
     * apostrophes, as in don't.
     */
    private static final Pattern TOKEN = Pattern.compile("[a-z]+(?:'[a-z]+)*|[0-9]+|[.,!?;:]|\\s+|[-–—]");
    private static final Pattern PHONES = Pattern.compile("\\s+");
    private static final String[] ONES = {"zero","one","two","three","four","five","six","seven","eight","nine","ten","eleven","twelve","thirteen","fourteen","fifteen","sixteen","seventeen","eighteen","nineteen"};
    private static final String[] TENS = {"","","twenty","thirty","forty","fifty","sixty","seventy","eighty","ninety"};

    /**
     * Lookups use lowercase tokens, so only lowercase keys can ever match.
     */
    private final Map<String,String> words = new HashMap<>();
    private static final Map<String,String> IPA = new HashMap<>(); static {
        String[] values = {"AA=ɑː","AE=æ","AH=ʌ","AO=ɔː","AW=aʊ","AY=aɪ","B=b","CH=tʃ","D=d","DH=ð","EH=ɛ","ER=ɜː","EY=eɪ","F=f","G=ɡ","HH=h","IH=ɪ","IY=iː","JH=dʒ","K=k","L=l","M=m","N=n","NG=ŋ","OW=oʊ","OY=ɔɪ","P=p","R=ɹ","S=s","SH=ʃ","T=t","TH=θ","UH=ʊ","UW=uː","V=v","W=w","Y=j","Z=z","ZH=ʒ"};
        for (String value : values) { String[] pair = value.split("="); IPA.put(pair[0], pair[1]); }
    }

    public PiperFrontend(InputStream raw) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                int comment = line.indexOf('#'); if (comment >= 0) line = line.substring(0, comment);
                // Skips blank lines and words without phones. Entries containing "(" are dropped,
                // and the first entry for a word wins.
                line = line.trim(); int sep = line.indexOf(' '); if (sep < 1) continue;
                String word = line.substring(0, sep); if (word.contains("(")) continue;
                words.putIfAbsent(word, convert(line.substring(sep+1)));
            }
        }
        // Fewer than ten entries is treated as an unavailable dictionary.
        if (words.size() < 10) throw new IOException("Pronunciation dictionary unavailable");
    }

    public int size() { return words.size(); }

    private static String convert(String value) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String token : PHONES.split(value.trim())) {
            String base = token.replaceAll("[012]$", "");
            String ipa = IPA.get(base); if (ipa == null) throw new IOException("Unknown dictionary phone: " + token);
            // Stress digit 1 or 2 places code point 712 or 716 before the phone. Unstressed AH
            // becomes a schwa, and ER gets separate unstressed and stressed forms.
            if (token.endsWith("1")) out.append((char)712); else if (token.endsWith("2")) out.append((char)716);
            if (base.equals("AH") && token.endsWith("0")) ipa = "ə";
            if (base.equals("ER")) ipa = token.endsWith("0") ? "ɚ" : "ɜːɹ";
            out.append(ipa);
        }
        return out.toString();
    }

    public String phonemes(String text) throws IOException {
        // Accepts 1 to 300 code points of non-blank text.
        if (text == null || text.trim().isEmpty() || text.codePointCount(0, text.length()) > 300) throw new IOException("Unsupported text length");
        String normalized = text.toLowerCase(Locale.ROOT).replace('’','\'');
        // Rejects decimals and grouped numbers such as 3.5 or 1,000. It also rejects signed
        // numbers like -5 at the start or after whitespace.
        if (Pattern.compile("[0-9][.,][0-9]|(^|\\s)[-–—][0-9]").matcher(normalized).find()) throw new IOException("Unsupported numeric form");
        Matcher matcher = TOKEN.matcher(normalized); int cursor = 0; StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            // A gap between matches means an unmatched character, such as / or @.
            if (matcher.start() != cursor) throw new IOException("Unsupported text symbol"); cursor = matcher.end();
            String token = matcher.group();
            if (token.matches("[a-z].*")) appendWord(out, token);
            else if (token.matches("[0-9]+")) {
                // Numbers from 1 to 9999 without a leading zero are spelled out, so 2024 becomes
                // two thousand twenty four. 0, 007 and 12345 are read digit by digit. Every
                // spelled word must itself be in the dictionary.
                if (token.length() <= 4 && !token.startsWith("0")) for (String word : number(Integer.parseInt(token)).split(" ")) appendWord(out, word); else {
                    if (token.length() > 18) throw new IOException("Numeric token too long");
                    for (char ch : token.toCharArray()) appendWord(out, ONES[ch-'0']);
                }
            } else if (!token.trim().isEmpty() && !token.matches("[-–—]")) out.append(token).append(' ');
        }
        // Catches a trailing unmatched character, and text made only of dashes and spaces.
        if (cursor != normalized.length() || out.length() == 0) throw new IOException("Unsupported text");
        // A final period is added unless ., ! or ? already ends the text.
        String result = out.toString().trim(); return result.matches(".*[.!?]$") ? result : result + ".";
    }

    private void appendWord(StringBuilder out, String word) throws IOException {
        String phones = words.get(word); if (phones == null) throw new IOException("Dictionary does not cover: " + word);
        out.append(phones).append(' ');
    }

    /**
     * Covers 0 to 9999: 115 gives one hundred fifteen, and 40 gives forty.
     */
    private static String number(int n) {
        if (n < 20) return ONES[n]; if (n < 100) return TENS[n/10] + (n%10 == 0 ? "" : " " + ONES[n%10]);
        if (n < 1000) return ONES[n/100] + " hundred" + (n%100 == 0 ? "" : " " + number(n%100));
        return ONES[n/1000] + " thousand" + (n%1000 == 0 ? "" : " " + number(n%1000));
    }
}
