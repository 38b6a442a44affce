/*
 * Keeps the signed-in session and the server-confirmed translation right, and runs every network
 * call for them. One process-wide instance guards token, user, grant and status text with its own
 * lock. Requests run one at a time on a daemon executor. Each task captures the generation counter
 * and writes results back only if it is unchanged, so a mode change, logout or newer login makes
 * older replies get dropped. State changes end in publish, which broadcasts info() as JSON to the
 * app's own package. Native login goes beginNativeLogin, nativePending, then acceptNativeSession
 * or a cancel/failure call, each tagged with the returned attempt number; once signed in, a
 * 30-second poll keeps refreshing rights while server mode is on.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONObject;

final class AccountClient {
    /**
     * Created lazily by get under the class lock.
     */
    private static AccountClient instance;
    private final Context context;
    private final AccountApi.Transport api;
    private final AccountVault vault;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so requests run in the order they are submitted. Daemon threads do not keep
     * the process alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VelnoLin account TEST");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * An empty token means signed out; signedIn also requires sessionUntil to be in the future.
     */
    private String token = "";
    private String userId = "";
    private String email = "";
    private String state = "signed-out";
    private String message = "Noch kein Server-Testkonto angemeldet.";
    private AccountGrant grant = AccountGrant.denied(0, "signed-out");
    /**
     * Incremented by mode, beginNativeLogin, logout and close. Async work captured under an older
     * value is discarded on return.
     */
    private int generation;
    /**
     * Makes a second refresh return at once while one is in flight. The task's finally resets it
     * for the same generation; code that bumps generation resets it directly.
     */
    private boolean refreshing;
    private boolean nativeLoginPending;
    /**
     * Wall-clock milliseconds, compared with System.currentTimeMillis in signedIn.
     */
    private long sessionUntil;
    private long grantUntil;
    private JSONObject configured = new JSONObject();
    /**
     * Reposts itself every 30 s. It stops by not reposting once server mode is off or the session
     * has expired. Callers that restart it remove any pending run first.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!AccountConfig.serverMode(context) || !signedIn()) {
                return;
            }
            refresh(false);
            main.postDelayed(this, 30_000);
        }
    };

    /**
     * Uses the application context, so the singleton holds no Activity.
     */
    static synchronized AccountClient get(Context context) {
        if (instance == null) {
            instance = new AccountClient(context.getApplicationContext(),
                    new AccountApi.Http(), new AccountVault.Protected(
                            context.getApplicationContext()));
        }
        return instance;
    }

    /**
     * A null stored value leaves the signed-out defaults. A stored session that restore rejects is
     * wiped. Any exception from the vault or JSON parsing also wipes it, but sets a different
     * state.
     */
    AccountClient(Context context, AccountApi.Transport api, AccountVault vault) {
        this.context = context;
        this.api = api;
        this.vault = vault;
        try {
            String encoded = vault.load();
            if (encoded != null && !restore(new JSONObject(encoded))) {
                vault.clear();
                state = "session-needs-new-sign-in";
                message = "Erneute Anmeldung am gemeinsamen Konto nötig. Bestehende Käufe bleiben serverseitig erhalten.";
            }
        } catch (Exception ignored) {
            vault.clear();
            state = "secure-storage-unavailable";
            message = "Geschützter Sitzungsspeicher nicht verfügbar. Erneute Anmeldung nötig.";
        }
    }

    private synchronized boolean restore(JSONObject session) {
        // The saved record must match the current origin, protocol, test environment and app id
        // exactly; otherwise an old or foreign session is refused.
        if (!AccountConfig.BASE.equals(session.optString("origin"))
                || !AccountConfig.PROTOCOL.equals(session.optString("protocol"))
                || !"stripe-test".equals(session.optString("environment"))
                || !AccountConfig.APP.equals(session.optString("appId"))) {
            return false;
        }
        String authToken = session.optString("token");
        JSONObject user = session.optJSONObject("user");
        long until = AccountGrant.time(session.opt("expiresAt"));
        // The token must be 24 to 8192 characters, the user id non-empty and the expiry in the
        // future. For example, a 20-character token returns false and leaves the fields untouched.
        if (authToken.length() < 24 || authToken.length() > 8192 || user == null
                || user.optString("id").isEmpty()
                || until <= System.currentTimeMillis()) {
            return false;
        }
        token = authToken;
        userId = user.optString("id");
        email = user.optString("email");
        sessionUntil = until;
        // Only the session is restored; grant stays denied until a server refresh succeeds.
        state = "session-restored-needs-server";
        message = "Sitzung geladen; Rechte müssen online geprüft werden.";
        return true;
    }

    synchronized boolean signedIn() {
        return !token.isEmpty() && sessionUntil > System.currentTimeMillis();
    }

    synchronized boolean owns() {
        // The grant is checked on SystemClock.elapsedRealtime, the same clock passed to
        // AccountGrant.parse and denied.
        return signedIn() && grant.permits(SystemClock.elapsedRealtime());
    }

    synchronized boolean active() {
        // Requires a confirmed right and the stored flag. A right without the flag is not active.
        return owns() && context.getSharedPreferences("account-test-mode-v1",
                Context.MODE_PRIVATE).getBoolean("active", false);
    }

    /**
     * Writes the "active" flag that active() reads; switching it on needs a confirmed right.
     */
    boolean activate(boolean on) {
        synchronized (this) {
            // Only turning on needs owns(); turning off always succeeds. publish runs after the
            // lock is released.
            if (on && !owns()) return false;
            context.getSharedPreferences("account-test-mode-v1", Context.MODE_PRIVATE)
                    .edit().putBoolean("active", on).apply();
        }
        publish();
        return true;
    }

    synchronized int generation() {
        return generation;
    }

    /**
     * Snapshot for the broadcast, built under one lock so signedIn, owns and active agree with
     * each other.
     */
    synchronized JSONObject info() {
        JSONObject result = new JSONObject();
        CarStore.put(result, "kind", "account");
        CarStore.put(result, "mode", AccountConfig.serverMode(context)
                ? "server-test" : "demo");
        CarStore.put(result, "environment", "stripe-test");
        CarStore.put(result, "appId", AccountConfig.APP);
        CarStore.put(result, "baseUrl", AccountConfig.BASE);
        CarStore.put(result, "signedIn", signedIn());
        CarStore.put(result, "state", state);
        CarStore.put(result, "message", message);
        CarStore.put(result, "email", email);
        CarStore.put(result, "userId", userId);
        CarStore.put(result, "nativeProtocol", AccountConfig.PROTOCOL);
        CarStore.put(result, "loginPending", nativeLoginPending);
        CarStore.put(result, "entitled", owns());
        CarStore.put(result, "active", active());
        CarStore.put(result, "validUntil", grantUntil);
        CarStore.put(result, "onlineFreshnessMs", AccountGrant.FRESH_MS);
        CarStore.put(result, "configured", configured);
        return result;
    }

    void mode(boolean server) {
        synchronized (this) {
            // Bumping generation makes in-flight replies be dropped. Resetting refreshing lets the
            // refresh below start even though the abandoned one never clears it.
            generation++;
            grant = AccountGrant.denied(SystemClock.elapsedRealtime(), "mode-changed");
            refreshing = false;
            state = server ? "needs-server" : "demo";
            message = server
                    ? "Server-Testmodus: nur online bestätigte Rechte zählen."
                    : "Lokale Demo ausgewählt; kein Zahlungsnachweis.";
        }
        // Persisted outside the lock; the poll is restarted only when switching into server mode.
        AccountConfig.serverMode(context, server);
        main.removeCallbacks(poll);
        if (server) {
            refresh(false);
            main.postDelayed(poll, 30_000);
        }
        publish();
    }

    AccountApi.Transport transport() {
        return api;
    }

    /**
     * Forces server mode and starts a new attempt. clearLocal also wipes the vault and the active
     * flag. The old token is revoked after the lock is released. Callers pass the returned number
     * back to the other login methods.
     */
    int beginNativeLogin() {
        AccountConfig.serverMode(context, true);
        int attempt;
        String oldToken;
        synchronized (this) {
            attempt = ++generation;
            oldToken = token;
            clearLocal();
            nativeLoginPending = true;
            state = "login-starting";
            message = "Gemeinsame Google-Anmeldung im Systembrowser wird vorbereitet.";
        }
        main.removeCallbacks(poll);
        publish();
        revokeSession(oldToken);
        return attempt;
    }

    boolean currentLogin(int attempt) {
        return current(attempt);
    }

    void nativePending(int attempt) {
        if (!current(attempt)) return;
        synchronized (this) {
            state = "login-pending";
            message = "Google-Anmeldung im Systembrowser abschließen und zur App zurückkehren. Noch keine Kaufrechte bestätigt.";
        }
        publish();
    }

    void nativeFailure(int attempt, String code) {
        synchronized (this) {
            // Clears the pending flag only for the current attempt; failure then ignores stale
            // attempts too.
            if (attempt == generation) nativeLoginPending = false;
        }
        failure(attempt, new AccountApi.Failure(code));
    }

    /**
     * Fire-and-forget server logout. Errors are swallowed, as is rejection after close() has shut
     * the executor down.
     */
    void revokeSession(String bearer) {
        if (bearer == null || bearer.isEmpty()) return;
        try {
            io.execute(() -> {
                try {
                    api.call("POST", "/v1/auth/logout", new JSONObject(), bearer);
                } catch (Exception ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    void acceptNativeSession(JSONObject session, int attempt) {
        try {
            // Any exception thrown while validating or reading the session lands in the catch
            // below, which revokes the offered token.
            NativeAuthProtocol.session(session, System.currentTimeMillis());
            // Built in the same shape restore checks, so a new login and a later cold start pass
            // the same validation.
            JSONObject saved = new JSONObject()
                    .put("protocol", AccountConfig.PROTOCOL)
                    .put("origin", AccountConfig.BASE)
                    .put("environment", "stripe-test")
                    .put("appId", AccountConfig.APP)
                    .put("token", session.getString("token"))
                    .put("expiresAt", session.get("expiresAt"))
                    .put("user", new JSONObject()
                            .put("id", session.getJSONObject("user").getString("id"))
                            .put("email", session.getJSONObject("user").optString("email")));
            synchronized (this) {
                // A newer attempt or a logout has started since this login began, so the new token
                // is revoked and nothing is stored.
                if (attempt != generation) {
                    revokeSession(session.optString("token"));
                    return;
                }
                vault.save(saved.toString());
                // The just-saved record goes through restore, which sets token, user and expiry.
                if (!restore(saved)) {
                    throw new AccountApi.Failure("invalid-native-session");
                }
                nativeLoginPending = false;
                state = "signed-in-needs-rights";
                message = "Gemeinsame Konto-ID bestätigt. Unterstützte vorhandene Rechte werden geprüft.";
            }
            publish();
            refresh(false);
            // Restarts the 30 s poll on the main handler, cancelling any pending run first.
            main.post(() -> {
                main.removeCallbacks(poll);
                main.postDelayed(poll, 30_000);
            });
        } catch (Exception error) {
            revokeSession(session.optString("token"));
            synchronized (this) {
                if (attempt == generation) nativeLoginPending = false;
            }
            failure(attempt, error);
        }
    }

    void resumeAccount() {
        // Refreshes immediately on return and restarts the 30 s timer from now.
        if (!AccountConfig.serverMode(context) || !signedIn()) {
            return;
        }
        refresh(false);
        main.removeCallbacks(poll);
        main.postDelayed(poll, 30_000);
    }

    void loginCancelled(int attempt) {
        if (!current(attempt)) return;
        synchronized (this) {
            nativeLoginPending = false;
            state = "login-cancelled";
            message = "Google-Anmeldung abgebrochen. Keine Serverrechte freigeschaltet.";
        }
        publish();
    }

    void loginFailed(int attempt) {
        if (!current(attempt)) return;
        synchronized (this) {
            nativeLoginPending = false;
            state = "google-credential-unavailable";
            message = "Google-Anmeldung nicht verfügbar. Credential Manager, "
                    + "Google-Konto sowie Paket/SHA/Audience müssen am Handy geprüft werden.";
        }
        publish();
    }

    void note(String value) {
        synchronized (this) {
            message = value;
        }
        publish();
    }

    /**
     * reconcile true sends POST /v1/billing/reconcile; otherwise it sends GET /v1/me/entitlements.
     * Generation, token and expected user id are captured under the lock before going off-thread.
     * The unauthenticated status call always comes first.
     */
    void refresh(boolean reconcile) {
        final int attempt;
        final String bearer;
        final String expected;
        synchronized (this) {
            if (refreshing) return;
            refreshing = true;
            attempt = generation;
            bearer = signedIn() ? token : "";
            expected = userId;
        }
        io.execute(() -> {
            try {
                JSONObject serviceStatus = api.call(
                        "GET", "/v1/status", null, null);
                NativeAuthProtocol.status(serviceStatus);
                synchronized (this) {
                    if (attempt != generation) return;
                    configured = new JSONObject();
                    JSONObject flags = serviceStatus.optJSONObject("configured");
                    // Only a real JSON true counts. For example, {"stripe":"true"} yields stripe
                    // false, and a missing configured object yields all four false.
                    for (String key : new String[] {
                            "googleWeb", "stripe", "webhooks", "billingPortal"
                    }) {
                        CarStore.put(configured, key,
                                flags != null && Boolean.TRUE.equals(flags.opt(key)));
                    }
                }
                if (bearer.isEmpty()) {
                    synchronized (this) {
                        // Leaves a pending native login's status text in place.
                        if (attempt != generation || nativeLoginPending) return;
                        state = "server-ready-sign-in";
                        message = "Gemeinsamer Kontodienst erreichbar. Mit Google anmelden.";
                    }
                    publish();
                    return;
                }
                String path = reconcile ? "/v1/billing/reconcile"
                        : "/v1/me/entitlements";
                JSONObject response = api.call(reconcile ? "POST" : "GET", path,
                        reconcile ? new JSONObject() : null, bearer);
                // The user id captured at the start is passed to parse, so the reply is checked
                // against the account that was signed in when the request began.
                AccountGrant result = AccountGrant.parse(response, expected,
                        SystemClock.elapsedRealtime());
                synchronized (this) {
                    if (attempt != generation) return;
                    grant = result;
                    grantUntil = result.validUntil;
                    state = result.status;
                    // There are three outcomes: a right restored, verified with no right, or any
                    // other status shown as not confirmed.
                    message = result.allowed
                            ? "Vorhandenes unterstütztes Translation-Recht serverseitig wiederhergestellt."
                            : "verified-no-right".equals(result.status)
                            ? "Konto geprüft, aber kein bezahltes Translation-TEST-Recht vorhanden."
                            : "Serverrechte nicht bestätigt: " + result.status
                            + ". Kein Demo-Fallback.";
                }
                publish();
            } catch (Exception error) {
                failure(attempt, error);
            } finally {
                synchronized (this) {
                    // A newer generation has already reset the flag and may have its own refresh
                    // running, so a stale task leaves it alone.
                    if (attempt == generation) {
                        refreshing = false;
                    }
                }
            }
        });
    }

    /**
     * Only cancel and portal reach the network; checkout shows a note and unknown actions return
     * silently. Both requests must come back with environment stripe-test. Cancel then refreshes
     * rights; portal hands a checked URL to open on the main thread.
     */
    void billing(String action, Consumer<String> open) {
        final int attempt;
        final String bearer;
        synchronized (this) {
            if (!signedIn()) {
                message = "Zuerst mit Google am Testdienst anmelden.";
                publish();
                return;
            }
            attempt = generation;
            bearer = token;
        }
        if (!Arrays.asList("checkout", "cancel", "portal").contains(action)) {
            return;
        }
        if (action.equals("checkout")) {
            note("Dieser private Kontotest stellt bestehende Rechte wieder her. Neue Kaufvorgänge sind hier nicht freigegeben.");
            return;
        }
        io.execute(() -> {
            try {
                JSONObject request = new JSONObject();
                // Cancel sends an offer id and a fresh random request id; portal sends an empty
                // body.
                if (!action.equals("portal")) {
                    request.put("offerId", "translation")
                            .put("requestId", UUID.randomUUID().toString());
                }
                JSONObject response = api.call("POST", "/v1/billing/" + action,
                        request, bearer);
                if (!"stripe-test".equals(response.optString("environment"))) {
                    throw new AccountApi.Failure("wrong-billing-environment");
                }
                if (!current(attempt)) return;
                if (action.equals("cancel")) {
                    synchronized (this) {
                        message = "TEST-Kündigung angefordert. Bezahlte Laufzeit wird neu geprüft.";
                    }
                    publish();
                    refresh(false);
                    return;
                }
                String url = response.optString("url");
                // With portal, stripeUrl must see the billing host.
                if (!AccountApi.stripeUrl(url, action.equals("portal"))
                        || action.equals("checkout")
                        && !response.optString("checkoutSessionId")
                        .startsWith("cs_test_")) {
                    throw new AccountApi.Failure("invalid-test-checkout");
                }
                main.post(() -> {
                    // Re-checked on the main thread, since a logout may have happened between the
                    // reply and this post.
                    if (current(attempt)) {
                        open.accept(url);
                        synchronized (this) {
                            message = "Stripe-TESTadresse vom Server erhalten. Nach Browser-Rückkehr Status prüfen; das schaltet noch nichts frei.";
                        }
                        publish();
                    }
                });
            } catch (Exception error) {
                failure(attempt, error);
            }
        });
    }

    /**
     * Same reset as beginNativeLogin, without starting a login; the old token is logged out in the
     * background.
     */
    void logout() {
        String oldToken;
        synchronized (this) {
            generation++;
            oldToken = token;
            clearLocal();
            state = "signed-out";
            message = "Abgemeldet. Serverrechte gesperrt; kein lokaler Demo-Fallback.";
        }
        main.removeCallbacks(poll);
        publish();
        if (!oldToken.isEmpty()) {
            io.execute(() -> {
                try {
                    api.call("POST", "/v1/auth/logout", new JSONObject(), oldToken);
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * Called with the lock already held by callers; Java monitors are reentrant. It also wipes the
     * vault and switches the active flag off.
     */
    private synchronized void clearLocal() {
        nativeLoginPending = false;
        token = "";
        userId = "";
        email = "";
        sessionUntil = 0;
        grantUntil = 0;
        grant = AccountGrant.denied(SystemClock.elapsedRealtime(), "signed-out");
        refreshing = false;
        vault.clear();
        context.getSharedPreferences("account-test-mode-v1", Context.MODE_PRIVATE)
                .edit().putBoolean("active", false).apply();
    }

    private synchronized boolean current(int attempt) {
        return attempt == generation;
    }

    /**
     * Ignores stale attempts. Non-Failure exceptions, such as IOException or JSONException, get a
     * generic code. A 401 (session-invalid) also wipes the whole local session.
     */
    private void failure(int attempt, Exception error) {
        if (!current(attempt)) return;
        synchronized (this) {
            grant = AccountGrant.denied(SystemClock.elapsedRealtime(), "unavailable");
            grantUntil = 0;
            String code = error instanceof AccountApi.Failure
                    ? ((AccountApi.Failure) error).code
                    : "connection-or-secure-storage-unavailable";
            if (code.equals("session-invalid")) {
                clearLocal();
            }
            state = code;
            message = "Server-Test nicht bestätigt: " + code
                    + ". Keine Freischaltung aus lokalen Demo-Daten.";
        }
        publish();
    }

    /**
     * info() runs when the posted task executes on the main thread, so the payload shows state at
     * that moment. setPackage limits delivery to this app.
     */
    void publish() {
        main.post(() -> context.sendBroadcast(new Intent(
                "de.velnolin.translationtest.UPDATE")
                .setPackage(context.getPackageName())
                .putExtra("payload", info().toString())));
    }

    void close() {
        synchronized (this) {
            generation++;
            grant = AccountGrant.denied(SystemClock.elapsedRealtime(), "closed");
            nativeLoginPending = false;
            refreshing = false;
        }
        // Drops the pending poll and any queued publish. shutdownNow interrupts the running
        // request, and later execute calls are rejected.
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
    }
}
