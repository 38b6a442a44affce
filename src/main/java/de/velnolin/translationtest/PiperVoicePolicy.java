package de.velnolin.translationtest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class PiperVoicePolicy {
    static final Set<String> MODELS = new HashSet<>(Arrays.asList(
            "lj-medium", "lj-high", "jenny-medium"
    ));
    static final String TERMS = "piper-bryce-cmudict-v1";
    static final String PREFIX = "localtts:piper-cmu:";

    /**
     * Example: id("lj-high", "en-US") gives "localtts:piper-cmu:lj-high:en-US".
     */
    static String id(String model, String language) {
        return PREFIX + model + ":" + language;
    }

    /**
     * Returns the model of a preset-shaped id for the given English language,
     * or an empty value if the id is not such a preset.
     */
    static String preset(String id, String language) {
        if (id == null || language == null || !language.startsWith("en-")
                || !id.startsWith(PREFIX)) return "";
        // Limit -1 keeps trailing empty parts, so "lj-high:en-US:" has three parts and is
        // rejected.
        String[] parts = id.substring(PREFIX.length()).split(":", -1);
        return parts.length == 2 && MODELS.contains(parts[0]) && parts[1].equals(language)
                ? parts[0] : "";
    }
}
