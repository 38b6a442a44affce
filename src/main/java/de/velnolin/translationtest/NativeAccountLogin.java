/*
 * Runs a browser-based native sign-in. start asks the server to open a transaction bound to a
 * random verifier and opens the returned address. It then polls every two seconds until the
 * session is complete, the attempt fails, or its deadline passes. Network calls run in order on
 * one background executor, and each result is posted back to the main handler. A result counts
 * only while owns still holds for the attempt that carries the account's generation number.
 */
package de.velnolin.translationtest;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeAccountLogin {
    /**
     * Elapsed time is used for local deadlines; wall time is used only for comparison with the
     * server's expiry stamps.
     */
    interface Clock {
        long elapsed();

        long wall();
    }

    private static final Clock SYSTEM = new Clock() {
        @Override
        public long elapsed() {
            return SystemClock.elapsedRealtime();
        }

        @Override
        public long wall() {
            return System.currentTimeMillis();
        }
    };

    private final AccountClient account;
    private final AccountApi.Transport api;
    private final ExecutorService io;
    private final Handler main;
    private final Clock clock;
    /**
     * One shared instance, so removeCallbacks can drop whichever poll is queued.
     */
    private final Runnable poll = () -> pollNow();
    private volatile Pending pending;
    private volatile boolean closed;

    private static final class Pending {
        final int generation;
        final String verifier;
        /**
         * Empty until the begin response arrives on the executor thread; volatile because it is
         * then read from the main thread and from later executor tasks.
         */
        volatile String id = "";
        long deadline;
        /**
         * True while a begin or redeem request is outstanding, so pollNow never overlaps two
         * requests for one attempt.
         */
        boolean inFlight;

        Pending(int generation, String verifier, long deadline) {
            this.generation = generation;
            this.verifier = verifier;
            this.deadline = deadline;
        }
    }

    NativeAccountLogin(AccountClient account) {
        // A single daemon thread keeps requests in submission order, so a cancel queued by cancel
        // runs before the next attempt's begin.
        this(account, Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "Shared account browser login");
                    thread.setDaemon(true);
                    return thread;
                }),
                new Handler(Looper.getMainLooper()), SYSTEM);
    }

    NativeAccountLogin(AccountClient account, ExecutorService io, Handler main, Clock clock) {
        this.account = account;
        this.api = account.transport();
        this.io = io;
        this.main = main;
        this.clock = clock;
    }

    private boolean owns(Pending target) {
        return !closed && pending == target && account.currentLogin(target.generation);
    }

    void start(Consumer<String> open) {
        cancel();
        if (closed) return;
        Pending target = new Pending(account.beginNativeLogin(),
                NativeAuthProtocol.verifier(), clock.elapsed() + 5 * 60_000L);
        pending = target;
        // Marked in flight before the executor runs, so a resume that polls early returns before
        // any redeem is sent without a transaction id.
        target.inFlight = true;
        io.execute(() -> {
            try {
                NativeAuthProtocol.status(api.call("GET", "/v1/status", null, null));
                JSONObject request = new JSONObject()
                        .put("protocol", NativeAuthProtocol.PROTOCOL)
                        .put("appId", NativeAuthProtocol.APP_ID)
                        .put("codeChallenge", NativeAuthProtocol.challenge(target.verifier))
                        .put("codeChallengeMethod", "S256");
                JSONObject response = api.call("POST", "/v1/auth/native/begin", request, null);
                String authorizationUrl = NativeAuthProtocol.begin(response, clock.wall());
                target.id = response.getString("transactionId");
                // Caps the server's lifetime at five minutes and moves it to the elapsed clock:
                // expiresAt four minutes past wall now, with elapsed now 1,000,000, gives expires
                // 240,000 and a deadline of 1,240,000.
                long expires = Math.min(5 * 60_000L,
                        AccountGrant.time(response.opt("expiresAt")) - clock.wall());
                long expiresElapsed = clock.elapsed() + expires;
                main.post(() -> {
                    target.inFlight = false;
                    // A superseded or closed attempt still has an open server transaction, which
                    // is cancelled here.
                    if (!owns(target)) {
                        cancelProof(target);
                        return;
                    }
                    target.deadline = expiresElapsed;
                    // Covers time lost between the request and this callback.
                    if (clock.elapsed() >= expiresElapsed) {
                        fail(target, "native-login-expired");
                        return;
                    }
                    try {
                        open.accept(authorizationUrl);
                    } catch (RuntimeException failure) {
                        fail(target, "system-browser-unavailable");
                        return;
                    }
                    account.nativePending(target.generation);
                    main.postDelayed(poll, 2_000);
                });
            } catch (Exception failure) {
                // A failure that carries an API code reports that code; any other exception, such
                // as a JSON or URI error, reports native-login-unavailable.
                main.post(() -> fail(target, failure instanceof AccountApi.Failure
                        ? ((AccountApi.Failure) failure).code
                        : "native-login-unavailable"));
            }
        });
    }

    /**
     * With an attempt pending, this polls at once instead of waiting for the timer; otherwise the
     * account resumes.
     */
    void resume() {
        Pending target = pending;
        if (target != null) pollNow();
        else account.resumeAccount();
    }

    private void pollNow() {
        Pending target = pending;
        if (target == null || !owns(target) || target.inFlight) return;
        // Drops any queued poll, so a timer and a direct call cannot both schedule the next round.
        main.removeCallbacks(poll);
        if (clock.elapsed() >= target.deadline) {
            fail(target, "native-login-expired");
            return;
        }
        target.inFlight = true;
        io.execute(() -> {
            try {
                JSONObject request = NativeAuthProtocol.proof(target.id, target.verifier);
                JSONObject response = api.call("POST", "/v1/auth/native/redeem", request, null);
                NativeAuthProtocol.envelope(response);
                boolean complete = "complete".equals(response.optString("status"));
                if (!complete && !"pending".equals(response.optString("status")))
                    throw new AccountApi.Failure("invalid-native-response");
                if (complete) NativeAuthProtocol.session(response, clock.wall());
                main.post(() -> {
                    target.inFlight = false;
                    if (!owns(target)) {
                        // A session issued for an attempt that is no longer owned is revoked
                        // rather than left open.
                        if (complete) account.revokeSession(response.optString("token"));
                        return;
                    }
                    if (!complete) {
                        main.postDelayed(poll, 2_000);
                        return;
                    }
                    pending = null;
                    main.removeCallbacks(poll);
                    account.acceptNativeSession(response, target.generation);
                });
            } catch (Exception failure) {
                main.post(() -> fail(target, failure instanceof AccountApi.Failure
                        ? ((AccountApi.Failure) failure).code
                        : "native-login-unavailable"));
            }
        });
    }

    /**
     * Ignored for attempts that are no longer owned, so a late failure from an old attempt never
     * clears a newer one.
     */
    private void fail(Pending target, String code) {
        if (!owns(target)) return;
        pending = null;
        main.removeCallbacks(poll);
        account.nativeFailure(target.generation, code);
        cancelProof(target);
    }

    private void cancelProof(Pending target) {
        if (target.id.isEmpty()) return;
        try {
            // Sent on the executor as a best-effort request; once close has shut the executor
            // down, the submission is rejected and skipped.
            io.execute(() -> {
                try {
                    JSONObject request = NativeAuthProtocol.proof(target.id, target.verifier);
                    api.call("POST", "/v1/auth/native/cancel", request, null);
                } catch (Exception ignored) {
                    // Best-effort cancellation; failures are ignored.
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor no longer accepts work.
        }
    }

    void cancel() {
        Pending target = pending;
        pending = null;
        main.removeCallbacks(poll);
        if (target != null) {
            account.loginCancelled(target.generation);
            cancelProof(target);
        }
    }

    void close() {
        cancel();
        // Setting closed after cancel makes owns false for callbacks still in flight, and shutdown
        // still runs tasks already queued, including the cancel request just submitted.
        closed = true;
        io.shutdown();
    }
}
