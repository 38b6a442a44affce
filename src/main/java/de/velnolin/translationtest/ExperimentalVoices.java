/*
 * Holds only a fixed warning text about experimental local voices; the private constructor
 * prevents instances.
 */
package de.velnolin.translationtest;

final class ExperimentalVoices {
    static final String WARNING = "Experimental on Android: depending on your phone, local voices may take longer to prepare, speech may stutter and messages may back up. No minimum hardware or laptop-level performance is promised. Try them voluntarily; system voices remain available as the normal choice and fallback.";

    private ExperimentalVoices() {}
}
