/*
 * Walks both local voice engines through install, speech and removal using MainActivity.Bridge,
 * with StubServer serving model files. Each install shows a confirmation dialog that confirm
 * accepts. Progress arrives as localVoice or piperVoice updates with a phase, which the test
 * awaits in order. It then reads a live chat with each voice, checks that a failed and a cancelled
 * install leave no files, and removes both voices.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalVoicesTest {
    /**
     * Accepts the newest dialog and runs the host 50 ms so the click's work proceeds.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceHost.run(50);
    }

    /**
     * Finds the style with this id in the styles array and returns its ready flag, or false if
     * none matches.
     */
    private static boolean ready(JSONObject info, String id) {
        for (int i = 0; i < info.optJSONArray("styles").length(); i++)
            if (info.optJSONArray("styles").optJSONObject(i).optString("id").equals(id)) return info.optJSONArray("styles").optJSONObject(i).optBoolean("ready");
        return false;
    }

    @Test public void installReadWithAndRemoveLocalVoices() throws Exception {
        Updates updates = new Updates();
        StubServer.start();
        StubServer.models(null, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = activity.bridge;
        bridge.localInstall("F1");
        // The first install shows a dialog carrying the experimental warning.
        assertTrue(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(ExperimentalVoices.WARNING));
        confirm();
        // Without localAccept the install stops and asks for the model terms.
        updates.await(item -> "localVoice".equals(item.optString("kind")) && item.optString("message").contains("agree to the model terms"), 5_000);
        bridge.localAccept();
        bridge.localInstall("F1");
        confirm();
        updates.await(item -> "localVoice".equals(item.optString("kind")) && "ready".equals(item.optString("phase")) && ready(item, "F1"), 30_000);
        // A 1 ms timeout means each earlier phase must already be among the recorded updates.
        for (String phase : new String[] {"preparing", "verifying", "downloading", "installing", "testing"})
            updates.await(item -> "localVoice".equals(item.optString("kind")) && phase.equals(item.optString("phase")), 1);
        bridge.piperAccept();
        bridge.piperInstall("lj-medium");
        confirm();
        updates.await(item -> "piperVoice".equals(item.optString("kind")) && "ready".equals(item.optString("phase")), 30_000);
        // Ready voices are listed as localtts identifiers of engine, preset and locale.
        assertTrue(bridge.voices().contains("localtts:supertonic3:F1:en-US"));
        assertTrue(bridge.voices().contains("localtts:piper-cmu:lj-medium:en-US"));

        CarStore store = new CarStore(activity);
        JSONObject settings = store.settings();
        CarStore.put(settings, "voices", new JSONObject().put("en-US", "localtts:supertonic3:F1:en-US"));
        store.settings(settings);
        StubServer.live("local_live");
        StubServer.event("local_live", Updates.event("s1", "chat", "anna", "Hello everyone, this is a test."));
        // The first chat uses the F1 voice; saveSettings then switches en-US to the piper voice
        // for the second.
        bridge.connect("local_live");
        updates.await(item -> store.history().size() == 1, 30_000);
        CarStore.put(settings, "voices", new JSONObject().put("en-US", "localtts:piper-cmu:lj-medium:en-US"));
        bridge.saveSettings(settings.toString());
        StubServer.event("local_live", Updates.event("p1", "chat", "ben", "Hello everyone, this is a test."));
        updates.await(item -> store.history().size() == 2, 30_000);
        String rows = SpeechDiagnostics.snapshot(activity);
        // Diagnostics must show an inference row for each engine and at least one successful row.
        assertTrue(rows, rows.contains("\"stage\":\"supertonic-inference\""));
        assertTrue(rows.contains("\"stage\":\"piper-inference\""));
        assertTrue(rows.contains("\"ok\":true"));
        StubServer.end("local_live");

        File piper = new File(activity.getFilesDir(), "piper-cmu-v1");
        // With this model name passed to StubServer, the high preset install ends in error and
        // leaves neither the model nor its .partial file.
        StubServer.models("en_US-ljspeech-high.onnx", 0);
        bridge.piperInstall("lj-high");
        confirm();
        updates.await(item -> "piperVoice".equals(item.optString("kind")) && "error".equals(item.optString("phase")), 30_000);
        assertFalse(new File(piper, "en_US-ljspeech-high.onnx").exists());
        assertFalse(new File(piper, "en_US-ljspeech-high.onnx.partial").exists());
        // Here the download is still running when piperCancel arrives, so the phase becomes
        // cancelled and no model file remains.
        StubServer.models(null, 200);
        bridge.piperInstall("jenny-medium");
        confirm();
        updates.await(item -> "piperVoice".equals(item.optString("kind")) && "downloading".equals(item.optString("phase")) && "jenny-medium".equals(item.optString("activePreset")), 30_000);
        bridge.piperCancel();
        updates.await(item -> "piperVoice".equals(item.optString("kind")) && "cancelled".equals(item.optString("phase")), 30_000);
        assertFalse(new File(piper, "en_GB-jenny_dioco-medium.onnx").exists());
        StubServer.models(null, 0);

        bridge.localRemove("F1");
        updates.await(item -> "localVoice".equals(item.optString("kind")) && "removed".equals(item.optString("phase")), 10_000);
        File supertonic = new File(activity.getFilesDir(), "local-voices-supertonic3-v2");
        // Removing F1 leaves the supertonic directory empty.
        assertEquals(0, supertonic.list().length);
        bridge.piperRemove("lj-medium");
        updates.await(item -> "piperVoice".equals(item.optString("kind")) && "removed".equals(item.optString("phase")), 10_000);
        assertFalse(new File(piper, "en_US-ljspeech-medium.onnx").exists());
    }
}
