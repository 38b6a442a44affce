/*
 * A single test drives the app's live-chat translation through MainActivity's bridge. It turns
 * translation on with a de-DE target, accepts the consent dialog for French and German models, and
 * streams three chat events from the stub server. It then checks the stored history, deletes the
 * French model, and streams more events under changed settings. Last, it goes offline to see a
 * download refused. Each wait uses Updates.await, which runs the main looper between checks, so
 * the app only makes progress inside those waits.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    /**
     * Scans the "languages" array of a translationModels update for the entry with this code; a
     * code that is not listed counts as not installed.
     */
    private static boolean installed(JSONObject models, String code) {
        for (int i = 0; i < models.optJSONArray("languages").length(); i++) {
            JSONObject language = models.optJSONArray("languages").optJSONObject(i);
            if (language.optString("code").equals(code)) return language.optBoolean("installed");
        }
        return false;
    }

    @Test public void readsEventsTranslatedWithNotationKeptAndAppliesTheFallback() throws Exception {
        Updates updates = new Updates();
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = activity.bridge;
        CarStore store = new CarStore(activity);
        // The target is de-DE; the language assertion further down expects this exact tag on
        // translated events.
        assertTrue(bridge.translationConfigure(true, false, "de-DE", "auto"));
        bridge.translationDownload("fr, de");
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // Asking for two models at once must show a consent dialog whose message gives the size
        // with a German decimal comma.
        assertTrue(org.robolectric.Shadows.shadowOf(consent).getMessage().toString().contains("Paketgröße: bis zu 60,0 MB"));
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The model update must show both languages installed and nothing pending; only then are
        // the downloads finished.
        updates.await(item -> "translationModels".equals(item.optString("kind")) && installed(item, "fr") && installed(item, "de") && item.optInt("pendingCount") == 0, 10_000);

        // The stub only streams events for an identity marked live; otherwise it sends an error
        // status instead.
        StubServer.live("tr_live");
        StubServer.event("tr_live", Updates.event("f1", "chat", "amelie", "Bonjour à tous, comment allez-vous aujourd'hui mes amis"));
        StubServer.event("tr_live", Updates.event("d1", "chat", "bernd", "Hallo zusammen, wie geht es euch heute so?"));
        StubServer.event("tr_live", Updates.event("m1", "chat", "claire", "Le calcul est vraiment simple pour tout le monde: 1,5 + 2 = 3,5"));
        bridge.saveStream("tr_live");
        bridge.connect("tr_live");
        // The predicate ignores the update it is given, but await only tests it against updates
        // already received, so at least one broadcast must arrive first.
        updates.await(item -> store.history().size() == 3, 40_000);
        List<JSONObject> history = store.history();
        // history() lists the newest entry first, so index 2 is f1 and index 0 is m1.
        assertTrue(history.get(2).optString("translation").startsWith("[fr→de] Bonjour"));
        assertEquals("de-DE", history.get(2).optString("language"));
        // d1 is already German, so it is kept as is with this status.
        assertEquals("same_main", history.get(1).optString("translationStatus"));
        // Numbers with decimal commas must come through the translation unchanged.
        assertTrue(history.get(0).optString("translation").contains("1,5 + 2 = 3,5"));

        bridge.translationDelete("fr");
        updates.await(item -> "translationModels".equals(item.optString("kind")) && !installed(item, "fr") && installed(item, "de"), 10_000);
        StubServer.event("tr_live", Updates.event("f2", "chat", "amelie", "Merci beaucoup pour cette belle journée avec vous tous"));
        updates.await(item -> store.history().size() == 4, 30_000);
        // With the French model gone, f2 is stored with this status and its text untouched.
        assertEquals("model_missing_source", store.history().get(0).optString("translationStatus"));
        assertEquals("Merci beaucoup pour cette belle journée avec vous tous", store.history().get(0).optString("text"));
        bridge.translationSet(true, true);
        StubServer.event("tr_live", Updates.event("f3", "chat", "amelie", "Nous allons chanter une belle chanson ensemble ce soir"));
        StubServer.event("tr_live", Updates.event("d2", "chat", "bernd", "Das war wirklich ein sehr schöner Abend mit euch"));
        updates.await(item -> store.history().size() == 5, 30_000);
        // The count reaches five with d2 newest, so under this setting the test expects f3 not to
        // be stored.
        assertEquals("d2", store.history().get(0).optString("id"));

        DeviceHost.online(false);
        bridge.translationDownload("es");
        // Going offline makes the next download request show a dialog titled "Offline" at once,
        // without pumping the looper.
        assertEquals("Offline", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        StubServer.end("tr_live");
    }
}
