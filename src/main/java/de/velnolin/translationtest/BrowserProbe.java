/*
 * Checks that LiveService accepts a MediaBrowser connection, and counts success only when a
 * session token exists and the root's children load. Every outcome goes through finish: a
 * callback, a subscription error, the 10-second timeout, or an exception from connect. The
 * completed flag makes finish run once; it cancels the timeout, disconnects, and hands the result
 * to the listener. start calls close first, so a new probe cancels the one before it.
 */
package de.velnolin.translationtest;

import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

final class BrowserProbe {
  interface Listener { void finished(boolean ok, String message); }

  private final Context context;
  /**
   * This handler holds only the timeout, so removeCallbacksAndMessages(null) cancels exactly that.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private MediaBrowser browser;
  private Listener listener;
  /**
   * Set by finish and close; later callbacks from an old browser are then ignored.
   */
  private boolean completed;

  BrowserProbe(Context context) { this.context = context; }

  void start(Listener callback) {
    close();
    listener = callback;
    completed = false;
    AutoDiagnostics.record(context, "self-probe", "start");
    browser = new MediaBrowser(context, new ComponentName(context, LiveService.class),
        new MediaBrowser.ConnectionCallback() {
          @Override public void onConnected() {
            AutoDiagnostics.record(context, "self-probe", "connected; token=" + (browser.getSessionToken() != null));
            if (browser.getSessionToken() == null) {
              finish(false, "MediaSession-Token fehlt.");
              return;
            }
            browser.subscribe(browser.getRoot(), new MediaBrowser.SubscriptionCallback() {
              @Override public void onChildrenLoaded(String parent, List<MediaBrowser.MediaItem> children) {
                finish(true, "Mediendienst verbunden: Session-Token und " + children.size()
                    + " Hauptmenüs empfangen. Die Verbindung des tatsächlichen Android-Auto-Hosts wird separat im Diagnosebericht protokolliert.");
              }

              @Override public void onError(String ignored) {
                finish(false, "Browser verbunden, Hauptmenüs konnten nicht geladen werden.");
              }
            });
          }

          @Override public void onConnectionFailed() {
            finish(false, "MediaBrowser-Verbindung abgelehnt oder fehlgeschlagen.");
          }

          @Override public void onConnectionSuspended() {
            finish(false, "MediaBrowser-Verbindung unterbrochen.");
          }
        }, null);
    // The timeout is posted before connect, so a connection that never answers still finishes.
    main.postDelayed(() -> finish(false, "MediaBrowser antwortet nach 10 Sekunden nicht."), 10_000);
    try {
      browser.connect();
    } catch (RuntimeException error) {
      finish(false, "MediaBrowser konnte nicht gestartet werden (" + error.getClass().getSimpleName() + ").");
    }
  }

  private void finish(boolean ok, String message) {
    if (completed) return;
    completed = true;
    main.removeCallbacksAndMessages(null);
    AutoDiagnostics.record(context, "self-probe", ok ? "root-token-children-ok" : "failed");
    if (browser != null) { browser.disconnect(); browser = null; }
    // The listener is cleared before it is called, so it can never receive a second result.
    Listener callback = listener;
    listener = null;
    if (callback != null) callback.finished(ok, message);
  }

  void close() {
    main.removeCallbacksAndMessages(null);
    // Marking the probe completed without calling the listener makes an abandoned probe end
    // silently.
    completed = true;
    listener = null;
    if (browser != null) { browser.disconnect(); browser = null; }
  }
}
