/*
 * Robolectric tests that build the main activity and drive its WebView from outside. Requests are
 * fed straight into the WebView client, and page jobs are called on the activity's bridge object.
 * Pushed page updates are read back as the last script the WebView evaluated. Asynchronous work is
 * advanced by DeviceHost.run with a millisecond budget, so each assertion on pushed script follows
 * such a run. The loader test starts StubServer before it builds the activity.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Builds a bare request that can be handed to the client directly. It always claims the main
     * frame, no redirect, no gesture and no headers, so only the URL and the method vary between
     * calls.
     */
    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * JUnit runs this before each test method, so every activity in this class is built after a
     * fresh DeviceHost.install.
     */
    @org.junit.Before public void freshDevice() { DeviceHost.install(); }

    /**
     * Assumes the activity places its WebView as the first child of the content frame; the cast
     * throws ClassCastException if another view comes first.
     */
    private static WebView web(MainActivity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void pageComesThroughTheLoaderAndItsApiAnswers() throws Exception {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(web(activity));
        // The activity loads the app-asset URL and registers the page bridge under the name
        // VelnoLin.
        assertEquals(AppConfig.WEB_URL, web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("VelnoLin"));
        WebResourceResponse page = web.getWebViewClient().shouldInterceptRequest(web(activity), request(AppConfig.WEB_URL, "GET"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("window.velnolinUpdate"));
        WebResourceResponse runtime = web.getWebViewClient().shouldInterceptRequest(web(activity), request(AppConfig.WEB_ORIGIN + "/api/runtime", "GET"));
        assertEquals("android-local-test", new JSONObject(new String(runtime.getData().readAllBytes(), "UTF-8")).getString("translation"));
        // An unknown asset path answers 404 and a POST to the page answers 405. A host that only
        // begins with the asset host name is not intercepted at all (null) and is left to the
        // WebView.
        assertEquals(404, web.getWebViewClient().shouldInterceptRequest(web(activity), request(AppConfig.WEB_ORIGIN + "/missing.js", "GET")).getStatusCode());
        assertEquals(405, web.getWebViewClient().shouldInterceptRequest(web(activity), request(AppConfig.WEB_URL, "POST")).getStatusCode());
        assertNull(web.getWebViewClient().shouldInterceptRequest(web(activity), request("https://appassets.androidplatform.net.evil.example/", "GET")));
        // The resolve endpoint takes the shared link URL-encoded in its query and answers the
        // account name found in it, here share_me.
        WebResourceResponse resolved = web.getWebViewClient().shouldInterceptRequest(web(activity),
                request(AppConfig.WEB_ORIGIN + "/api/resolve?url=" + Uri.encode("https://www.tiktok.com/@share_me/live"), "GET"));
        assertEquals("share_me", new JSONObject(new String(resolved.getData().readAllBytes(), "UTF-8")).getString("identity"));
        // Leaving for an outside page is cancelled inside the WebView (true) and handed to the
        // system as an ACTION_VIEW intent.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web(activity), request("https://example.org/", "GET")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void bridgeRunsThePageJobs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = activity.bridge;
        // Each bridge call answers a JSON string with an ok flag. A name with spaces is refused,
        // while a leading @ is accepted.
        assertFalse(new JSONObject(bridge.saveStream("no spaces allowed")).getBoolean("ok"));
        assertTrue(new JSONObject(bridge.saveStream("@first_one")).getBoolean("ok"));
        bridge.saveStream("second_one");
        // Favorites are matched regardless of case, and the favorite then leads the list returned
        // by streams().
        bridge.toggleFavorite("SECOND_ONE");
        assertEquals("second_one", new JSONArray(bridge.streams()).getJSONObject(0).getString("username"));
        bridge.removeStream("first_one");
        assertEquals(1, new JSONArray(bridge.streams()).length());
        // An import carrying an unknown language is refused as a whole, so ok_name only arrives
        // with the second import.
        assertFalse(new JSONObject(bridge.importData("{\"streams\":[{\"username\":\"ok_name\"}],\"settings\":{\"language\":\"xx-XX\"}}")).getBoolean("ok"));
        assertTrue(new JSONObject(bridge.importData("{\"streams\":[{\"username\":\"ok_name\"}]}")).getBoolean("ok"));
        assertEquals("ok_name", new JSONArray(bridge.streams()).getJSONObject(0).getString("username"));
        assertTrue(bridge.migrate("{\"settings\":{\"language\":\"de-DE\"}}"));
        assertTrue(new JSONObject(bridge.spam(true)).getBoolean("enabled"));
        assertEquals("hybrid", bridge.languageMode("hybrid"));
        // An unknown mode is ignored, and the current mode, hybrid, is answered back.
        assertEquals("hybrid", bridge.languageMode("bogus"));
        assertEquals("carData", new JSONObject(bridge.carData()).getString("kind"));
        assertEquals(2, new JSONObject(bridge.autoDiagnostics()).getInt("diagnosticVersion"));
        assertEquals(1, new JSONObject(bridge.speechDiagnostics()).getInt("schema"));
        assertEquals(LanguageCatalogSample.DATA.length, new JSONArray(bridge.languages()).length());
        assertTrue(new JSONObject(bridge.providerInfo()).has("installerSupported"));
        bridge.voiceSearch("de-DE");
        String pushed = "";
        // Polls at most 20 rounds of 100 ms each and stops early once the last evaluated script
        // mentions voiceSearch, so the wait is bounded at about two seconds.
        for (int i = 0; i < 20 && !pushed.contains("voiceSearch"); i++) { DeviceHost.run(100); pushed = shadowOf(web(activity)).getLastEvaluatedJavascript(); }
        // The update is pushed as JSON inside a quoted script string, so its quotes appear
        // escaped: each \\\" in the Java literal matches a backslash followed by a quote.
        assertTrue(pushed, pushed.contains("\\\"kind\\\":\\\"voiceSearch\\\"") && pushed.contains("espeak-de"));
        assertTrue(new JSONArray(bridge.voices()).length() > 10);
    }

    @Test public void deviceVoicesPrepareOfferOpenInstallerAndRecheck() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(web(activity));
        // With the flag false, preparing a language whose voices are present only reports that
        // installed voices are available.
        activity.bridge.voicePrepare("de-DE", false);
        DeviceHost.run(300);
        assertTrue(web.getLastEvaluatedJavascript().contains("Installed voices are available."));
        activity.bridge.voiceOffer("fr-FR");
        DeviceHost.run(100);
        assertTrue(web.getLastEvaluatedJavascript().contains("actionRequired"));
        // With the flag true, the activity starts the platform's INSTALL_TTS_DATA intent.
        activity.bridge.voicePrepare("it-IT", true);
        DeviceHost.run(100);
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(activity).getNextStartedActivity().getAction());
        activity.bridge.voiceRecheck();
        DeviceHost.run(100);
        // Either form of the recheck answer passes: one naming it-IT, or an update of kind voices.
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("it-IT") || web.getLastEvaluatedJavascript().contains("\\\"kind\\\":\\\"voices\\\""));
        activity.bridge.ttsSettings();
        DeviceHost.run(100);
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // An APK offered by the page is not downloaded; the page gets a downloadRefused update
        // instead.
        web.getDownloadListener().onDownloadStart("https://app.example/update.apk", "agent", "", "application/vnd.android.package-archive", 10);
        DeviceHost.run(100);
        assertTrue(web.getLastEvaluatedJavascript().contains("downloadRefused"));
    }

    @Test public void backGoesToThePageFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(web(activity));
        // Back is first offered to the page through WebBackNavigation.SCRIPT. The activity
        // finishes only when the script's callback answers false, and stays open on true.
        activity.onBackPressed();
        assertEquals(WebBackNavigation.SCRIPT, web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void sharedTextHandsOneLinkToThePageOnce() {
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Schau mal https://www.tiktok.com/@share_me/live?x=1 jetzt!");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share).setup();
        ShadowWebView web = shadowOf(web(controller.get()));
        DeviceHost.run(300);
        // The shared link is handed over once the page load callbacks have run and the page loads
        // again, and it keeps its query string.
        web.performSuccessfulPageLoadClientCallbacks();
        web(controller.get()).loadUrl(AppConfig.WEB_URL);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("@share_me") && web.getLastEvaluatedJavascript().contains("live?x=1"));
        DeviceHost.run(300);
        // After another update is emitted and the page reloads, the latest script carries the
        // marker and not the link, so the link is delivered once only.
        controller.get().emit("{\"kind\":\"marker\"}");
        web(controller.get()).loadUrl(AppConfig.WEB_URL);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("marker"));
        assertFalse(web.getLastEvaluatedJavascript().contains("share_me"));
        // A share with two different short links is rejected, and the user sees a German toast
        // saying that no unambiguous link was found.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://vm.tiktok.com/a1 and https://vm.tiktok.com/b2"));
        assertEquals("Kein eindeutiger TikTok-Link gefunden.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test public void startCleansRetiredVoiceFiles() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Seeds a retired voice folder in the files directory and a legacy data folder in the
        // no-backup directory. Starting the activity must remove the first folder and the parent
        // of the second.
        File retired = new File(app.getFilesDir(), "local-neural-supertonic3");
        retired.mkdirs();
        new File(retired, "vocoder.onnx").createNewFile();
        File legacy = new File(app.getNoBackupFilesDir(), "espeak-1.52.0/data");
        legacy.mkdirs();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(retired.exists());
        assertFalse(legacy.getParentFile().exists());
    }
}
