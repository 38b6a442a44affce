package de.velnolin.translationtest;

import java.util.Deque;
import java.util.function.Predicate;

/** Removes stale entries and puts the preview at the front of the queue. */
final class PreviewQueue {
    static <T> void prepend(Deque<T> queue, T preview, Predicate<T> stale) {
        // Stale entries are removed before the preview is added, so the preview itself is never
        // removed.
        queue.removeIf(stale);
        queue.addFirst(preview);
    }
}
