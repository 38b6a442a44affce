package de.velnolin.translationtest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class LiveService extends MediaBrowserServiceCompat {
    static volatile boolean running;
    static volatile String enginePackage;

    static Intent commandIntent(Context context, String action) {
        return new Intent(context, LiveService.class).setAction(action).putExtra("token", new CarStore(context).commandToken());
    }

    static void $r8$lambda$8cqigE5KcosvHI40281tIyNj6IE(LiveService service, String instructions, JSONObject request, OptionalSpeechBackend backend, File dir, String id) {}
    static void $r8$lambda$Fvf_jpTtzUZQlUXzUfDBabMwHSE(LiveService service, String instructions, JSONObject request, OptionalSpeechBackend backend, File dir, String id) {}

    void autoPlay() {}
    void autoPause(boolean fromHost) {}
    void autoStop() {}
    void autoSkip() {}
    void autoRepeat() {}
    void autoConnect(String identity) {}
    void autoReplay(JSONObject item) {}
    void autoSelectQueue(JSONObject item) {}
    void autoSettings(JSONObject settings) {}
    void refreshMediaControls() {}
    void sendSharedData() {}

    @Override public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) { return null; }
    @Override public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) { result.sendResult(null); }
}
