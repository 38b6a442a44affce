package de.velnolin.translationtest;

import java.io.File;

import org.json.JSONObject;

/**
 * Same six fields as LiveServiceRunnableOne, but run forwards them to a different static
 * LiveService method.
 */
public final class LiveServiceRunnableTwo implements Runnable {
    public final LiveService arg$1;
    public final String arg$2;
    public final JSONObject arg$3;
    public final OptionalSpeechBackend arg$4;
    public final File arg$5;
    public final String arg$6;

    public LiveServiceRunnableTwo(LiveService service, String instructions, JSONObject request, OptionalSpeechBackend backend, File dir, String id) {
        arg$1 = service;
        arg$2 = instructions;
        arg$3 = request;
        arg$4 = backend;
        arg$5 = dir;
        arg$6 = id;
    }

    @Override
    public final void run() {
        LiveService.$r8$lambda$Fvf_jpTtzUZQlUXzUfDBabMwHSE(arg$1, arg$2, arg$3, arg$4, arg$5, arg$6);
    }
}
