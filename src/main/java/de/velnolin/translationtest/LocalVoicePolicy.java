/*
 * Parses and builds local synthetic voice ids of the form PREFIX + preset + ':' + locale, and
 * decides whether such a voice may be used. disclosure supplies the AI notice in German or
 * English.
 */
package de.velnolin.translationtest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class LocalVoicePolicy {
    static final String PREFIX = "localtts:supertonic3:";
    static final String TERMS = "supertonic3-openrail-m-v1";
    static final Set<String> LANGS = new HashSet<>(Arrays.asList(
        "en ko ja ar bg cs da de el es et fi fr hi hr hu id it lt lv nl pl pt ro ru sk sl sv tr uk vi".split(" ")));

    static String preset(String voice, String locale) {
        if (voice == null || !voice.startsWith(PREFIX)) return "";
        // A valid id has exactly one colon after PREFIX, a preset of F1 or M1, and a locale equal
        // to the requested one: PREFIX + "F1:de-DE" passes for "de-DE". Anything else returns "".
        String[] parts = voice.substring(PREFIX.length()).split(":", -1);
        return parts.length == 2 && Arrays.asList("F1", "M1").contains(parts[0]) && parts[1].equals(locale)
            && LANGS.contains(LanguagePolicy.base(locale)) ? parts[0] : "";
    }

    static String id(String preset, String locale) { return PREFIX + preset + ":" + locale; }

    static boolean usable(String voice, String locale, boolean showInternal, boolean terms, int version) {
        return showInternal && terms && version > 0 && version <= 300 && !preset(voice, locale).isEmpty();
    }

    static String disclosure(String locale) {
        return LanguagePolicy.base(locale).equals("de") ? "KI-generierte Stimme. " : "AI generated voice. ";
    }
}
