/* Stand-in for ML Kit's TranslateLanguage: the language codes ML Kit translation offers. */
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TranslateLanguage {
    private static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
        "af ar be bg bn ca cs cy da de el en eo es et fa fi fr ga gl gu he hi hr ht hu id is it ja ka kn ko lt lv mk mr ms mt nl no pl pt ro ru sk sl sq sv sw ta te th tl tr uk ur vi zh".split(" ")));

    public static List<String> getAllLanguages() { return ALL; }
}
