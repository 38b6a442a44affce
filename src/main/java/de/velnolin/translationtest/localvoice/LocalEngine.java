/*
 * Turns text into a WAV file using four ONNX Runtime sessions and JSON files from one root
 * directory. The sessions, the tts.json config and the code-point indexer stay cached while calls
 * name the same canonical root; a different root closes them and loads its own. Each synthesize
 * call maps text to ids, predicts a duration, encodes the text and refines Gaussian noise through
 * STEPS vector-estimator passes. It then vocodes the latent, trims the audio and writes it with
 * PcmWav. The owner must call close to free the sessions.
 */
package de.velnolin.translationtest.localvoice;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Runs a Supertonic preset: duration predictor, text encoder, the flow-matching vector estimator
 * and the vocoder, loaded once per root and kept until close. Each call returns load ms,
 * inference ms and audio seconds.
 */
public final class LocalEngine implements AutoCloseable {
    /**
     * Number of denoising passes; it is also fed to the estimator as total_step, so changing it
     * changes both.
     */
    private static final int STEPS = 5;
    private final OrtEnvironment env = OrtEnvironment.getEnvironment();
    /**
     * Keyed by model name; synthesize looks sessions up by these four names.
     */
    private final Map<String, OrtSession> sessions = new HashMap<>();
    private JsonNode config, indexer;
    /**
     * Canonical path of the root whose models are loaded; close resets it so the next call
     * reloads.
     */
    private String active = "";

    public LocalEngine() {}

    public double[] synthesize(File root, String preset, String text, String lang, double speed, File output) throws Exception {
        // Checked before loading, so an interrupted thread does no work.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        long loadStart = System.nanoTime();
        // A failed load leaves the engine closed, so the next call loads again.
        if (!active.equals(root.getCanonicalPath())) {
            // Releases the previous root's sessions before loading new ones.
            close();
            ObjectMapper mapper = new ObjectMapper();
            JsonNode parsed = mapper.readTree(new File(root, "tts.json"));
            JsonNode index = mapper.readTree(new File(root, "unicode_indexer.json"));
            try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
                // Each session uses two threads within an operator and one across operators.
                options.setIntraOpNumThreads(2);
                options.setInterOpNumThreads(1);
                for (String name : new String[] {"duration_predictor", "text_encoder", "vector_estimator", "vocoder"})
                    sessions.put(name, env.createSession(new File(root, name + ".onnx").getAbsolutePath(), options));
            } catch (Exception error) { close(); throw error; }
            // Config, indexer and active root are set only after all four sessions exist, so a
            // partial load is never marked active.
            config = parsed; indexer = index;
            active = root.getCanonicalPath();
        }
        // The style file is read on every call, e.g. preset a reads a.json in the root, and its
        // time counts toward load ms.
        JsonNode style = new ObjectMapper().readTree(new File(root, preset + ".json"));
        double loadMs = (System.nanoTime() - loadStart) / 1_000_000.0;
        long[] ids = ids(text, lang);
        int rate = config.path("ae").path("sample_rate").asInt(44100);
        // With the defaults, a chunk is 512 × 6 = 3072 samples and the latent has 24 × 6 = 144
        // channels.
        int chunk = config.path("ae").path("base_chunk_size").asInt(512) * config.path("ttl").path("chunk_compress_factor").asInt(6);
        int latentDim = config.path("ttl").path("latent_dim").asInt(24) * config.path("ttl").path("chunk_compress_factor").asInt(6);
        long synthStart = System.nanoTime();
        float[] waveform;
        // An all-ones mask marks every id as a real token, in a batch of one.
        float[] ones = new float[ids.length];
        Arrays.fill(ones, 1f);
        try (OnnxTensor textIds = OnnxTensor.createTensor(env, LongBuffer.wrap(ids), new long[] {1, ids.length});
             OnnxTensor textMask = OnnxTensor.createTensor(env, FloatBuffer.wrap(ones), new long[] {1, 1, ids.length});
             OnnxTensor styleTtl = tensor(style.path("style_ttl"));
             OnnxTensor styleDp = tensor(style.path("style_dp"))) {
            float seconds;
            try (OrtSession.Result duration = sessions.get("duration_predictor").run(Map.of("text_ids", textIds, "style_dp", styleDp, "text_mask", textMask))) {
                // Speed is clamped to 0.5..2.0 and divides the predicted length, e.g. 3.0 s at
                // speed 1.5 becomes 2.0 s, and speed 4 acts as 2.
                seconds = flat(duration.get(0).getValue())[0] / (float) Math.max(0.5, Math.min(2.0, speed));
            }
            // The negated test also rejects NaN, which a NaN speed produces through the clamp;
            // anything over 60 s is refused.
            if (!(seconds > 0) || seconds > 60) throw new IOException("Unsupported duration");
            // Frames are rounded up, e.g. 2.0 s at 44100 Hz over 3072 gives 28.7, so 29 frames and
            // 144 × 29 = 4176 latent values.
            int frames = (int) Math.ceil(seconds * rate / chunk);
            float[] latent = new float[latentDim * frames];
            // The generator is unseeded, so the same text gives different audio on each call.
            Random random = new Random();
            for (int i = 0; i < latent.length; i++) latent[i] = (float) random.nextGaussian();
            float[] latentOnes = new float[frames];
            Arrays.fill(latentOnes, 1f);
            try (OrtSession.Result encoded = sessions.get("text_encoder").run(Map.of("text_ids", textIds, "style_ttl", styleTtl, "text_mask", textMask));
                 OnnxTensor latentMask = OnnxTensor.createTensor(env, FloatBuffer.wrap(latentOnes), new long[] {1, 1, frames});
                 OnnxTensor total = OnnxTensor.createTensor(env, FloatBuffer.wrap(new float[] {STEPS}), new long[] {1})) {
                // This tensor is owned by the encoder result, so the step loop must stay inside
                // this try.
                OnnxTensor textEmb = (OnnxTensor) encoded.get(0);
                // Flow matching: each step turns the current latent into a less noisy one.
                for (int step = 0; step < STEPS; step++) {
                    // Interruption is checked between passes, so cancellation takes effect within
                    // one estimator run.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    try (OnnxTensor noisy = OnnxTensor.createTensor(env, FloatBuffer.wrap(latent), new long[] {1, latentDim, frames});
                         OnnxTensor current = OnnxTensor.createTensor(env, FloatBuffer.wrap(new float[] {step}), new long[] {1});
                         OrtSession.Result next = sessions.get("vector_estimator").run(Map.of("noisy_latent", noisy, "text_emb", textEmb,
                                 "style_ttl", styleTtl, "text_mask", textMask, "latent_mask", latentMask, "current_step", current, "total_step", total))) {
                        // The estimator's output is flattened and becomes the next pass's input;
                        // each pass's tensors close at the end of its block.
                        latent = flat(next.get(0).getValue());
                    }
                }
            }
            try (OnnxTensor input = OnnxTensor.createTensor(env, FloatBuffer.wrap(latent), new long[] {1, latentDim, frames});
                 OrtSession.Result audio = sessions.get("vocoder").run(Map.of("latent", input))) {
                float[] all = flat(audio.get(0).getValue());
                // Cuts the vocoder output to at most seconds × rate samples, e.g. 88200 for 2.0 s
                // at 44100 Hz.
                waveform = Arrays.copyOf(all, Math.min(all.length, (int) (seconds * rate)));
            }
        }
        double synthMs = (System.nanoTime() - synthStart) / 1_000_000.0;
        // Checked again, so an interrupted call writes no file.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        PcmWav.write(output, waveform, rate);
        // Audio seconds come from the trimmed length, e.g. 88200 / 44100 = 2.0.
        return new double[] {loadMs, synthMs, waveform.length / (double) rate};
    }

    /** NFKD text wrapped in language tags, one indexer id per code point; unknown ones fail. */
    private long[] ids(String text, String lang) throws IOException {
        String value = Normalizer.normalize(text, Normalizer.Form.NFKD).replaceAll("\\s+", " ").trim();
        if (value.isEmpty()) throw new IOException("Empty text");
        // Text without a closing ., ! or ? gets a period, e.g. Hi becomes Hi. and then
        // <en>Hi.</en> for lang en, which is twelve code points.
        if (!value.matches(".*[.!?]$")) value += ".";
        int[] points = ("<" + lang + ">" + value + "</" + lang + ">").codePoints().toArray();
        long[] ids = new long[points.length];
        for (int i = 0; i < points.length; i++) {
            // Each code point indexes the indexer array. A point past its end, or a value that is
            // missing or non-numeric and so reads as -1, fails the whole call.
            long id = points[i] < indexer.size() ? indexer.get(points[i]).asLong(-1) : -1;
            if (id < 0) throw new IOException("Unsupported character");
            ids[i] = id;
        }
        return ids;
    }

    private OnnxTensor tensor(JsonNode value) throws Exception {
        JsonNode dims = value.path("dims");
        // The shape comes from the style's dims and the values from its data, flattened in order.
        long[] shape = new long[dims.size()];
        for (int i = 0; i < shape.length; i++) shape[i] = dims.get(i).asLong();
        float[] data = flat(new ObjectMapper().convertValue(value.path("data"), Object.class));
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape);
    }

    /** Flattens nested arrays or lists of numbers in order. */
    private static float[] flat(Object value) {
        List<Float> out = new ArrayList<>();
        collect(value, out);
        float[] result = new float[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }

    private static void collect(Object value, List<Float> out) {
        // Only float arrays, object arrays, iterables and numbers contribute; anything else adds
        // nothing.
        if (value instanceof float[] floats) for (float item : floats) out.add(item);
        else if (value instanceof Object[] items) for (Object item : items) collect(item, out);
        else if (value instanceof Iterable<?> items) for (Object item : items) collect(item, out);
        else if (value instanceof Number number) out.add(number.floatValue());
    }

    /** Can be called repeatedly; errors from closing are swallowed. */
    @Override public void close() {
        for (OrtSession session : sessions.values()) try { session.close(); } catch (Exception ignored) {}
        // Clearing active makes the next synthesize reload everything.
        sessions.clear(); active = ""; config = null; indexer = null;
    }
}
