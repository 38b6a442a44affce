/*
 * Sends a back press either to a page-side script or to a native fallback, with at most one script
 * request waiting at a time. A generation counter tags each request, so reset and close make any
 * late callback do nothing.
 */
package de.velnolin.translationtest;

import java.util.function.Consumer;

final class WebBackNavigation {
    /**
     * Boolean(...) turns the result into true only when one of the page handlers exists and
     * returns a truthy value; any result other than "true" runs the fallback.
     */
    static final String SCRIPT = "Boolean((window.ExperimentalVoiceInfo && window.ExperimentalVoiceInfo.back && "
            + "window.ExperimentalVoiceInfo.back()) || (window.VoiceCenter && "
            + "window.VoiceCenter.back && window.VoiceCenter.back()))";

    private boolean closed, pending;
    private long generation;

    void press(boolean appHandlesBack, Consumer<Consumer<String>> evaluate, Runnable fallback) {
        if (closed || pending) return; // 닫혔거나 이전 요청이 아직 진행 중이면 무시
        if (!appHandlesBack) { fallback.run(); return; }
        pending = true;
        long id = ++generation;
        try {
            evaluate.accept(result -> {
                if (closed || id != generation) return; // 닫혔거나 그 사이 초기화된 경우 콜백을 무시
                pending = false;
                if (!"true".equals(result)) fallback.run();
            });
        } catch (RuntimeException error) {
            pending = false; // 스크립트 실행을 예약하지 못하면 대기 상태 해제
        }
    }

    void reset() {
        // Bumping the generation drops the callback still waiting, and clearing pending lets the
        // next press go through.
        generation++;
        pending = false;
    }

    void close() {
        closed = true;
        generation++;
        pending = false;
    }
}
