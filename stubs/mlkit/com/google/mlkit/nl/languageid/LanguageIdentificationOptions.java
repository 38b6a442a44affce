/* Stand-in for ML Kit's LanguageIdentificationOptions: the confidence threshold. */
package com.google.mlkit.nl.languageid;

/**
 * Carries the confidence threshold, by default 0.5.
 */
public class LanguageIdentificationOptions {
    final float threshold;

    private LanguageIdentificationOptions(float threshold) { this.threshold = threshold; }

    public static class Builder {
        private float threshold = 0.5f;
        public Builder setConfidenceThreshold(float value) { threshold = value; return this; }
        public LanguageIdentificationOptions build() { return new LanguageIdentificationOptions(threshold); }
    }
}
