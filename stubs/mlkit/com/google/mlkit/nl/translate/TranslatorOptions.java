/* Stand-in for ML Kit's TranslatorOptions: a source and a target language. */
package com.google.mlkit.nl.translate;

/**
 * Holds source and target language codes, both "en" by default.
 */
public class TranslatorOptions {
    final String source, target;

    private TranslatorOptions(String source, String target) { this.source = source; this.target = target; }

    public static class Builder {
        private String source = "en", target = "en";
        public Builder setSourceLanguage(String value) { source = value; return this; }
        public Builder setTargetLanguage(String value) { target = value; return this; }
        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
