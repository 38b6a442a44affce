/*
 * Defers a call to LiveService.speakLocally: the constructor captures the arguments, and whichever
 * thread executes run makes the call with them.
 */
package de.velnolin.translationtest;

import java.io.File;

import org.json.JSONObject;

/**
 * Holds six arguments and passes them unchanged, in constructor order, to a static LiveService
 * method when run.
 */
public final class LocalSpeechStart implements Runnable {
    public final LiveService service;
    public final String instructions;
    public final JSONObject request;
    public final OptionalSpeechBackend backend;
    public final File dir;
    public final String id;

    /**
     * Each argument is stored by reference as given, with no validation, so the request object
     * stays shared with the caller.
     */
    public LocalSpeechStart(LiveService service, String instructions, JSONObject request, OptionalSpeechBackend backend, File dir, String id) {
        this.service = service;
        this.instructions = instructions;
        this.request = request;
        this.backend = backend;
        this.dir = dir;
        this.id = id;
    }

    @Override
    public final void run() {
        // Running the instance twice repeats the call with identical arguments.
        LiveService.speakLocally(service, instructions, request, backend, dir, id);
    }
}
