/*
 * Asks the user to confirm a download in a dialog, and shows an offline notice instead whenever no
 * internet connection is detected. show checks connectivity before building the dialog and again
 * when the confirm button is pressed, so the download runnable runs only if the device is still
 * online at that moment. The field pending holds the dialog currently on screen: show does nothing
 * while it is showing, each dismiss listener clears it only if it still refers to its own dialog,
 * and close dismisses it.
 */
package de.velnolin.translationtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class DownloadConsent {
    private final Activity activity;
    private AlertDialog pending;

    DownloadConsent(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when the active network reports the internet capability; a missing
     * ConnectivityManager or null capabilities count as offline.
     */
    static boolean online(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Formats bytes as decimal megabytes with one fraction digit in German style, e.g. 12345678
     * bytes gives "12,3 MB (12345678 Bytes)".
     */
    static String size(long bytes) {
        return String.format(Locale.GERMANY,
                "Paketgröße: bis zu %.1f MB (%d Bytes). Bereits geprüfte Dateien werden wiederverwendet; der tatsächliche Transfer kann kleiner sein.",
                bytes / 1_000_000.0, bytes);
    }

    void show(String title, String description, String size, Runnable download) {
        // Ignoring calls while a dialog is up stops repeated taps from stacking consent or offline
        // dialogs.
        if (pending != null && pending.isShowing()) return;
        if (!online(activity)) {
            offline();
            return;
        }
        // Makes the button choice one-shot: whichever button fires first wins, and a repeated
        // positive callback returns before starting a second download.
        AtomicBoolean handled = new AtomicBoolean();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(description + "\n\nWLAN empfohlen. Du kannst auch Mobilfunk oder eine andere Internetverbindung nutzen. Mobile Daten können Kosten verursachen.\n\n" + size)
                .setNegativeButton("Abbrechen", (ignored, which) -> handled.compareAndSet(false, true))
                .setPositiveButton("Trotzdem herunterladen", (ignored, which) -> {
                    if (!handled.compareAndSet(false, true)) return;
                    // Clearing pending before running the download lets a show call made from
                    // inside the download go ahead instead of being blocked by this closing
                    // dialog.
                    pending = null;
                    // Connectivity is checked again because the network may have dropped while the
                    // dialog was open.
                    if (online(activity)) download.run();
                    else offline();
                })
                .create();
        pending = dialog;
        // The identity check stops this dialog's dismissal from clearing a newer one, such as the
        // offline notice opened from the positive button.
        dialog.setOnDismissListener(ignored -> { if (pending == dialog) pending = null; });
        dialog.show();
    }

    /**
     * The notice is stored in pending too, so show stays blocked until the user dismisses it.
     */
    private void offline() {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Offline")
                .setMessage("Keine Internetverbindung erkannt. Der Download wurde nicht gestartet. Verbinde dich mit einem verfügbaren Netz und bestätige den Download anschließend erneut.")
                .setPositiveButton("OK", null)
                .create();
        pending = dialog;
        dialog.setOnDismissListener(ignored -> { if (pending == dialog) pending = null; });
        dialog.show();
    }

    /**
     * Does nothing when no dialog is pending.
     */
    void close() {
        if (pending != null) {
            pending.dismiss();
            pending = null;
        }
    }
}
