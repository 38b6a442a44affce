/*
 * Stand-in for the device's speech provider: a Robolectric shadow of TextToSpeech (named in
 * robolectric.properties) that starts at once, offers espeak-ng's voices and writes a real PCM
 * WAV for synthesizeToFile with Debian's espeak-ng, reporting to the progress listener as an
 * engine does.
 */
package de.velnolin.translationtest;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class EspeakTextToSpeech extends ShadowTextToSpeech {
    private static Set<Voice> voices;
    private float rate = 1, pitch = 1;
    private Voice voice;

    @Implementation protected int initTts() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getOnInitListener() != null) getOnInitListener().onInit(TextToSpeech.SUCCESS);
        });
        return TextToSpeech.SUCCESS;
    }

    /**
     * The engine name is fixed at "espeak-ng", whatever engines are installed, unlike Android,
     * which reports the system's default engine package.
     */
    @Implementation protected String getDefaultEngine() { return "espeak-ng"; }

    @Implementation protected int setSpeechRate(float value) { rate = value; return TextToSpeech.SUCCESS; }

    @Implementation protected int setPitch(float value) { pitch = value; return TextToSpeech.SUCCESS; }

    @Implementation protected Set<Voice> getVoices() { return espeakVoices(); }

    @Implementation protected Voice getVoice() { return voice; }

    @Implementation protected int setVoice(Voice value) {
        if (value == null || !espeakVoices().contains(value)) return TextToSpeech.ERROR;
        voice = value;
        return TextToSpeech.SUCCESS;
    }

    @Implementation protected int isLanguageAvailable(Locale locale) {
        for (Voice candidate : espeakVoices()) {
            if (candidate.getLocale().equals(locale)) return TextToSpeech.LANG_COUNTRY_AVAILABLE;
            if (candidate.getLocale().getLanguage().equals(locale.getLanguage())) return TextToSpeech.LANG_AVAILABLE;
        }
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Implementation protected int setLanguage(Locale locale) {
        Voice best = null;
        for (Voice candidate : espeakVoices()) {
            if (!candidate.getLocale().getLanguage().equals(locale.getLanguage())) continue;
            if (best == null || candidate.getLocale().equals(locale)) best = candidate;
        }
        if (best == null) return TextToSpeech.LANG_NOT_SUPPORTED;
        voice = best;
        return isLanguageAvailable(locale);
    }

    @Implementation protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) {
        String name = voice == null ? "en-us" : voice.getName().substring("espeak-".length());
        int speed = Math.round(175 * rate), level = Math.max(0, Math.min(99, Math.round(50 * pitch)));
        // Each call starts its own thread, so several utterances synthesize at once and may finish
        // out of order, unlike Android's speech service, which works through requests one at a
        // time. The params bundle is ignored.
        Thread engine = new Thread(() -> {
            if (getUtteranceProgressListener() != null) getUtteranceProgressListener().onStart(utteranceId);
            boolean ok;
            try {
                Process process = new ProcessBuilder("espeak-ng", "-v", name, "-s", String.valueOf(speed), "-p", String.valueOf(level),
                        "-w", file.getAbsolutePath(), text.toString()).redirectErrorStream(true).start();
                process.getInputStream().readAllBytes();
                ok = process.waitFor() == 0 && file.length() > 44;
            } catch (Exception error) { ok = false; }
            if (getUtteranceProgressListener() == null) return;
            if (ok) getUtteranceProgressListener().onDone(utteranceId); else getUtteranceProgressListener().onError(utteranceId);
        }, "espeak-ng");
        engine.setDaemon(true);
        engine.start();
        return TextToSpeech.SUCCESS;
    }

    /** espeak-ng's own voice list, one Voice per language it names. */
    static synchronized Set<Voice> espeakVoices() {
        if (voices != null) return voices;
        Set<Voice> found = new LinkedHashSet<>();
        try {
            Process process = new ProcessBuilder("espeak-ng", "--voices").start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                reader.readLine();
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] columns = line.trim().split("\\s+");
                    if (columns.length < 4) continue;
                    found.add(new Voice("espeak-" + columns[1], Locale.forLanguageTag(columns[1]), Voice.QUALITY_NORMAL,
                            Voice.LATENCY_NORMAL, false, Collections.emptySet()));
                }
            }
        } catch (Exception ignored) { }
        voices = found;
        return voices;
    }
}
