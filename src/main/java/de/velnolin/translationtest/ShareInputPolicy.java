/*
 * Finds the one shareable link in free text. Each http or https match is trimmed, parsed, checked
 * against a fixed host list and rebuilt as a canonical https URL. A result is returned only when
 * exactly one distinct link remains. The two helpers check a handle's characters and compare two
 * values ignoring case.
 */
package de.velnolin.translationtest;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ShareInputPolicy {
    static String extract(String text) {
        // Inputs longer than 8192 characters are refused without scanning.
        if (text == null || text.length() > 8192) return null;
        Set<String> urls = new LinkedHashSet<>();
        Matcher matcher = Pattern.compile("https?://[^\\s<>\\\"'“”]+", Pattern.CASE_INSENSITIVE).matcher(text);
        while (matcher.find()) {
            // Trailing sentence punctuation is removed first, so a match ending in "/abc/)." is
            // parsed as "/abc/".
            String raw = matcher.group().replaceAll("[.,;!?)}\\]»]+$", "");
            try {
                URI uri = new URI(raw);
                String host = uri.getHost();
                if (host == null || !Arrays.asList("tiktok.com", "www.tiktok.com", "m.tiktok.com", "vm.tiktok.com", "vt.tiktok.com").contains(host.toLowerCase(Locale.ROOT))
                        || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443 && uri.getPort() != 80)) continue;
                if (uri.getPath() == null || uri.getPath().length() < 2) continue;
                // The rebuild drops the port, user info and fragment and lowercases the host.
                // Matches that differ only in these collapse to one entry in the set.
                urls.add(new URI("https", null, host.toLowerCase(Locale.ROOT), -1, uri.getPath(), uri.getQuery(), null).toASCIIString());
            } catch (Exception ignored) {
            }
        }
        // Two different surviving links give null, the same as finding none.
        return urls.size() == 1 ? urls.iterator().next() : null;
    }

    static boolean username(String value) { return value != null && value.matches("[A-Za-z0-9._]{2,24}"); }
    static boolean same(String first, String second) { return first != null && second != null && !first.isEmpty() && first.equalsIgnoreCase(second); }
}
