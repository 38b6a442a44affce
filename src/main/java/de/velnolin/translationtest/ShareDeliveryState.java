package de.velnolin.translationtest;

/** Allows at most one delivery until it is offered again or a page starts. */
final class ShareDeliveryState {
    private boolean delivered;

    void offer() {
        delivered = false;
    }

    void pageStarted() {
        delivered = false;
    }

    /**
     * True at most once; later calls return false until offer or pageStarted resets it.
     */
    boolean take(boolean hasRequest, boolean hasText, boolean hasTarget, boolean pageReady) {
        if (delivered || !hasRequest || !hasText || !hasTarget || !pageReady) return false;
        delivered = true;
        return true;
    }
}
