/*
 * Decides whether translation models are ready for a target. A non-English base needs its own
 * installed model. English needs any installed, supported locale other than "en".
 */
package de.velnolin.translationtest;

import java.util.Set;

final class ShopModelPolicy {
    static boolean ready(String target, Set<String> installed, Set<String> supported) {
        String base = TranslationPolicy.base(target);
        if (!supported.contains(base)) return false;
        if (!base.equals("en")) return installed.contains(base);
        // Installed entries are compared exactly, not by base. For example, installed {"en", "de"}
        // with "de" supported gives true.
        for (String locale : installed) if (!locale.equals("en") && supported.contains(locale)) return true;
        return false;
    }
}
