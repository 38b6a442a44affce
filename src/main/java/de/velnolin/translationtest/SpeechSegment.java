/*
 * Immutable value holding one fragment of text plus the voice, language, effect, rate and pitch to
 * speak it with; text() copies it with new wording.
 */
package de.velnolin.translationtest;

import android.speech.tts.Voice;

/** One spoken fragment with its voice, language, effect, rate and pitch */
final class SpeechSegment
{
	final String type;
	final String text;
	final String language;
	final Voice voice;
	final VoiceEffects.Config effect;
	final float rate;
	final float pitch;

	SpeechSegment(String type, String text, String language,
			Voice voice, VoiceEffects.Config effect, float rate, float pitch)
	{
		this.type = type;
		this.text = text;
		this.language = language;
		this.voice = voice;
		this.effect = effect;
		this.rate = rate;
		this.pitch = pitch;
	}

	boolean sameSound(SpeechSegment other)
	{
		// False when either voice is null. Floats are compared with Float/Double.compare, which
		// counts NaN as equal to itself but 0.0 and -0.0 as different. type and text are ignored.
		return other != null && voice != null && other.voice != null
				&& voice.getName().equals(other.voice.getName())
				&& voice.getLocale().equals(other.voice.getLocale())
				&& language.equalsIgnoreCase(other.language)
				&& Float.compare(rate, other.rate) == 0
				&& Float.compare(pitch, other.pitch) == 0
				&& effect.texture.equals(other.effect.texture)
				&& Double.compare(effect.amount, other.effect.amount) == 0;
	}

	SpeechSegment text(String replacement)
	{
		return new SpeechSegment(type, replacement, language,
				voice, effect, rate, pitch);
	}
}
