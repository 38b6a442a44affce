package de.velnolin.translationtest;

import java.util.concurrent.atomic.AtomicBoolean;

/** Lets one local voice inference run at a time across all optional voice families. */
final class OptionalInferenceGate {
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    /** Null while another inference holds the gate. */
    static Lease tryEnter() {
        return BUSY.compareAndSet(false, true) ? new Lease() : null;
    }

    static final class Lease implements AutoCloseable {
        private final AtomicBoolean open = new AtomicBoolean(true);

        /** Frees the gate once; closing again does nothing. */
        @Override public void close() {
            if (open.compareAndSet(true, false)) BUSY.set(false);
        }
    }
}
