/*
 * Manages optional on-device voice model files: it downloads the pinned files listed in a bundled
 * manifest, checks each one's size and SHA-256, marks a preset ready, and runs local synthesis.
 * install, speak, release and remove all queue their work on one single-thread worker, so
 * downloads, synthesis and deletions never overlap. The downloading and speaking flags reject new
 * requests while one is active. Cancellation works through ticket counters: bumping a counter
 * makes in-flight work stop at its next check. State reaches the UI through emit, which broadcasts
 * an info() snapshot.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.velnolin.translationtest.localvoice.LocalEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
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
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalVoices {
    private static LocalVoices instance;
    /**
     * Lazily creates one shared instance under the class lock. It keeps the application context,
     * so the singleton does not hold on to a caller's activity or service context.
     */
    static synchronized LocalVoices get(Context context) {
        if (instance == null) instance = new LocalVoices(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final File root;
    /**
     * Set while a release task is queued, so repeated release() calls queue only one close task.
     */
    private final AtomicBoolean releasePending = new AtomicBoolean();
    private final JSONObject manifest;
    /**
     * A single thread runs every queued task in order, which is what keeps install, speak and
     * remove from touching the engine or files at the same time. The thread is a daemon, so it
     * does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "private-local-tts");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Each install takes a fresh value, and cancelDownload increments it. A running install whose
     * captured ticket no longer matches aborts at its next check(ticket).
     */
    private final AtomicLong downloadTicket = new AtomicLong();
    /**
     * Works the same way for synthesis: speak captures a value and cancelSpeech bumps it, so a
     * result that finishes after a cancel is thrown away.
     */
    private final AtomicLong speechTicket = new AtomicLong();
    private volatile boolean downloading;
    private volatile Thread speechThread;
    private volatile boolean speaking;
    /**
     * total is the full package size, the shared files plus the preset file. loaded counts bytes
     * already verified or installed. currentBytes is the progress of the file being fetched right
     * now.
     */
    private volatile long total;
    private volatile long loaded;
    private volatile long currentBytes;
    /**
     * downloadedBytes counts only the bytes fetched in this run. downloadTotalBytes is the sum of
     * the files found missing during preflight.
     */
    private volatile long downloadedBytes;
    private volatile long downloadTotalBytes;
    private volatile boolean downloadTotalKnown;
    private volatile String phase = "idle";
    private volatile String message = "Optional local voices. System voices remain free.";
    private volatile String activePreset = "";
    private volatile HttpURLConnection connection;
    /**
     * Marks the connection a cancel thread is already disconnecting, so repeated cancels do not
     * start extra threads for it.
     */
    private volatile HttpURLConnection cancellingConnection;
    private volatile Future<?> pendingSpeech;
    private LocalEngine engine;
    /**
     * True once the shared model files have been hash-checked since the engine was last closed.
     * speak uses it to skip rehashing them.
     */
    private boolean verified;

    /**
     * If the manifest cannot be read or parsed, the constructor throws. get() then leaves instance
     * null and tries again on its next call.
     */
    private LocalVoices(Context context) {
        this.context = context;
        root = new File(context.getFilesDir(), "local-voices-supertonic3-v2");
        try (InputStream input = context.getAssets().open("local-voices-manifest.json")) {
            manifest = new JSONObject(read(input));
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /**
     * Closes the given stream through try-with-resources and decodes the collected bytes as UTF-8.
     */
    static String read(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1;) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        }
    }

    /**
     * The pattern allows no path separators, and the canonical-parent check also rejects names
     * such as "." or "..": their canonical file is root or its parent, so the parent does not
     * equal root.
     */
    private File file(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_.-]+")) throw new IOException("Invalid local voice file");
        File value = new File(root, name);
        if (!value.getCanonicalFile().getParentFile().equals(root.getCanonicalFile()))
            throw new IOException("Invalid voice path");
        return value;
    }

    /**
     * Linear search over the manifest styles. An unknown id throws an unchecked
     * IllegalArgumentException, not JSONException.
     */
    private JSONObject style(String id) throws JSONException {
        for (Object value : array(manifest.optJSONArray("styles")))
            if (((JSONObject) value).optString("id").equals(id)) return (JSONObject) value;
        throw new IllegalArgumentException("Unknown local preset");
    }

    /**
     * Turns a null array into an empty list, so callers can loop without null checks.
     */
    private static List<Object> array(JSONArray values) {
        List<Object> result = new ArrayList<>();
        if (values != null) for (int index = 0; index < values.length(); index++) result.add(values.opt(index));
        return result;
    }

    /**
     * Example: a preset of 100 bytes with shared files of 300 and 600 gives 1000. A missing key or
     * an unknown preset becomes IllegalArgumentException.
     */
    long packageBytes(String preset) {
        try {
            long value = style(preset).getLong("bytes");
            for (Object item : array(manifest.getJSONArray("files"))) value += ((JSONObject) item).getLong("bytes");
            return value;
        } catch (Exception error) { throw new IllegalArgumentException("Unknown local preset", error); }
    }
    /**
     * The stored value defaults to an empty string, so this stays false until acceptTerms has run.
     */
    boolean accepted() { return context.getSharedPreferences("local-voice-rights", 0).getString("terms", "")
        .equals("supertonic3-openrail-m-v1"); }

    /**
     * Reports whether any file of this preset is on disk, including half-written ones, so
     * leftovers can be offered for removal. Shared files count only while neither preset is ready,
     * because otherwise a ready preset still uses them. Any error yields false.
     */
    private boolean dataPresent(String preset) {
        try {
            if (file(preset + ".json").exists() || file(preset + ".json.partial").exists()
                || file("ready-" + preset + ".json").exists()) return true;
            if (ready("F1") || ready("M1")) return false;
            for (Object item : array(manifest.getJSONArray("files"))) {
                String name = ((JSONObject) item).getString("name");
                if (file(name).exists() || file(name + ".partial").exists()) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
    void acceptTerms() { context.getSharedPreferences("local-voice-rights", 0).edit()
        .putString("terms", "supertonic3-openrail-m-v1").apply(); }

    /**
     * Needs accepted terms, a marker whose revision matches the manifest, and exact byte lengths
     * for every shared file and the preset file. Hashes are not checked here; speak checks them. A
     * missing marker throws on open, which returns false.
     */
    boolean ready(String preset) {
        try {
            if (!accepted()) return false;
            JSONObject ready = new JSONObject(read(new FileInputStream(file("ready-" + preset + ".json"))));
            if (!ready.optString("revision").equals(manifest.optString("revision"))) return false;
            for (Object item : array(manifest.getJSONArray("files")))
                if (file(((JSONObject) item).getString("name")).length() != ((JSONObject) item).getLong("bytes")) return false;
            JSONObject selected = style(preset);
            return file(selected.getString("name")).length() == selected.getLong("bytes");
        } catch (Exception error) { return false; }
    }

    JSONObject info() {
        JSONObject result = new JSONObject();
        JSONArray styles = new JSONArray();
        for (String id : Arrays.asList("F1", "M1")) {
            JSONObject style = new JSONObject();
            CarStore.put(style, "id", id);
            CarStore.put(style, "ready", ready(id));
            CarStore.put(style, "dataPresent", dataPresent(id));
            styles.put(style);
        }
        CarStore.put(result, "kind", "localVoice");
        CarStore.put(result, "phase", phase);
        CarStore.put(result, "message", message);
        CarStore.put(result, "busy", downloading);
        // Caps the reported progress at total. Example: loaded 600 plus currentBytes 500 with
        // total 1000 reports 1000.
        CarStore.put(result, "loaded", Math.min(total, loaded + currentBytes));
        CarStore.put(result, "total", total);
        CarStore.put(result, "downloadedBytes", downloadedBytes);
        CarStore.put(result, "downloadTotalBytes", downloadTotalBytes);
        CarStore.put(result, "downloadTotalKnown", downloadTotalKnown);
        CarStore.put(result, "activePreset", activePreset);
        CarStore.put(result, "accepted", accepted());
        CarStore.put(result, "termsVersion", "supertonic3-openrail-m-v1");
        CarStore.put(result, "styles", styles);
        CarStore.put(result, "billingConfigured", false);
        CarStore.put(result, "experimental", true);
        CarStore.put(result, "performanceWarning", "Experimental on Android: depending on your phone, local voices may take longer to prepare, speech may stutter and messages may back up. No minimum hardware or laptop-level performance is promised. Try them voluntarily; system voices remain available as the normal choice and fallback.");
        CarStore.put(result, "modelRevision", manifest.optString("revision"));
        return result;
    }

    /**
     * Lists one entry per ready preset for each catalog language whose base code is in
     * LocalVoicePolicy.LANGS. A preset that is not ready adds nothing.
     */
    JSONArray voices() {
        JSONArray result = new JSONArray();
        for (String preset : Arrays.asList("F1", "M1")) {
            if (!ready(preset)) continue;
            for (String[] tag : LanguageCatalog.DATA) {
                if (!LocalVoicePolicy.LANGS.contains(LanguagePolicy.base(tag[0]))) continue;
                JSONObject voice = new JSONObject();
                CarStore.put(voice, "name", "Supertonic 3 " + preset + " · AI generated");
                CarStore.put(voice, "voiceURI", LocalVoicePolicy.id(preset, tag[0]));
                CarStore.put(voice, "lang", tag[0]);
                CarStore.put(voice, "installed", true);
                CarStore.put(voice, "localService", true);
                CarStore.put(voice, "localModel", true);
                CarStore.put(voice, "experimental", true);
                result.put(voice);
            }
        }
        return result;
    }

    /**
     * Appends the local voices to a JSON array of other voices. Null input counts as an empty
     * array, and unparsable input is returned unchanged.
     */
    String mergedVoices(String json) {
        try {
            JSONArray result = new JSONArray(json == null ? "[]" : json);
            for (Object item : array(voices())) result.put(item);
            return result.toString();
        } catch (Exception error) { return json; }
    }

    private void emit(String value, String text) {
        // phase and message are set before info() is built, so the broadcast payload already
        // carries the new state.
        phase = value; message = text;
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(new Intent("de.velnolin.translationtest.UPDATE").setPackage(context.getPackageName())
            .putExtra("payload", info().toString()));
        // ready and removed change the set of usable voices, so a second broadcast tells listeners
        // to reload the voice list.
        if (value.equals("ready") || value.equals("removed")) context.sendBroadcast(new Intent(
            "de.velnolin.translationtest.UPDATE").setPackage(context.getPackageName())
            .putExtra("payload", "{\"kind\":\"voices\"}"));
    }

    private synchronized LocalEngine engine() { if (engine == null) engine = new LocalEngine(); return engine; }
    /**
     * Clearing verified forces the next speak to rehash the shared files, because a new engine
     * loads them again.
     */
    private void closeEngine() {
        if (engine != null) { engine.close(); engine = null; }
        verified = false;
    }

    /**
     * The guards and the preset check run on the caller's thread, before any state changes. An
     * unknown preset throws there and never reaches the worker.
     */
    void install(String preset) {
        if (downloading || speaking) { emit("error", "Wait for the current local operation to finish."); return; }
        if (!accepted()) { emit("error", "Read and agree to the model terms first."); return; }
        styleUnchecked(preset);
        // Resets all progress counters before the first emit, so the UI never shows numbers from
        // an earlier run.
        downloading = true; activePreset = preset; loaded = currentBytes = downloadedBytes = downloadTotalBytes = 0;
        downloadTotalKnown = false;
        total = packageBytes(preset);
        emit("preparing", "Preparing optional voice download …");
        long ticket = downloadTicket.incrementAndGet();
        worker.execute(() -> {
            File test = null;
            try {
                root.mkdirs();
                List<JSONObject> needed = new ArrayList<>();
                for (Object item : array(manifest.getJSONArray("files"))) needed.add((JSONObject) item);
                needed.add(style(preset));
                List<JSONObject> missing = preflight(needed, ticket);
                // Leaves a 32 MiB margin on top of the bytes still to fetch. Example: with 200 MiB
                // missing, at least 232 MiB of usable space is needed.
                long margin = 32L * 1024 * 1024;
                if (root.getUsableSpace() < downloadTotalBytes + margin) throw new IOException("Not enough app storage");
                for (JSONObject item : missing) { check(ticket); download(item, ticket); }
                check(ticket);
                emit("testing", "Testing a real local synthesis on this device …");
                test = file("install-test.wav");
                // tryEnter returns null when another inference holds the gate. The lease is closed
                // when the block exits.
                try (OptionalInferenceGate.Lease ignored = OptionalInferenceGate.tryEnter()) {
                    if (ignored == null) throw new IOException("Another local voice is busy; try installation again later");
                    // A real synthesis proves the files load and run on this device. Its output is
                    // only a test file, deleted in finally.
                    engine().synthesize(root, preset, "AI generated voice. This is a local test.", "en", 1, test);
                }
                check(ticket);
                // The ready marker is written only after the test passes, and atomically, so
                // ready() never reads a half-written marker.
                atomicText(file("ready-" + preset + ".json"),
                    new JSONObject().put("revision", manifest.getString("revision")).toString());
                verified = true;
                downloading = false;
                emit("ready", "Preset ready. Select it explicitly in Voice settings.");
            } catch (Exception | OutOfMemoryError error) {
                closeEngine();
                downloading = false;
                emit(ticket != downloadTicket.get() ? "cancelled" : "error", ticket != downloadTicket.get()
                    ? "Download cancelled." : "Local model unavailable: " + error.getClass().getSimpleName()
                    + ". System voices remain available.");
            } finally {
                if (test != null) test.delete();
                connection = null; downloading = false;
            }
        });
    }

    private void styleUnchecked(String preset) { try { style(preset); } catch (Exception unknown) {
        throw new IllegalArgumentException("Unknown preset"); } }

    /**
     * A file counts as already loaded only if both its length and its hash match. Otherwise it is
     * queued and its size is added to downloadTotalBytes. Hashing large files takes time, so the
     * ticket is checked before each item.
     */
    private List<JSONObject> preflight(List<JSONObject> needed, long ticket) throws Exception {
        List<JSONObject> missing = new ArrayList<>();
        emit("verifying", "Checking existing files …");
        for (JSONObject item : needed) {
            check(ticket);
            File destination = file(item.getString("name"));
            long expected = item.getLong("bytes");
            if (destination.length() == expected && digest(destination).equals(item.getString("sha256"))) loaded += expected;
            else { missing.add(item); downloadTotalBytes += expected; }
        }
        check(ticket);
        downloadTotalKnown = true;
        return missing;
    }

    /**
     * Stops on either a newer ticket or an interrupt of the worker thread. InterruptedIOException
     * is an IOException, so it travels the normal failure path.
     */
    private void check(long ticket) throws IOException {
        if (ticket != downloadTicket.get() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Local voice download cancelled");
    }

    /**
     * Streams into a .partial file and hashes the bytes as they arrive. The real name appears only
     * after both size and hash match.
     */
    private void download(JSONObject item, long ticket) throws Exception {
        File destination = file(item.getString("name"));
        File partial = file(item.getString("name") + ".partial");
        long expected = item.getLong("bytes");
        String address = item.getString("url");
        // The URL must start with a fixed prefix that contains the manifest revision, so only
        // files from the pinned revision are fetched.
        String prefix = "https://huggingface.co/supertone-oss-archive/supertonic-3/resolve/" + manifest.getString("revision") + "/";
        if (!address.startsWith(prefix)) throw new IOException("Unexpected model source");
        // A stale partial file is discarded. Downloads always restart from zero and never resume.
        partial.delete();
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(20000); connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) throw new IOException("Model download failed");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0, lastProgress = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1;) {
                    check(ticket);
                    received += read;
                    // Stops as soon as the stream runs past the pinned size, instead of writing an
                    // oversized file to disk.
                    if (received > expected) throw new IOException("Model size exceeds pinned manifest");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    currentBytes = received;
                    downloadedBytes += read;
                    // Progress is broadcast at most every 250 ms. Example: loaded 400, received
                    // 100 and total 1000 show 50%.
                    if (now - lastProgress > 250) {
                        lastProgress = now;
                        emit("downloading", item.getString("name") + " · " +
                            ((loaded + received) * 100 / total) + "%");
                    }
                }
            }
            check(ticket);
            emit("verifying", "Checking downloaded file …");
            // A short stream fails here too, because received must equal expected exactly.
            if (received != expected || !hex(digest.digest()).equals(item.getString("sha256")))
                throw new IOException("Model checksum mismatch");
            emit("installing", "Installing verified file …");
            check(ticket);
            // The atomic move means the destination is either the old file or the fully verified
            // new one, never a partial one.
            Files.move(partial.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
            loaded += expected; currentBytes = 0;
        } finally {
            // After a successful move the partial file no longer exists, so this delete only
            // matters on failure.
            currentBytes = 0; partial.delete();
            if (connection != null) connection.disconnect();
            connection = null;
        }
    }

    /**
     * The ticket is bumped first, so the worker stops at its next check even if disconnecting
     * fails. The disconnect runs on its own thread, so the caller does not wait for it.
     */
    void cancelDownload() {
        downloadTicket.incrementAndGet();
        if (downloading) emit("cancelling", "Stopping the optional download. System voices remain available.");
        HttpURLConnection active = connection;
        // Returns early when nothing is open, or when this same connection is already being
        // disconnected.
        if (active == null || active == cancellingConnection) return;
        cancellingConnection = active;
        Thread cancel = new Thread(() -> {
            try { active.disconnect(); } catch (RuntimeException ignored) {
                // A failed disconnect is not fatal; the download ticket already stops the worker.
            } finally {
                // Clears the marker only if it still refers to this connection, not one set by a
                // later cancel.
                if (cancellingConnection == active) cancellingConnection = null;
            }
        }, "Cancel optional voice download");
        cancel.setDaemon(true);
        cancel.start();
    }

    void cancelSpeech() {
        speechTicket.incrementAndGet();
        Thread active = speechThread;
        if (active != null) active.interrupt();
    }

    /**
     * A request is refused at once with done(false) while another operation is running or when the
     * policy says the voice is unusable. Otherwise done is called from the worker's finally block,
     * including the early returns below.
     */
    void speak(String voice, String text, String lang, double rate, File output,
               Consumer<Boolean> done) {
        String preset = LocalVoicePolicy.preset(voice, lang);
        if (downloading || speaking || !LocalVoicePolicy.usable(voice, lang, accepted(), ready(preset),
            text.codePointCount(0, text.length()))) { done.accept(false); return; }
        speaking = true;
        long ticket = speechTicket.incrementAndGet();
        pendingSpeech = worker.submit(() -> {
            speechThread = Thread.currentThread();
            boolean ok = false;
            try (OptionalInferenceGate.Lease ignored = OptionalInferenceGate.tryEnter()) {
                // If the inference gate is busy, the task returns early, and finally reports
                // false.
                if (ignored == null) return;
                // A cancel that arrived before the task started skips synthesis entirely.
                if (ticket != speechTicket.get()) return;
                long start = SystemClock.elapsedRealtime();
                // Shared files are hashed once per engine lifetime. The preset file below is
                // hashed on every call.
                if (!verified) {
                    for (Object item : array(manifest.getJSONArray("files")))
                        if (!digest(file(((JSONObject) item).getString("name")))
                                .equals(((JSONObject) item).getString("sha256")))
                            throw new IOException("Model integrity check failed");
                    verified = true;
                }
                JSONObject selected = style(preset);
                if (!digest(file(selected.getString("name"))).equals(selected.getString("sha256")))
                    throw new IOException("Preset integrity check failed");
                // hash measures the time spent on integrity checks. cold is true when this call
                // will create the engine.
                long hash = SystemClock.elapsedRealtime() - start; boolean cold = engine == null;
                double[] diagnostic = engine().synthesize(root, preset, text, LanguagePolicy.base(lang),
                    Math.max(.5, Math.min(2, rate / .7)), output);
                // The diagnostic array holds load ms, inference ms and audio length in seconds,
                // which is converted to ms here.
                JSONObject diagnostics = new JSONObject().put("operation", output.getName().replace(".wav", ""))
                    .put("provider", "supertonic").put("preset", preset).put("locale", lang).put("cold", cold)
                    .put("hashMs", hash).put("loadMs", diagnostic[0]).put("inferenceMs", diagnostic[1])
                    .put("audioMs", diagnostic[2] * 1000);
                SpeechDiagnostics.record(context, "supertonic-inference", diagnostics);
                // ok is true only if no cancel arrived during synthesis, so a late result is
                // dropped.
                ok = ticket == speechTicket.get();
            } catch (Exception | OutOfMemoryError ignored) {
                // Any failure drops the engine, and with it the verified flag, so the next call
                // starts from a fresh load and full hash.
                closeEngine();
            } finally {
                speechThread = null;
                speaking = false;
                // The output file is kept only on success.
                if (!ok) output.delete();
                done.accept(ok);
            }
        });
    }

    /**
     * Closing runs on the worker after any queued work, so it never closes an engine that is in
     * use.
     */
    void release() {
        if (!releasePending.compareAndSet(false, true)) return;
        worker.execute(() -> { try { closeEngine(); } finally { releasePending.set(false); } });
    }
    /**
     * Cancels both operations, then deletes files on the worker after any running task ends.
     * Shared files are deleted only when neither preset is still ready.
     */
    void remove(String preset) {
        styleUnchecked(preset); cancelDownload(); cancelSpeech();
        worker.execute(() -> { try {
            closeEngine();
            file("ready-" + preset + ".json").delete(); file(preset + ".json").delete();
            file(preset + ".json.partial").delete();
            file("ready-" + preset + ".json.partial").delete();
            if (!ready("F1") && !ready("M1")) {
                for (Object item : array(manifest.getJSONArray("files"))) {
                    String name = ((JSONObject) item).getString("name");
                    file(name).delete(); file(name + ".partial").delete();
                }
                file("install-test.wav").delete();
            }
            emit("removed", "Preset removed. Other installed system voices are kept.");
        } catch (Exception error) { emit("error", "Could not remove this preset."); } });
    }

    /**
     * Writes to a sibling .partial file, then renames it atomically over the target.
     */
    private static void atomicText(File target, String text) throws IOException {
        File partial = new File(target.getPath() + ".partial");
        try (FileOutputStream output = new FileOutputStream(partial)) { output.write(text.getBytes("UTF-8")); }
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
    }
    /**
     * Streams the file in 64 KiB chunks and returns a lowercase hex SHA-256, the form compared
     * against the manifest's sha256 values.
     */
    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // value & 255 turns the signed byte into 0–255, and %02x pads it to two digits, so 0x0a
        // becomes "0a".
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }
}
