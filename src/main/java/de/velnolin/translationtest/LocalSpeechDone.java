/*
 * Wraps a call to LiveService.localSpeechDone in a Runnable, so the call can be queued or handed
 * to an executor and made later on whichever thread runs it.
 */
package de.velnolin.translationtest;

import java.io.File;

import org.json.JSONObject;

/**
 * Same six fields as LocalSpeechStart, but run forwards them to a different static
 * LiveService method.
 */
public final class LocalSpeechDone implements Runnable {
    public final LiveService service;
    public final String instructions;
    public final JSONObject request;
    public final OptionalSpeechBackend backend;
    public final File dir;
    public final String id;

    public LocalSpeechDone(LiveService service, String instructions, JSONObject request, OptionalSpeechBackend backend, File dir, String id) {
        this.service = service;
        this.instructions = instructions;
        this.request = request;
        this.backend = backend;
        this.dir = dir;
        this.id = id;
    }

    @Override
    public final void run() {
        // Every run makes the same static call with the same captured values, and nothing here
        // checks them for null.
        LiveService.localSpeechDone(service, instructions, request, backend, dir, id);
    }
}
