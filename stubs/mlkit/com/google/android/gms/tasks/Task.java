/*
 * Stand-in for Play services' Task (not served by a public registry): only the members the app
 * calls. Work runs on a background thread; listeners are called on the main looper, as the real
 * one does.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Task<T> {
    private static final ExecutorService WORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stub-play-services-task");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> successes = new ArrayList<>();
    private final List<OnFailureListener> failures = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception error;

    /** Runs the work off the main thread and completes the task with its result or exception. */
    public static <T> Task<T> call(Callable<T> work) {
        Task<T> task = new Task<>();
        WORK.execute(() -> {
            try { task.finish(work.call(), null); } catch (Exception failure) { task.finish(null, failure); }
        });
        return task;
    }

    private synchronized void finish(T value, Exception failure) {
        done = true; result = value; error = failure;
        for (OnSuccessListener<? super T> listener : successes) deliver(listener, null);
        for (OnFailureListener listener : failures) deliver(null, listener);
    }

    private void deliver(OnSuccessListener<? super T> success, OnFailureListener failure) {
        main.post(() -> {
            if (error == null && success != null) success.onSuccess(result);
            if (error != null && failure != null) failure.onFailure(error);
        });
    }

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (done) deliver(listener, null); else successes.add(listener);
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (done) deliver(null, listener); else failures.add(listener);
        return this;
    }
}
