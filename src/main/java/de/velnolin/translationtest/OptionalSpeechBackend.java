/*
 * Adapts two voice families to one interface. Each factory returns an anonymous backend that
 * fetches its family's delegate from the context on every call and forwards the call to it.
 * Callers can therefore switch family without knowing the delegate type.
 */
package de.velnolin.translationtest;

import android.content.Context;

import java.io.File;
import java.util.function.Consumer;

/** Speech backend for an optional voice family. */
interface OptionalSpeechBackend {
    boolean ready(String voiceId);

    boolean accepted();

    void speak(
            String voiceId,
            String language,
            String text,
            double speed,
            File output,
            Consumer<Boolean> done
    );

    void cancel();

    void release();

    static OptionalSpeechBackend supertonic(Context context) {
        return new OptionalSpeechBackend() {
            @Override
            public boolean ready(String voiceId) {
                // The language is the text after the last colon of the voice id; with no colon,
                // lastIndexOf gives -1, so the whole id is used.
                return LocalVoices.get(context).ready(LocalVoicePolicy.preset(voiceId, voiceId.substring(voiceId.lastIndexOf(':') + 1)));
            }

            @Override
            public boolean accepted() {
                return LocalVoices.get(context).accepted();
            }

            @Override
            public void speak(
                    String voiceId,
                    String language,
                    String text,
                    double speed,
                    File output,
                    Consumer<Boolean> done
            ) {
                LocalVoices.get(context).speak(voiceId, text, language, speed, output, done);
            }

            @Override
            public void cancel() {
                LocalVoices.get(context).cancelSpeech();
            }

            @Override
            public void release() {
                LocalVoices.get(context).release();
            }
        };
    }

    static OptionalSpeechBackend piper(Context context) {
        return new OptionalSpeechBackend() {
            @Override
            public boolean ready(String voiceId) {
                // For localtts:piper-cmu:lj-medium:en-US the language is en-US and
                // PiperVoicePolicy.preset returns lj-medium; an id that is not such a preset
                // yields an empty model name.
                return PiperVoices.get(context).ready(PiperVoicePolicy.preset(voiceId, voiceId.substring(voiceId.lastIndexOf(':') + 1)));
            }

            @Override
            public boolean accepted() {
                return PiperVoices.get(context).accepted();
            }

            @Override
            public void speak(
                    String voiceId,
                    String language,
                    String text,
                    double speed,
                    File output,
                    Consumer<Boolean> done
            ) {
                PiperVoices.get(context).speak(voiceId, text, language, speed, output, done);
            }

            @Override
            public void cancel() {
                PiperVoices.get(context).cancelSpeech();
            }

            @Override
            public void release() {
                PiperVoices.get(context).release();
            }
        };
    }
}
