/*
 * Runs one language identification at a time through a replaceable Backend and turns the scores
 * into a decision through VoiceLanguagePolicy. Each run cancels the previous one; a generation
 * number and a per-run flag let the callback run at most once, never for a superseded run or after
 * close. A timeout, failure or synchronous throw resolves with an empty score list.
 */
package de.velnolin.translationtest;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** Cancellation-safe orchestration around a replaceable language identification backend. */
final class VoiceLanguageCoordinator implements AutoCloseable {
    interface Backend {
        void identify(String text, TranslationCoordinator.Done<List<CompactLanguageModel.Score>> done);
        void cancel();
        void close();
    }

    private final Backend backend;
    private final Handler handler;
    private final long timeout;
    private long generation;
    private Runnable deadline;
    private boolean closed;

    VoiceLanguageCoordinator(Backend backend, Handler handler, long timeout) {
        this.backend = backend; this.handler = handler; this.timeout = timeout;
    }

    void run(String text, List<String> languages, String preferred,
             Consumer<VoiceLanguagePolicy.Decision> done) {
        // cancel increments generation before it is captured, so id belongs to this run; the
        // language list is copied so later changes by the caller cannot affect resolution.
        cancel(); long id = generation; List<String> stableLanguages = Collections.unmodifiableList(new ArrayList<>(languages)); boolean[] complete = {false};
        Consumer<List<CompactLanguageModel.Score>> finish = scores -> {
            if (closed || id != generation || complete[0]) return;
            complete[0] = true;
            if (deadline != null) handler.removeCallbacks(deadline);
            backend.cancel();
            done.accept(VoiceLanguagePolicy.resolve(text, scores, stableLanguages, preferred));
        };
        deadline = () -> finish.accept(Collections.emptyList());
        handler.postDelayed(deadline, timeout);
        try {
            // Results are posted to the handler so finish, the deadline and cancel all run on one
            // thread.
            backend.identify(LidInput.clean(text), new TranslationCoordinator.Done<List<CompactLanguageModel.Score>>() {
                public void success(List<CompactLanguageModel.Score> value) { handler.post(() -> finish.accept(value)); }
                public void failure(String message) { handler.post(() -> finish.accept(Collections.emptyList())); }
            });
        } catch (RuntimeException ignored) { finish.accept(Collections.emptyList()); }
    }

    /**
     * Bumping generation makes any pending result or deadline of the earlier run ignored.
     */
    void cancel() { generation++; if (deadline != null) handler.removeCallbacks(deadline); backend.cancel(); }
    public void close() { closed = true; cancel(); backend.close(); }
}
