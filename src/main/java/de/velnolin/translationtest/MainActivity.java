/*
 * The phone page: a WebView showing AppConfig.WEB_URL from the app's assets through
 * PrivateWebAssets, with one JavaScript bridge ("VelnoLin") whose methods call the app's classes.
 * Every UPDATE broadcast and every payload of the bridge's helpers is pushed to the page's
 * window.velnolinUpdate. Text shared to the app hands its one TikTok link to the page once.
 */
package de.velnolin.translationtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewAssetLoader;

import com.google.mlkit.nl.translate.TranslateLanguage;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns the WebView and the helpers built in onCreate. onDestroy closes the login,
 * consent, installer and back-navigation helpers and destroys the WebView.
 */
public class MainActivity extends Activity {
    /**
     * Tracks whether a share has been offered and may go to the current page; it is told about
     * every page start.
     */
    private final ShareDeliveryState shareState = new ShareDeliveryState();
    private final WebBackNavigation back = new WebBackNavigation();
    private CarStore store;
    private WebView web;
    private WebViewAssetLoader loader;
    private GoogleAccountLogin login;
    private DownloadConsent consent;
    private VoiceInstaller installer;
    /**
     * Link waiting for the page. It is cleared as soon as it is packed into a payload.
     */
    private String shared;
    /**
     * Set in onPageFinished and cleared in onPageStarted; passed to shareState.take so delivery
     * can wait for a loaded page.
     */
    private boolean pageReady;
    final Bridge bridge = new Bridge();

    /**
     * Relays the payload extra of each UPDATE broadcast to the page; a broadcast without one is
     * dropped by emit's null check.
     */
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { emit(intent.getStringExtra("payload")); }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Removes voice data left in the no-backup and files directories before the store and
        // helpers are created.
        LegacyVoiceCleanup.remove(getNoBackupFilesDir());
        RetiredVoiceCleanup.remove(getFilesDir());
        store = new CarStore(this);
        login = new GoogleAccountLogin(this);
        consent = new DownloadConsent(this);
        // The installer reports through this callback; each value is turned into a string and
        // pushed to the page, the same way a broadcast is.
        installer = new VoiceInstaller(this, value -> emit(value.toString()));
        // A path the assets lack is not handled, so PrivateWebAssets answers it with a 404.
        loader = new WebViewAssetLoader.Builder().addPathHandler("/", path -> {
            try {
                // The MIME type is guessed from the file name, e.g. index.html gives text/html;
                // names it cannot map are served as text/plain.
                String type = URLConnection.guessContentTypeFromName(path);
                return new WebResourceResponse(type == null ? "text/plain" : type, null, getAssets().open(path));
            } catch (IOException missing) { return null; }
        }).build();
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(bridge, "VelnoLin");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request the page makes, subresources included, goes through
                // PrivateWebAssets with the asset loader.
                return PrivateWebAssets.response(request, loader);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Navigation within the app host stays inside the WebView.
                if (AppConfig.isAppHost(request.getUrl().getHost())) return false;
                // Pages off the app host open in the system browser.
                try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) { }
                // True is returned even when no activity could open the link, so the WebView
                // itself does not load it.
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new load clears readiness and resets the share and back-navigation state, so
                // delivery waits for this page to finish.
                pageReady = false;
                shareState.pageStarted();
                back.reset();
            }

            @Override public void onPageFinished(WebView view, String url) {
                pageReady = true;
                // Retries a share that arrived while the page was still loading.
                deliverShare();
            }
        });
        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            // A URL the policy accepts returns here with no further handling. Any other URL is
            // refused with a toast saying downloads from the page are blocked, plus a
            // downloadRefused payload carrying the URL.
            if (UpdateDownloadPolicy.allowed(url, url, null)) return;
            Toast.makeText(this, "Downloads aus der Seite sind gesperrt.", Toast.LENGTH_LONG).show();
            JSONObject refused = new JSONObject();
            CarStore.put(refused, "kind", "downloadRefused");
            CarStore.put(refused, "url", url);
            emit(refused.toString());
        });
        setContentView(web);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; it is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, updates, new IntentFilter("de.velnolin.translationtest.UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // A share that launched the activity is stored before the first load, and onPageFinished
        // calls deliverShare again for it.
        share(getIntent());
        web.loadUrl(AppConfig.WEB_URL);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Shares arriving while the activity is alive take the same path as the launching one.
        share(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Flag read by SpeechDiagnostics; onPause clears it before calling the superclass.
        SpeechDiagnostics.foreground = true;
        login.resume();
        // The login helper and the voice installer are refreshed each time the activity comes back
        // to the front.
        installer.recheck();
    }

    @Override protected void onPause() {
        SpeechDiagnostics.foreground = false;
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Unregistering first stops new broadcasts from reaching emit before the WebView is
        // destroyed.
        unregisterReceiver(updates);
        login.close();
        consent.close();
        installer.close();
        back.close();
        web.destroy();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // WebBackNavigation gets two options and decides between them: run its SCRIPT in the page
        // and feed the result to its callback, or fall back to the default back behaviour, which
        // can finish the activity.
        back.press(true, result -> web.evaluateJavascript(WebBackNavigation.SCRIPT, result::accept), super::onBackPressed);
    }

    private void share(Intent intent) {
        // Only ACTION_SEND intents carry shares; other launches and a null intent are ignored.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        // ShareInputPolicy pulls one link from the shared text. Null means none was usable: a
        // toast says no unambiguous link was found, and any earlier pending link stays in place.
        String link = ShareInputPolicy.extract(intent.getStringExtra(Intent.EXTRA_TEXT));
        if (link == null) { Toast.makeText(this, "Kein eindeutiger TikTok-Link gefunden.", Toast.LENGTH_LONG).show(); return; }
        shared = link;
        // A newer share replaces a pending one before delivery is attempted.
        shareState.offer();
        deliverShare();
    }

    private void deliverShare() {
        // The four flags say that a link is pending, that it is non-empty, that the WebView exists
        // and that the page has finished loading; shareState decides from them together with its
        // own state.
        if (!shareState.take(shared != null, shared != null && !shared.isEmpty(), web != null, pageReady)) return;
        JSONObject value = new JSONObject();
        CarStore.put(value, "kind", "share");
        CarStore.put(value, "url", shared);
        // Cleared before emitting, so a later onPageFinished passes false for the pending flag and
        // this path does not resend the same link.
        shared = null;
        emit(value.toString());
    }

    /** Hands a payload to the page on the main thread. */
    void emit(String payload) {
        if (payload == null || web == null) return;
        // JSONObject.quote turns the payload into a JavaScript string literal, so quotes or line
        // breaks inside it cannot break the script. The && guard makes the call do nothing before
        // the page defines velnolinUpdate. The page receives a string, not an object. Runs on the
        // main thread because bridge methods and the installer callback call emit from other
        // threads.
        runOnUiThread(() -> web.evaluateJavascript("window.velnolinUpdate && window.velnolinUpdate(" + JSONObject.quote(payload) + ")", null));
    }

    private void forward(String action, Intent extras) {
        // Commands are dropped while the service is not running, so these page actions never start
        // it; connect, replay and preview start it with startForegroundService instead.
        if (!LiveService.running) return;
        Intent intent = LiveService.commandIntent(this, action);
        // Extras are copied from the carrier intent, e.g. the settings JSON.
        if (extras != null) intent.putExtras(extras);
        startService(intent);
    }

    private static String result(boolean ok, String message) {
        JSONObject value = new JSONObject();
        CarStore.put(value, "ok", ok);
        // Gives the page a uniform reply: result(false, null) yields ok false with an empty
        // message rather than no message.
        CarStore.put(value, "message", message == null ? "" : message);
        return value.toString();
    }

    private Set<String> installedModels() {
        Set<String> installed = new HashSet<>();
        JSONArray languages = TranslationModels.get(this).info().optJSONArray("languages");
        for (int i = 0; languages != null && i < languages.length(); i++)
            if (languages.optJSONObject(i).optBoolean("installed")) installed.add(languages.optJSONObject(i).optString("code"));
        return installed;
    }

    private boolean modelsReady() {
        // The target comes from TranslationPreferences, given the stored setting language, or
        // en-US when it is absent.
        String target = new TranslationPreferences(this).target(store.settings().optString("language", "en-US"));
        // ShopModelPolicy gets the target, the installed codes and every language code ML Kit
        // translation knows.
        return ShopModelPolicy.ready(target, installedModels(), new HashSet<>(TranslateLanguage.getAllLanguages()));
    }

    /** The page's jobs. JavaScript calls these on its own thread; UI work goes to the main thread. */
    final class Bridge {
        // streams and settings
        @JavascriptInterface public String streams() { return new JSONArray(store.streams()).toString(); }
        @JavascriptInterface public String saveStream(String name) {
            // Trims the name and strips one leading @ before storing, e.g. " @name " becomes
            // "name". A rejection from the store comes back as ok false with its message; other
            // exceptions are not caught here.
            try { store.add(name.trim().replaceFirst("^@", ""), false); return result(true, "Gespeichert"); }
            catch (IllegalArgumentException refused) { return result(false, refused.getMessage()); }
        }
        @JavascriptInterface public void toggleFavorite(String name) { store.toggleFavorite(name); }
        @JavascriptInterface public void removeStream(String name) { store.remove(name); }
        @JavascriptInterface public void connect(String name) {
            // Starts the service in the foreground with the stream identity and a snapshot of the
            // current settings JSON; later changes reach it through forward.
            runOnUiThread(() -> startForegroundService(LiveService.commandIntent(MainActivity.this, "start")
                    .putExtra("identity", name).putExtra("settings", store.settings().toString())));
        }
        @JavascriptInterface public void command(String action) {
            // Only these five actions pass; anything else is ignored without a reply, and even
            // these are dropped when the service is not running.
            if (java.util.Arrays.asList("hold", "resume", "skip", "stop", "repeat").contains(action)) runOnUiThread(() -> forward(action, null));
        }
        @JavascriptInterface public String settings() { return store.settings().toString(); }
        @JavascriptInterface public String saveSettings(String json) {
            try {
                // Parsing comes first, so malformed JSON stores nothing and is reported with the
                // parser's message.
                JSONObject value = new JSONObject(json);
                store.settings(value);
                // The running service receives the same settings object that was just stored.
                runOnUiThread(() -> forward("settings", new Intent().putExtra("settings", value.toString())));
                return result(true, "Gespeichert");
            } catch (Exception error) { return result(false, error.getMessage()); }
        }
        @JavascriptInterface public String importData(String json) {
            try {
                store.importData(json);
                // After an import the running service receives the store's settings as they now
                // stand, not the imported text.
                runOnUiThread(() -> forward("settings", new Intent().putExtra("settings", store.settings().toString())));
                return result(true, "Importiert");
            } catch (Exception error) { return result(false, error.getMessage()); }
        }
        @JavascriptInterface public boolean migrate(String exported) { return store.migratePhoneData(exported); }
        @JavascriptInterface public String languages() {
            JSONArray tags = new JSONArray();
            // Only the first column of each catalog row is exposed.
            for (String[] row : LanguageCatalog.DATA) tags.put(row[0]);
            return tags.toString();
        }
        @JavascriptInterface public String carData() { return SharedAppData.snapshot(MainActivity.this).toString(); }

        // history and preview
        @JavascriptInterface public String history() { return new JSONArray(store.history()).toString(); }
        @JavascriptInterface public void replay(String id) {
            runOnUiThread(() -> startForegroundService(LiveService.commandIntent(MainActivity.this, "replayHistory").putExtra("historyId", id)));
        }
        @JavascriptInterface public void clearHistory() { store.clearHistory(); }
        @JavascriptInterface public void preview(String language, String voice, String effects) {
            runOnUiThread(() -> startForegroundService(LiveService.commandIntent(MainActivity.this, "preview")
                    .putExtra("language", language).putExtra("voice", voice).putExtra("previewEffects", effects)));
        }

        // filters and diagnostics
        @JavascriptInterface public String spam(boolean enabled) { SpamPreferences prefs = new SpamPreferences(MainActivity.this); prefs.enabled(enabled); return prefs.info().toString(); }
        @JavascriptInterface public String spamInfo() { return new SpamPreferences(MainActivity.this).info().toString(); }
        @JavascriptInterface public String languageMode(String mode) { VoiceLanguagePreferences.set(MainActivity.this, mode); return VoiceLanguagePreferences.mode(MainActivity.this); }
        @JavascriptInterface public String autoDiagnostics() { return AutoDiagnostics.snapshot(MainActivity.this); }
        @JavascriptInterface public String speechDiagnostics() { return SpeechDiagnostics.snapshot(MainActivity.this); }

        // device voices
        @JavascriptInterface public String voices() {
            // Without an inventory from the installer the device list starts empty. LocalVoices
            // merges into it first, and PiperVoices merges into that result.
            String device = VoiceInstaller.deviceInventory == null ? "[]" : VoiceInstaller.deviceInventory;
            return PiperVoices.get(MainActivity.this).mergedVoices(LocalVoices.get(MainActivity.this).mergedVoices(device));
        }
        @JavascriptInterface public String providerInfo() { return DeviceVoiceInfo.snapshot(MainActivity.this, LiveService.enginePackage).toString(); }
        /**
         * Installer calls are posted to the main thread, as the Bridge comment requires for UI
         * work.
         */
        @JavascriptInterface public void voicePrepare(String language, boolean openInstaller) { runOnUiThread(() -> installer.prepare(language, openInstaller)); }
        @JavascriptInterface public void voiceSearch(String language) { runOnUiThread(() -> installer.search(language)); }
        @JavascriptInterface public void voiceOffer(String language) { runOnUiThread(() -> installer.offerInstaller(language)); }
        @JavascriptInterface public void voiceCancel(String language) { runOnUiThread(() -> installer.cancel(language)); }
        @JavascriptInterface public void voiceRecheck() { runOnUiThread(installer::recheck); }
        @JavascriptInterface public void voiceRefresh() { runOnUiThread(installer::refresh); }
        @JavascriptInterface public void ttsSettings() {
            runOnUiThread(() -> {
                // When no activity handles the text-to-speech settings action, a toast points the
                // user to the matching Android settings instead.
                try { startActivity(new Intent("com.android.settings.TTS_SETTINGS")); }
                catch (Exception ignored) { Toast.makeText(MainActivity.this, "Bitte Android-Einstellungen → Sprachen → Sprachausgabe öffnen.", Toast.LENGTH_LONG).show(); }
            });
        }

        // translation
        @JavascriptInterface public String translationInfo() { return TranslationModels.get(MainActivity.this).info().toString(); }
        @JavascriptInterface public boolean translationConfigure(boolean enabled, boolean skip, String target, String source) {
            return new TranslationPreferences(MainActivity.this).configureSource(enabled, skip, target, source);
        }
        @JavascriptInterface public void translationSet(boolean enabled, boolean skip) { new TranslationPreferences(MainActivity.this).set(enabled, skip); }
        @JavascriptInterface public void translationRefresh() { TranslationModels.get(MainActivity.this).refresh(); }
        @JavascriptInterface public void translationDownload(String codes) {
            List<String> list = new ArrayList<>();
            // Splits on commas and whitespace and drops empty pieces, e.g. " de, fr" yields [de,
            // fr].
            for (String code : codes.split("[,\\s]+")) if (!code.isEmpty()) list.add(code);
            // Consent shows an estimate of 30,000,000 bytes per model, e.g. 60,000,000 for two,
            // and is handed the enqueue of the list as its action.
            runOnUiThread(() -> consent.show("Übersetzungsmodelle laden", "Modelle: " + String.join(", ", list),
                    DownloadConsent.size(30_000_000L * list.size()), () -> TranslationModels.get(MainActivity.this).enqueue(list)));
        }
        @JavascriptInterface public void translationDelete(String code) { TranslationModels.get(MainActivity.this).delete(code); }

        // optional local voices
        @JavascriptInterface public String experimentalWarning() { return ExperimentalVoices.WARNING; }
        @JavascriptInterface public String localInfo() { return LocalVoices.get(MainActivity.this).info().toString(); }
        /**
         * Emits the new info right after accepting, so the page sees the change without asking
         * again.
         */
        @JavascriptInterface public void localAccept() { LocalVoices.get(MainActivity.this).acceptTerms(); emit(localInfo()); }
        @JavascriptInterface public void localInstall(String preset) {
            // The size shown is the preset's package bytes from LocalVoices, and the install is
            // the action handed to consent.
            runOnUiThread(() -> consent.show("Lokale Stimme " + preset, ExperimentalVoices.WARNING,
                    DownloadConsent.size(LocalVoices.get(MainActivity.this).packageBytes(preset)), () -> LocalVoices.get(MainActivity.this).install(preset)));
        }
        @JavascriptInterface public void localCancel() { LocalVoices.get(MainActivity.this).cancelDownload(); }
        @JavascriptInterface public void localRemove(String preset) { LocalVoices.get(MainActivity.this).remove(preset); }
        @JavascriptInterface public String piperInfo() { return PiperVoices.get(MainActivity.this).info().toString(); }
        @JavascriptInterface public void piperAccept() { PiperVoices.get(MainActivity.this).acceptTerms(); emit(piperInfo()); }
        @JavascriptInterface public void piperInstall(String preset) {
            runOnUiThread(() -> consent.show("Piper-Stimme " + preset, ExperimentalVoices.WARNING,
                    DownloadConsent.size(PiperVoices.get(MainActivity.this).packageBytes(preset)), () -> PiperVoices.get(MainActivity.this).install(preset)));
        }
        @JavascriptInterface public void piperCancel() { PiperVoices.get(MainActivity.this).cancelDownload(); }
        @JavascriptInterface public void piperRemove(String preset) { PiperVoices.get(MainActivity.this).remove(preset); }

        // demo shop and server-test account
        @JavascriptInterface public String shopInfo() { return ShopState.info(MainActivity.this).toString(); }
        @JavascriptInterface public String shop(String action) {
            // A fresh DemoShop is made per call. The mode decides whether purchase, activate,
            // deactivate and cancel go to the account client or to the demo shop, while nextMonth
            // and reset always act on the demo shop.
            DemoShop shop = new DemoShop(MainActivity.this);
            boolean server = AccountConfig.serverMode(MainActivity.this);
            switch (action) {
                // In server mode checkout is requested with a callback that ignores the returned
                // URL, unlike billing below, which opens it.
                case "purchase": if (server) AccountClient.get(MainActivity.this).billing("checkout", url -> { }); else shop.purchase(); break;
                case "activate": {
                    boolean ready = modelsReady();
                    // In server mode the server is asked only when models are ready, since &&
                    // short-circuits; the demo shop instead receives the readiness flag itself.
                    boolean done = server ? ready && AccountClient.get(MainActivity.this).activate(true) : shop.activate(ready);
                    // Explains a failed activation: empty on success, no confirmed right when the
                    // models were ready, otherwise missing translation models.
                    String why = done ? "" : ready ? "Nicht aktiviert: kein bestätigtes Recht." : "Nicht aktiviert: Übersetzungsmodelle fehlen.";
                    if (server) AccountClient.get(MainActivity.this).note(why);
                    else shop.note(why);
                    break;
                }
                case "deactivate": if (server) AccountClient.get(MainActivity.this).activate(false); else shop.deactivate(); break;
                // Server-mode cancel goes through this bridge's billing, so the returned URL opens
                // in the browser.
                case "cancel": if (server) billing("cancel"); else shop.cancelRenewal(); break;
                case "nextMonth": shop.simulateNextMonth(); break;
                case "reset": shop.reset(); break;
                // Unknown actions change nothing but still return the current shop info.
                default: break;
            }
            return shopInfo();
        }
        @JavascriptInterface public String accountInfo() { return AccountClient.get(MainActivity.this).info().toString(); }
        @JavascriptInterface public void accountMode(boolean server) { AccountClient.get(MainActivity.this).mode(server); }
        /**
         * Login, cancel and logout run on the main thread, while accountMode and accountRefresh
         * run directly on the bridge's thread.
         */
        @JavascriptInterface public void accountLogin() { runOnUiThread(login::login); }
        @JavascriptInterface public void accountCancel() { runOnUiThread(login::cancel); }
        @JavascriptInterface public void accountLogout() { runOnUiThread(login::logout); }
        @JavascriptInterface public void accountRefresh() { AccountClient.get(MainActivity.this).refresh(false); }
        @JavascriptInterface public void billing(String action) {
            // Any URL the account client hands back is opened with ACTION_VIEW.
            AccountClient.get(MainActivity.this).billing(action, url -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        }
    }
}
