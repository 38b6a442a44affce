/*
 * Identifies the language of text on a background thread. Each identify call queues a task on one
 * daemon worker, which builds the compact model from the app's assets on first use and keeps it
 * for later calls. It then hands the two best-scoring languages to the callback, or the failure
 * code language_model_unavailable.
 */
package de.velnolin.translationtest;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class CompactVoiceLanguageBackend implements VoiceLanguageCoordinator.Backend {
    private final Context context;
    /**
     * One worker thread runs tasks in submission order, so the lazily built model is only ever
     * created and used by one thread at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "private-language-id");
        thread.setDaemon(true);
        return thread;
    });
    private CompactLanguageModel model;
    private Future<?> pending;
    CompactVoiceLanguageBackend(Context context) { this.context = context.getApplicationContext(); }
    @Override public void identify(String text, TranslationCoordinator.Done<List<CompactLanguageModel.Score>> done) {
        pending = executor.submit(() -> {
            try {
                if (model == null) {
                    model = new CompactLanguageModel(context.getAssets().open("lid/lid.176.ftz"));
                }
                // If cancel has interrupted the task by this point, neither callback is made for
                // this request.
                if (!Thread.currentThread().isInterrupted()) done.success(model.predict(text, 2));
            } catch (Exception unused) {
                done.failure("language_model_unavailable");
            }
        });
    }
    @Override public void cancel() {
        Future<?> current = pending;
        if (current != null) {
            current.cancel(true);
            pending = null;
        }
    }
    @Override public void close() {
        cancel();
        executor.shutdownNow();
    }
}
