/*
 * Drives AutoSetupActivity through its buttons, found by label with Screens, and checks the
 * results in CarStore, toasts, the clipboard and dialogs. The first test probes the media service
 * connection and copies its diagnostics. The second saves and orders streams, edits filters and
 * language, connects to a live stream and pauses. It then edits and imports settings, clears
 * history and disconnects. DeviceHost.run advances queued work between steps.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoSetupActivityTest {
    @Test public void autoCheckProbesTheRealServiceAndCopiesItsDiagnostics() {
        new Updates();
        DeviceHost.bindable();
        AutoSetupActivity activity = Robolectric.buildActivity(AutoSetupActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The probe result appears only after the device host has run for a second.
        Screens.click(root, "Auto-Verbindung prüfen");
        DeviceHost.run(1000);
        assertTrue(Screens.text(root, "Mediendienst verbunden: Session-Token und 2 Hauptmenüs").isShown());
        Screens.click(root, "Auto-Diagnose kopieren");
        String copied = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied diagnostics hold the probe outcome and the browser-root event as JSON.
        assertTrue(copied.contains("root-token-children-ok"));
        assertTrue(copied.contains("\"event\": \"browser-root\""));
    }

    @Test public void diagnosticsScreenSavesConnectsControlsAndEditsSettings() throws Exception {
        Updates updates = new Updates();
        StubServer.start();
        AutoSetupActivity activity = Robolectric.buildActivity(AutoSetupActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        CarStore store = new CarStore(activity);
        EditText account = Screens.find(root, EditText.class, view -> true);
        // Spaces and a leading @ are stripped, so the first name saves as screen_live. The third
        // is rejected, which leaves two streams and the rejection as the latest toast.
        for (String name : new String[] {" @screen_live ", "second_one", "not valid!"}) {
            account.setText(name);
            Screens.click(root, "Stream speichern");
        }
        assertEquals("Nur TikTok-Accountnamen, ohne @ oder URL.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, store.streams().size());
        Screens.click(root, "Pause");
        // Pause with no running service only shows a hint.
        assertEquals("Kein laufender Dienst. Stream auswählen.", ShadowToast.getTextOfLatestToast());
        Screens.click(root, "★ umschalten · @second_one");
        // Toggling the star on second_one moves it to the front of the stored list.
        assertEquals("second_one", store.streams().get(0).optString("username"));
        Screens.find(root, CheckBox.class, box -> box.getText().toString().equals("gift")).setChecked(true);
        Screens.find(root, CheckBox.class, box -> box.getText().toString().startsWith("Read Names")).setChecked(true);
        Spinner languages = Screens.find(root, Spinner.class, view -> true);
        // Spinner position 1 is de-DE here, and its voice is stored as auto.
        languages.setSelection(1);
        Screens.click(root, "Sprache übernehmen");
        JSONObject settings = store.settings();
        assertTrue(settings.getJSONObject("filters").getBoolean("gift"));
        assertEquals("de-DE", settings.getString("language"));
        assertEquals("auto", settings.getJSONObject("voices").getString("de-DE"));

        StubServer.live("screen_live");
        StubServer.event("screen_live", Updates.event("g1", "gift", "gina", "hat eine Rose geschickt"));
        Screens.click(root, "@screen_live · verbinden");
        // The spoken history line joins the user name with the event text.
        updates.await(item -> store.history().size() == 1, 30_000);
        assertEquals("gina hat eine Rose geschickt", store.history().get(0).optString("spoken"));
        Screens.click(root, "Pause");
        DeviceHost.run(300);
        assertTrue(Screens.text(root, "Pausiert").getText().toString().startsWith("Pausiert"));

        Screens.click(root, "Einstellungen bearbeiten");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        // The editor takes raw settings JSON, and confirming saves the new language.
        Screens.find(editor.getWindow().getDecorView(), EditText.class, view -> true).setText("{\"language\":\"fr-FR\",\"includeUsername\":false}");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceHost.run(100);
        assertEquals("fr-FR", store.settings().getString("language"));
        Screens.click(root, "Stream-History und Einstellungen importieren");
        AlertDialog importer = ShadowAlertDialog.getLatestAlertDialog();
        // Importing replaces the stream list, which is why screen_live is gone afterwards, and it
        // also takes the imported language.
        Screens.find(importer.getWindow().getDecorView(), EditText.class, view -> true)
                .setText("{\"velnolin-successful-connections\":[{\"username\":\"@imported_one\"}],\"live-reader-preferences\":{\"language\":\"it-IT\"}}");
        importer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceHost.run(100);
        assertTrue(store.contains("imported_one"));
        assertFalse(store.contains("screen_live"));
        assertEquals("it-IT", store.settings().getString("language"));

        Screens.click(root, "Sprachverlauf löschen");
        assertTrue(store.history().isEmpty());
        Screens.click(root, "Trennen");
        DeviceHost.run(300);
        // Disconnect stops LiveService once the host has run.
        assertFalse(LiveService.running);
        StubServer.end("screen_live");
    }
}
