/* Stand-in for ML Kit's IdentifiedLanguage: a language tag and its confidence. */
package com.google.mlkit.nl.languageid;

public class IdentifiedLanguage {
    private final String tag;
    private final float confidence;

    public IdentifiedLanguage(String tag, float confidence) { this.tag = tag; this.confidence = confidence; }

    public String getLanguageTag() { return tag; }

    public float getConfidence() { return confidence; }
}
