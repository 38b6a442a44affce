package de.velnolin.translationtest;

import java.io.File;

import org.json.JSONObject;

/**
 * Holds six arguments and passes them unchanged, in constructor order, to a static LiveService
 * method when run.
 */
public final class LiveServiceRunnableOne implements Runnable {
    public final LiveService arg$1;
    public final String arg$2;
    public final JSONObject arg$3;
    public final OptionalSpeechBackend arg$4;
    public final File arg$5;
    public final String arg$6;

    public LiveServiceRunnableOne(LiveService service, String instructions, JSONObject request, OptionalSpeechBackend backend, File dir, String id) {
        arg$1 = service;
        arg$2 = instructions;
        arg$3 = request;
        arg$4 = backend;
        arg$5 = dir;
        arg$6 = id;
    }

    @Override
    public final void run() {
        LiveService.$r8$lambda$8cqigE5KcosvHI40281tIyNj6IE(arg$1, arg$2, arg$3, arg$4, arg$5, arg$6);
    }
}
