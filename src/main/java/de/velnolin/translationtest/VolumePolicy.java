/*
 * Keeps a volume factor between 0 and 3, moving it in 0.05 steps rounded to two decimals.
 */
package de.velnolin.translationtest;

final class VolumePolicy {
    static final double STEP = 0.05;

    static double clamp(double value) {
        // NaN or infinity resets the factor to 1.
        return Double.isFinite(value) ? Math.max(0, Math.min(3, value)) : 1;
    }

    static double step(double value, boolean up) {
        return clamp(Math.round((clamp(value) + (up ? STEP : -STEP)) * 100) / 100.0);
    }

    static int percent(double value) {
        return (int) Math.round(clamp(value) * 100);
    }
}
