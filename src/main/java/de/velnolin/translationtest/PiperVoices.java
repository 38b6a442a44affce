/*
 * Manages optional on-device neural voice models: it reads a bundled JSON manifest describing each
 * preset's model and config files, downloads and hash-checks those files into a private directory,
 * runs a test synthesis, and then serves speech requests with them. Every heavy job (install,
 * speech, removal and engine release) runs on one single-thread executor, so these jobs run in
 * submission order and never overlap. Public methods on other threads only set flags, reset
 * counters and queue work. Progress reaches the app as broadcasts carrying an info() snapshot. Two
 * generation counters let cancel calls invalidate work in flight, which polls check() or compares
 * its turn before it reports success.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import de.velnolin.translationtest.localvoice.PiperEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. The engine and the integrity cache are touched only from tasks on the
 * worker thread, while the volatile fields carry busy state and progress across threads.
 */
final class PiperVoices {
    /**
     * Created lazily in get() under the class lock, using the application context so no caller's
     * context is retained.
     */
    private static PiperVoices instance;
    private final Context context;
    private final File root;
    private final JSONObject manifest;
    /**
     * Set while a release task is queued, so repeated release() calls add at most one pending
     * closeEngine job.
     */
    private final AtomicBoolean releasePending = new AtomicBoolean();
    /**
     * One daemon thread serializes install, speech and removal, so the engine needs no locking and
     * the thread does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "private-piper-cmu");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Install generation: each install takes a new value and cancelDownload bumps it, which makes
     * any older job's check() throw.
     */
    private final AtomicLong downloads = new AtomicLong();
    /**
     * Speech turn counter: speak() takes a new turn and cancelSpeech() bumps it, so a running
     * synthesis finds itself superseded and reports failure.
     */
    private final AtomicLong speech = new AtomicLong();
    /**
     * Created on first use by engine() and discarded by closeEngine(). Null here is what runSpeech
     * reports as a cold start.
     */
    private PiperEngine engine;
    /**
     * Busy flags read by other threads to refuse new work. They are set on the calling thread and
     * cleared on the worker.
     */
    private volatile boolean downloading, speaking;
    /**
     * The live HTTP connection, exposed so cancelDownload can disconnect it from another thread.
     * cancellingConnection holds the one already being disconnected, so repeated cancels do not
     * start another thread for it.
     */
    private volatile HttpURLConnection connection, cancellingConnection;
    private volatile Thread speechThread;

    /**
     * total is the preset's full package size, loaded counts bytes of parts already finished
     * (verified on disk or installed), and currentBytes counts the part in progress. info()
     * reports min(total, loaded + currentBytes).
     */
    private volatile long total, loaded, currentBytes;
    /**
     * These count only bytes actually fetched during this install, against the sum of the parts
     * that preflight found missing or mismatched. downloadTotalKnown turns true once that sum is
     * final.
     */
    private volatile long downloadedBytes, downloadTotalBytes;
    private volatile boolean downloadTotalKnown;
    private volatile String activePreset = "", phase = "idle";
    private volatile String message = "Optional Piper author models; English dictionary frontend.";

    /**
     * Caches file verification results for speech. It is cleared in closeEngine, so files are
     * hashed again after a failure or a release.
     */
    private final VerifiedModelFiles integrity = new VerifiedModelFiles();

    static synchronized PiperVoices get(Context context) {
        if (instance == null) instance = new PiperVoices(context.getApplicationContext());
        return instance;
    }

    /**
     * A missing or malformed manifest asset becomes an IllegalStateException, so get() fails
     * instead of returning a half-built instance.
     */
    private PiperVoices(Context context) {
        this.context = context;
        root = new File(context.getFilesDir(), "piper-cmu-v1");
        try {
            manifest = new JSONObject(LocalVoices.read(context.getAssets().open("piper-models.json")));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Linear search of the manifest's models array. An unknown id throws IllegalArgumentException,
     * while a malformed manifest throws JSONException.
     */
    private JSONObject model(String id) throws JSONException {
        JSONArray models = manifest.getJSONArray("models");
        for (int i = 0; i < models.length(); i++)
            if (models.getJSONObject(i).getString("id").equals(id)) return models.getJSONObject(i);
        throw new IllegalArgumentException("Unknown Piper model");
    }

    /**
     * The pattern rejects path separators, but names such as "." or ".." still pass it. The
     * canonical-parent check rejects those because they do not resolve to a direct child of root:
     * "." resolves to root itself and ".." to root's parent.
     */
    private File file(String name) throws IOException {
        if (!name.matches("[a-zA-Z0-9_.-]+")) throw new IOException("Invalid file");
        File result = new File(root, name);
        if (!result.getCanonicalFile().getParentFile().equals(root.getCanonicalFile()))
            throw new IOException("Invalid path");
        return result;
    }

    /**
     * Sums the manifest sizes of the two parts. For example, a 60,000,000-byte model plus a
     * 5,000-byte config gives a total of 60,005,000, which install uses as the progress total. Any
     * manifest problem is rethrown as IllegalArgumentException.
     */
    long packageBytes(String preset) {
        try {
            JSONObject model = model(preset);
            return model.getJSONObject("model").getLong("bytes")
                + model.getJSONObject("config").getLong("bytes");
        } catch (Exception e) { throw new IllegalArgumentException("Unknown Piper model", e); }
    }

    /**
     * Terms count as accepted only when the stored value equals this exact tag. A missing value or
     * any other tag reads as not accepted.
     */
    boolean accepted() {
        SharedPreferences preferences = context.getSharedPreferences("piper-cmu-rights", Context.MODE_PRIVATE);
        return preferences.getString("terms", "").equals("piper-bryce-cmudict-v1");
    }

    void acceptTerms() {
        context.getSharedPreferences("piper-cmu-rights", Context.MODE_PRIVATE)
            .edit().putString("terms", "piper-bryce-cmudict-v1").apply();
    }

    /**
     * A preset is ready only if the terms are accepted, the ready marker records the manifest's
     * current model hash, and both files have the manifest byte lengths. Only sizes are checked
     * here; full hashing happens in preflight and before speech. Any exception, such as a missing
     * marker, yields false.
     */
    boolean ready(String preset) {
        try {
            if (!accepted()) return false;
            JSONObject model = model(preset);
            JSONObject ready = new JSONObject(LocalVoices.read(new java.io.FileInputStream(file("ready-" + preset + ".json"))));
            if (!ready.optString("sha256").equals(model.getJSONObject("model").getString("sha256")))
                return false;
            for (String role : Arrays.asList("model", "config")) {
                JSONObject part = model.getJSONObject(role);
                if (file(part.getString("name")).length() != part.getLong("bytes")) return false;
            }
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Any leftover data counts as present: a final file, a .partial file or a ready marker.
     * Half-finished installs therefore still show data that can be removed.
     */
    private boolean present(String preset) {
        try {
            JSONObject model = model(preset);
            for (String role : Arrays.asList("model", "config")) {
                String name = model.getJSONObject(role).getString("name");
                if (file(name).exists() || file(name + ".partial").exists()) return true;
            }
            return file("ready-" + preset + ".json").exists();
        } catch (Exception ignored) { return false; }
    }

    /**
     * Builds the status payload from volatile fields without a lock, so its values can come from
     * slightly different moments.
     */
    JSONObject info() {
        JSONObject result = new JSONObject();
        JSONArray models = new JSONArray();
        for (String preset : Arrays.asList("lj-medium", "lj-high", "jenny-medium")) {
            JSONObject item = new JSONObject();
            CarStore.put(item, "id", preset);
            CarStore.put(item, "ready", ready(preset));
            CarStore.put(item, "dataPresent", present(preset));
            models.put(item);
        }
        CarStore.put(result, "kind", "piperVoice");
        CarStore.put(result, "styles", models);
        CarStore.put(result, "busy", downloading);
        CarStore.put(result, "phase", phase);
        CarStore.put(result, "message", message);
        // Clamped so an in-progress count can never exceed the package total.
        CarStore.put(result, "loaded", Math.min(total, loaded + currentBytes));
        CarStore.put(result, "total", total);
        CarStore.put(result, "downloadedBytes", downloadedBytes);
        CarStore.put(result, "downloadTotalBytes", downloadTotalBytes);
        CarStore.put(result, "downloadTotalKnown", downloadTotalKnown);
        CarStore.put(result, "activePreset", activePreset);
        CarStore.put(result, "billingConfigured", false);
        CarStore.put(result, "experimental", true);
        CarStore.put(result, "performanceWarning", "Experimental on Android: depending on your phone, local voices may take longer to prepare, speech may stutter and messages may back up. No minimum hardware or laptop-level performance is promised. Try them voluntarily; system voices remain available as the normal choice and fallback.");
        return result;
    }

    /**
     * Appends one voice entry per ready preset for each catalog row whose tag starts with "en-".
     * For example, two ready presets and three such rows add six entries. If any step throws, the
     * input string is returned unchanged.
     */
    String mergedVoices(String raw) {
        try {
            JSONArray input = new JSONArray(raw);
            for (String preset : Arrays.asList("lj-medium", "lj-high", "jenny-medium")) {
                if (!ready(preset)) continue;
                for (String[] row : LanguageCatalog.DATA) {
                    if (!row[0].startsWith("en-")) continue;
                    JSONObject voice = new JSONObject();
                    CarStore.put(voice, "name", model(preset).getString("displayName") + " · CMU experimental");
                    CarStore.put(voice, "voiceURI", PiperVoicePolicy.id(preset, row[0]));
                    CarStore.put(voice, "lang", row[0]);
                    CarStore.put(voice, "installed", true);
                    CarStore.put(voice, "localService", true);
                    CarStore.put(voice, "localModel", true);
                    CarStore.put(voice, "experimental", true);
                    input.put(voice);
                }
            }
            return input.toString();
        } catch (Exception ignored) { return raw; }
    }

    /**
     * The phase and message are stored before info() is called, so the broadcast payload already
     * contains them. setPackage limits delivery to this app's own package.
     */
    private void emit(String nextPhase, String nextMessage) {
        phase = nextPhase;
        message = nextMessage;
        context.sendBroadcast(new Intent("de.velnolin.translationtest.UPDATE")
            .setPackage(context.getPackageName()).putExtra("payload", info().toString()));
        // Reaching ready or removed changes which voices exist, so a second broadcast tells
        // listeners to refresh their voice lists.
        if (nextPhase.equals("ready") || nextPhase.equals("removed"))
            context.sendBroadcast(new Intent("de.velnolin.translationtest.UPDATE")
                .setPackage(context.getPackageName()).putExtra("payload", "{\"kind\":\"voices\"}"));
    }

    /**
     * Lazily builds the engine from the bundled dictionary asset. This method has no
     * synchronization and is called only from worker tasks.
     */
    private PiperEngine engine() throws IOException {
        if (engine == null) engine = new PiperEngine(context.getAssets().open("piper/cmudict.dict"));
        return engine;
    }

    private void closeEngine() {
        if (engine != null) engine.close();
        engine = null;
        integrity.clear();
    }

    /**
     * Refuses unknown presets, unaccepted terms, or any install or speech already in progress.
     * Counters are reset on the calling thread before the job is queued, so info() reflects the
     * new job at once.
     */
    void install(String preset) {
        if (!PiperVoicePolicy.MODELS.contains(preset) || !accepted() || downloading || speaking) {
            emit("error", "Read the notices and wait for active work first.");
            return;
        }
        downloading = true;
        activePreset = preset;
        loaded = 0;
        currentBytes = 0;
        downloadedBytes = 0;
        downloadTotalBytes = 0;
        downloadTotalKnown = false;
        total = packageBytes(preset);
        emit("preparing", "Preparing optional voice download …");
        // The generation is captured after the increment, so any later cancel or install makes
        // this job's checks fail.
        long generation = downloads.incrementAndGet();
        worker.execute(() -> {
            File testWav = null;
            try {
                root.mkdirs();
                JSONObject model = model(preset);
                List<JSONObject> parts = new ArrayList<>();
                for (String role : Arrays.asList("model", "config")) parts.add(model.getJSONObject(role));
                // Only parts that are missing or fail the size-and-hash check are downloaded
                // again.
                List<JSONObject> pending = preflight(parts, generation);
                // Requires room for the pending bytes plus a 32 MiB margin. For example,
                // 60,000,000 pending bytes need about 93.5 million usable bytes.
                if (root.getUsableSpace() < downloadTotalBytes + (32L * 1024L * 1024L))
                    throw new IOException("Not enough storage");
                for (JSONObject part : pending) {
                    check(generation);
                    download(part, generation);
                }
                check(generation);
                emit("testing", "Running a real synthesis on this device …");
                testWav = file("install-test.wav");
                // A null lease from tryEnter is treated as the inference gate being busy, and the
                // install fails rather than waiting.
                try (OptionalInferenceGate.Lease inference = OptionalInferenceGate.tryEnter()) {
                    if (inference == null) throw new IOException("Another local voice is busy; try installation again later");
                    engine().synthesize(file(model.getJSONObject("model").getString("name")),
                        file(model.getJSONObject("config").getString("name")),
                        "Hello everyone. This is a local voice test.", 1.0, testWav);
                }
                check(generation);
                // The marker is written last, atomically, and only after the test synthesis
                // succeeds, so ready() cannot see a marker for untested files. It records the
                // model hash, so a manifest with a new hash makes the preset not ready.
                atomic(file("ready-" + preset + ".json"),
                    new JSONObject().put("sha256", model.getJSONObject("model").getString("sha256")).toString());
                downloading = false;
                emit("ready", "Piper ready. Select explicitly for English; unknown words use system TTS.");
            } catch (Exception | OutOfMemoryError error) {
                closeEngine();
                downloading = false;
                emit(generation == downloads.get() ? "error" : "cancelled",
                    "Piper install did not finish. System voices remain available.");
            } finally {
                // The test output is removed whether or not the install succeeded.
                if (testWav != null) testWav.delete();
                downloading = false;
                connection = null;
            }
        });
    }

    /**
     * An existing file is kept only if both its length and its SHA-256 match. A missing file has
     * length 0, so hashing is skipped unless the size already matches. Kept bytes go to loaded,
     * and the rest add to downloadTotalBytes.
     */
    private List<JSONObject> preflight(List<JSONObject> parts, long generation) throws Exception {
        List<JSONObject> pending = new ArrayList<>();
        emit("verifying", "Checking existing files …");
        for (JSONObject part : parts) {
            check(generation);
            File file = file(part.getString("name"));
            long expected = part.getLong("bytes");
            if (file.length() == expected && digest(file).equals(part.getString("sha256"))) {
                loaded += expected;
            } else {
                pending.add(part);
                downloadTotalBytes += expected;
            }
        }
        check(generation);
        downloadTotalKnown = true;
        return pending;
    }

    /**
     * Turns a superseded generation or an interrupted worker thread into an
     * InterruptedIOException, which install's catch reports as cancelled or error.
     */
    private void check(long generation) throws IOException {
        if (generation != downloads.get() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }

    /**
     * Accepts only the one URL formed from the fixed prefix and the file name, before any
     * connection is opened. Bytes stream into a .partial file and are hashed as they are written;
     * the result replaces the target only after its exact length and hash match.
     */
    private void download(JSONObject source, long generation) throws Exception {
        File target = file(source.getString("name"));
        File partial = file(source.getString("name") + ".partial");
        long expected = source.getLong("bytes");
        String url = source.getString("url");
        if (!url.equals("https://voices.example/models/" + source.getString("name")))
            throw new IOException("Unexpected source");
        // Any stale partial file is discarded, so downloads always restart from zero and never
        // resume.
        partial.delete();
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            // Any status other than 200 fails this part.
            if (connection.getResponseCode() != 200) throw new IOException("Download failed");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0, lastUi = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536];
                int read;
                // Cancellation is polled once per buffer. A read that is blocked is meant to end
                // when cancelDownload disconnects the connection.
                while ((read = input.read(buffer)) != -1) {
                    check(generation);
                    received += read;
                    // Aborts as soon as the stream exceeds the manifest size instead of writing
                    // the extra bytes.
                    if (received > expected) throw new IOException("Size mismatch");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    currentBytes = received;
                    downloadedBytes += read;
                    long now = System.currentTimeMillis();
                    // Progress broadcasts are throttled to one per 250 ms. For example, with
                    // loaded at 5,000, received at 30,002,500 and total at 60,005,000, the message
                    // shows 50%.
                    if (now - lastUi > 250) {
                        emit("downloading", "Piper model · " + ((loaded + received) * 100 / total) + "%");
                        lastUi = now;
                    }
                }
            }
            check(generation);
            emit("verifying", "Checking downloaded file …");
            if (received != expected || !hex(digest.digest()).equals(source.getString("sha256")))
                throw new IOException("Checksum mismatch");
            emit("installing", "Installing verified file …");
            check(generation);
            // Both paths sit in the same directory, so the atomic rename swaps in the complete
            // file in one step.
            Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
            // currentBytes is reset before loaded grows, so the reported sum does not count this
            // part twice.
            currentBytes = 0;
            loaded += expected;
        } finally {
            currentBytes = 0;
            // After a successful move the partial file no longer exists. After a failure this
            // removes the incomplete data.
            partial.delete();
            if (connection != null) connection.disconnect();
            connection = null;
        }
    }

    /**
     * Bumping the generation makes the worker's next check() throw, even when no download is
     * running. The disconnect runs on a short-lived daemon thread, off the calling thread.
     */
    void cancelDownload() {
        downloads.incrementAndGet();
        if (downloading) emit("cancelling", "Stopping the optional download. System voices remain available.");
        HttpURLConnection active = connection;
        if (active != null && active != cancellingConnection) {
            cancellingConnection = active;
            Thread canceller = new Thread(() -> {
                try {
                    active.disconnect();
                } catch (RuntimeException ignored) {
                } finally {
                    // Clears the marker only if no newer connection has replaced it in the
                    // meantime.
                    if (cancellingConnection == active) cancellingConnection = null;
                }
            }, "Cancel optional voice download");
            canceller.setDaemon(true);
            canceller.start();
        }
    }

    /**
     * Bumping the turn makes a running synthesis report failure. Interrupting the worker thread
     * lets check-style code and interruptible I/O stop early.
     */
    void cancelSpeech() {
        speech.incrementAndGet();
        Thread thread = speechThread;
        if (thread != null) thread.interrupt();
    }

    /**
     * The release is queued on the worker, so it runs after any job already queued and never
     * during a synthesis.
     */
    void release() {
        if (!releasePending.compareAndSet(false, true)) return;
        worker.execute(() -> {
            try {
                closeEngine();
            } finally {
                releasePending.set(false);
            }
        });
    }

    /**
     * Runs on the worker thread. A busy gate or a superseded turn returns early with ok false, yet
     * the finally block still records diagnostics, deletes the output and calls back.
     */
    private void runSpeech(File output, String preset, String localeTag, boolean diagnosticForeground,
                           long enqueuedAt, long turn, String text, double rate, Consumer<Boolean> callback) {
        speechThread = Thread.currentThread();
        boolean ok = false;
        JSONObject diagnostics = new JSONObject();
        CarStore.put(diagnostics, "operation", output.getName().replace(".wav", ""));
        CarStore.put(diagnostics, "provider", "piper");
        CarStore.put(diagnostics, "preset", preset);
        CarStore.put(diagnostics, "locale", localeTag);
        CarStore.put(diagnostics, "foreground", diagnosticForeground);
        CarStore.put(diagnostics, "queueMs", SystemClock.elapsedRealtime() - enqueuedAt);
        // Records whether the engine had to be created for this request.
        CarStore.put(diagnostics, "cold", engine == null);
        try (OptionalInferenceGate.Lease inference = OptionalInferenceGate.tryEnter()) {
            if (inference == null) return;
            if (turn != speech.get()) return;
            JSONObject model = model(preset);
            long hashStart = SystemClock.elapsedRealtime();
            int verified = 0;
            for (String role : Arrays.asList("model", "config")) {
                JSONObject part = model.getJSONObject(role);
                // Both files are checked through the integrity cache with the full-file SHA-256
                // digest, and the count that passed is recorded in the diagnostics.
                if (integrity.verify(file(part.getString("name")), part.getString("sha256"), PiperVoices::digest)) verified++;
            }
            CarStore.put(diagnostics, "hashMs", SystemClock.elapsedRealtime() - hashStart);
            CarStore.put(diagnostics, "verifiedFiles", verified);
            long initStart = SystemClock.elapsedRealtime();
            PiperEngine piper = engine();
            CarStore.put(diagnostics, "initMs", SystemClock.elapsedRealtime() - initStart);
            CarStore.put(diagnostics, "modelCold", !piper.loaded(file(model.getJSONObject("model").getString("name"))));
            // Worked values for the rate mapping: a rate of 0.7 becomes 1.0, 1.05 becomes 1.5, 2.0
            // is clamped to 2.0, and 0.2 is clamped to 0.5.
            double[] telemetry = piper.synthesize(file(model.getJSONObject("model").getString("name")),
                file(model.getJSONObject("config").getString("name")), text,
                // Scale the requested rate for the engine, clamped to 0.5..2.0.
                Math.max(0.5, Math.min(2.0, rate / 0.7)), output);
            // The third telemetry value is converted from seconds to milliseconds for the audio
            // duration.
            CarStore.put(diagnostics, "loadMs", telemetry[0]);
            CarStore.put(diagnostics, "inferenceMs", telemetry[1]);
            CarStore.put(diagnostics, "audioMs", telemetry[2] * 1000.0);
            // A result counts only if no cancel arrived during synthesis. Otherwise the finished
            // file is deleted below.
            ok = turn == speech.get();
        } catch (Exception | OutOfMemoryError ignored) {
            // On any failure the engine is dropped, which also clears the integrity cache, so the
            // next request starts fresh.
            closeEngine();
        } finally {
            CarStore.put(diagnostics, "ok", ok);
            CarStore.put(diagnostics, "foregroundEnd", SpeechDiagnostics.foreground);
            SpeechDiagnostics.record(context, "piper-inference", diagnostics);
            speechThread = null;
            // speaking is cleared before the callback runs, so the callback may start the next
            // speak() immediately.
            speaking = false;
            if (!ok) output.delete();
            callback.accept(ok);
        }
    }

    /**
     * The preset is resolved from the request and the locale. Empty or not-ready presets, busy
     * state, and texts over 300 code points are refused synchronously with false; a surrogate pair
     * counts as one code point.
     */
    void speak(String preset, String text, String localeTag, double rate, File output, Consumer<Boolean> callback) {
        String resolved = PiperVoicePolicy.preset(preset, localeTag);
        if (resolved.isEmpty() || !ready(resolved) || downloading || speaking || text.codePointCount(0, text.length()) > 300) {
            callback.accept(false);
            return;
        }
        // Setting speaking on the calling thread makes a second speak() fail until runSpeech's
        // finally block clears it.
        speaking = true;
        long turn = speech.incrementAndGet();
        long enqueuedAt = SystemClock.elapsedRealtime();
        // The foreground state is captured at request time, so the diagnostics can compare it with
        // the state at the end.
        boolean diagnosticForeground = SpeechDiagnostics.foreground;
        worker.execute(() -> runSpeech(output, resolved, localeTag, diagnosticForeground, enqueuedAt, turn, text, rate, callback));
    }

    /**
     * Download and speech are cancelled first. Because the worker is single-threaded, the deletion
     * runs only after the current job has ended. Removing the marker makes ready() false even if a
     * file delete fails.
     */
    void remove(String preset) {
        if (!PiperVoicePolicy.MODELS.contains(preset)) return;
        cancelDownload();
        cancelSpeech();
        worker.execute(() -> {
            try {
                closeEngine();
                JSONObject model = model(preset);
                for (String role : Arrays.asList("model", "config")) {
                    String name = model.getJSONObject(role).getString("name");
                    file(name).delete();
                    file(name + ".partial").delete();
                }
                file("ready-" + preset + ".json").delete();
                file("ready-" + preset + ".json.partial").delete();
                file("install-test.wav").delete();
                emit("removed", "Piper model removed. System voices remain installed.");
            } catch (Exception ignored) { emit("error", "Could not remove model."); }
        });
    }

    /**
     * Writes a sibling .partial file and renames it over the target, so readers see either the old
     * marker or the complete new one.
     */
    private static void atomic(File target, String content) throws IOException {
        File partial = new File(target.getPath() + ".partial");
        try (OutputStream output = new FileOutputStream(partial)) { output.write(content.getBytes("UTF-8")); }
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Streams the file in 64 KiB chunks, so large models are hashed without loading them into
     * memory.
     */
    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Masking with 255 keeps negative bytes from printing as long sign-extended values. Each
        // byte becomes exactly two lowercase hex digits, giving 64 characters for SHA-256.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        return builder.toString();
    }
}
