/*
 * Turns text into a WAV file with a Piper-style ONNX voice. PiperFrontend yields a phoneme string,
 * the model's JSON config maps it to ids, and an OrtSession synthesizes the samples. The session
 * and config are cached as a pair keyed by the model's canonical path: loaded() reads that cache
 * and close() clears it.
 */
package de.velnolin.translationtest.localvoice;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PiperEngine implements AutoCloseable {
    private final OrtEnvironment env = OrtEnvironment.getEnvironment();
    private final PiperFrontend frontend;
    private OrtSession session;
    private JsonNode config;
    /**
     * Canonical path of the cached model. It is empty when nothing is loaded, so no path matches.
     */
    private String active = "";

    public PiperEngine(InputStream dictionary) throws IOException { frontend = new PiperFrontend(dictionary); }

    public String phonemes(String text) throws IOException { return frontend.phonemes(text); }

    public boolean loaded(File model) throws IOException { return session != null && active.equals(model.getCanonicalPath()); }

    public double[] synthesize(File model, File configFile, String text, double speed, File output) throws Exception {
        // Interrupts are checked between the costly stages and abort with InterruptedIOException,
        // leaving the flag set.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        String phones = frontend.phonemes(text);
        long loadStart = System.nanoTime();
        // Reloads only on a cache miss. The old session is released first, so a failed config
        // check or load leaves the engine unloaded.
        if (session == null || !active.equals(model.getCanonicalPath())) {
            close();
            JsonNode parsed = new ObjectMapper().readTree(configFile);
            // A missing num_speakers counts as one speaker, while a missing phoneme_type is
            // rejected.
            if (!"espeak".equals(parsed.path("phoneme_type").asText()) || parsed.path("num_speakers").asInt(1) != 1) throw new IOException("Unsupported model configuration");
            try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
                options.setIntraOpNumThreads(2);
                options.setInterOpNumThreads(1);
                session = env.createSession(model.getAbsolutePath(), options);
            }
            config = parsed;
            active = model.getCanonicalPath();
        }
        double loadMs = (System.nanoTime() - loadStart) / 1_000_000.0;
        List<Long> ids = new ArrayList<>();
        JsonNode map = config.path("phoneme_id_map");
        add(ids, map, "^");
        // Each code point is followed by the "_" id, and the whole sequence is framed by "^" and
        // "$": "ab" gives ^ a _ b _ $. Spaces and punctuation kept by the frontend also need map
        // entries.
        for (int value : phones.codePoints().toArray()) { add(ids, map, new String(Character.toChars(value))); add(ids, map, "_"); }
        add(ids, map, "$");
        if (ids.size() > 1800) throw new IOException("Too many phoneme tokens");
        long[] values = new long[ids.size()]; for (int i=0;i<values.length;i++) values[i] = ids.get(i);
        // Speed is clamped to 0.5..2 and inverted into the middle length scale, so 1.5 gives about
        // 0.667 and 4 gives 0.5. The noise defaults apply when the config omits them.
        float[] scales = { (float) config.path("inference").path("noise_scale").asDouble(0.667), (float) (1.0 / Math.max(0.5, Math.min(2.0, speed))), (float) config.path("inference").path("noise_w").asDouble(0.8) };
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        long synthStart = System.nanoTime();
        float[] waveform;
        try (OnnxTensor input = OnnxTensor.createTensor(env, LongBuffer.wrap(values), new long[]{1, values.length});
             OnnxTensor lengths = OnnxTensor.createTensor(env, LongBuffer.wrap(new long[]{values.length}), new long[]{1});
             OnnxTensor scaleTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(scales), new long[]{3});
             OrtSession.Result result = session.run(Map.of("input", input, "input_lengths", lengths, "scales", scaleTensor))) {
            Object value = result.get(0).getValue();
            // Unwraps singleton outer dimensions, so a [1][1][n] result ends as the float[n]
            // samples.
            while (value instanceof Object[] arr) { if (arr.length != 1) throw new IOException("Expected single-channel audio"); value = arr[0]; }
            if (!(value instanceof float[])) throw new IOException("Expected float waveform");
            waveform = (float[]) value;
        }
        double synthMs = (System.nanoTime() - synthStart) / 1_000_000.0;
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        int rate = config.path("audio").path("sample_rate").asInt();
        // A missing sample_rate reads as 0 and is rejected.
        if (rate < 16000 || rate > 48000) throw new IOException("Unsupported sample rate");
        PcmWav.write(output, waveform, rate);
        double duration = waveform.length / (double) rate;
        // Returns load ms, inference ms, audio seconds and the real-time factor: 500 ms for 2 s of
        // audio gives 0.25.
        return new double[]{ loadMs, synthMs, duration, (synthMs / 1000.0) / duration };
    }

    private static void add(List<Long> out, JsonNode map, String phone) throws IOException {
        JsonNode item = map.get(phone);
        if (item == null || !item.isArray() || item.isEmpty()) throw new IOException("Unsupported phoneme: " + phone);
        for (JsonNode id : item) out.add(id.asLong());
    }

    /**
     * Close errors are swallowed, and the state is always reset, so the next synthesize reloads.
     */
    @Override public void close() { try { if (session != null) session.close(); } catch (Exception ignored) {} session = null; active = ""; config = null; }
}
