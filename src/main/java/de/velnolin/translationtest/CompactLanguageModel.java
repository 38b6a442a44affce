package de.velnolin.translationtest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CompactLanguageModel {
    static final String SHA256 = "8f3472cfe8738a7b6099e8e999c3cbfae0dcd15696aac7d7738a8039db603e83";
    private final Map<String, Integer> words = new HashMap<>();
    private final String[] labels;
    private final QMatrix input;
    private final float[] output;
    private final int[] left, right;
    private final int[] pruneKeys, pruneValues;
    private final int nwords, dim, bucket, minn, maxn;
    CompactLanguageModel(InputStream raw) throws IOException {
        byte[] all;
        try (InputStream in = raw; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192]; int count;
            while ((count = in.read(chunk)) != -1) { if (out.size() + count > 1_100_000) throw new IOException("Model too large"); out.write(chunk, 0, count); }
            all = out.toByteArray();
        }
        try {
            if (!hex(MessageDigest.getInstance("SHA-256").digest(all)).equals(SHA256)) throw new IOException("Model digest mismatch");
            ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt() != 793_712_314 || b.getInt() != 12) throw new IOException("Unsupported model version");
            int[] args = new int[12]; for (int i = 0; i < args.length; i++) args[i] = b.getInt();
            b.getDouble();
            dim = args[0]; bucket = args[8]; minn = args[9]; maxn = args[10];
            if (dim != 16 || args[5] != 1 || args[6] != 1 || args[7] != 3 || bucket != 2_000_000 || minn != 2 || maxn != 4) throw new IOException("Unexpected model configuration");
            int size = b.getInt(); nwords = b.getInt(); int nlabels = b.getInt(); b.getLong();
            long prunedSize = b.getLong();
            if (size != 7411 || nwords != 7235 || nlabels != 176 || prunedSize != 42_765) throw new IOException("Unexpected dictionary");
            labels = new String[nlabels]; long[] labelFrequency = new long[nlabels];
            for (int i = 0; i < size; i++) {
                String word = string(b); long frequency = b.getLong(); int type = b.get() & 255;
                if (i < nwords && type == 0) words.put(word, i);
                else if (i >= nwords && type == 1) { labels[i - nwords] = word.replace("__label__", ""); labelFrequency[i - nwords] = frequency; }
                else throw new IOException("Bad dictionary entry");
            }
            int prunedCount = (int) prunedSize; long[] encoded = new long[prunedCount];
            for (int index = 0; index < prunedCount; index++) {
                int compressed = b.getInt(), original = b.getInt();
                if (compressed < 0 || compressed >= bucket || original < 0 || original >= prunedSize) throw new IOException("Bad prune index");
                encoded[index] = ((long) compressed << 32) | (original & 0xffffffffL);
            }
            Arrays.sort(encoded); pruneKeys = new int[prunedCount]; pruneValues = new int[prunedCount];
            for (int index = 0; index < prunedCount; index++) { pruneKeys[index] = (int) (encoded[index] >>> 32); pruneValues[index] = (int) encoded[index]; }
            if (b.get() != 1) throw new IOException("Expected quantized input");
            input = new QMatrix(b);
            if (input.rows != nwords + prunedSize || input.cols != dim) throw new IOException("Wrong input shape");
            if (b.get() != 0) throw new IOException("Quantized output not supported");
            long rows = b.getLong(), cols = b.getLong();
            if (rows != nlabels || cols != dim) throw new IOException("Wrong output shape");
            output = new float[(int) (rows * cols)]; for (int i = 0; i < output.length; i++) output[i] = b.getFloat();
            if (b.hasRemaining()) throw new IOException("Trailing model bytes");
            left = new int[nlabels * 2 - 1]; right = new int[left.length]; Arrays.fill(left, -1); Arrays.fill(right, -1);
            long[] freq = new long[left.length]; Arrays.fill(freq, 1_000_000_000_000_000L);
            System.arraycopy(labelFrequency, 0, freq, 0, nlabels);
            int leaf = nlabels - 1, tree = nlabels;
            for (int node = nlabels; node < left.length; node++) {
                int[] min = new int[2];
                for (int slot = 0; slot < 2; slot++) {
                    if (leaf >= 0 && freq[leaf] < freq[tree]) min[slot] = leaf--;
                    else min[slot] = tree++;
                }
                left[node] = min[0]; right[node] = min[1]; freq[node] = freq[left[node]] + freq[right[node]];
            }
        } catch (NoSuchAlgorithmException | BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException ex) {
            throw new IOException("Invalid compact language model", ex);
        }
    }
    List<Score> predict(String text, int count) {
        String value = text == null ? "" : text.replaceAll("[\\n\\r\\t\\f\\u000B\\x00]", " ");
        if (value.length() > 2048) value = value.substring(0, 2048);
        List<Integer> tokens = new ArrayList<>();
        for (String token : value.split(" +")) if (!token.isEmpty()) subwords(token, tokens);
        subwords("</s>", tokens);
        float[] hidden = new float[dim]; for (int word : tokens) input.add(hidden, word);
        if (!tokens.isEmpty()) {
            float scale = 1.0f / tokens.size();
            for (int i = 0; i < hidden.length; i++) hidden[i] *= scale;
        }
        float[] probabilities = new float[labels.length]; walk(left.length - 1, 0f, hidden, probabilities);
        List<Score> result = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) result.add(new Score(labels[i], probabilities[i]));
        result.sort((first, second) -> Float.compare(second.score, first.score));
        return new ArrayList<>(result.subList(0, Math.min(Math.max(count, 1), result.size())));
    }
    private void walk(int node, float score, float[] hidden, float[] probabilities) {
        if (left[node] == -1) { probabilities[node] = (float) Math.exp(score); return; }
        int offset = (node - labels.length) * dim; float dot = 0f;
        for (int i = 0; i < dim; i++) dot += output[offset + i] * hidden[i];
        float binary = (float) (1.0 / (1.0 + Math.exp(-dot)));
        walk(left[node], score + (float) Math.log(1.0f - binary + 1e-5f), hidden, probabilities);
        walk(right[node], score + (float) Math.log(binary + 1e-5f), hidden, probabilities);
    }
    private void subwords(String token, List<Integer> output) {
        Integer exact = words.get(token); if (exact != null) output.add(exact);
        if (token.equals("</s>")) return;
        byte[] encoded = ("<" + token + ">").getBytes(StandardCharsets.UTF_8);
        for (int start = 0; start < encoded.length; start++) {
            if ((encoded[start] & 192) == 128) continue;
            int end = start;
            for (int length = 1; end < encoded.length && length <= maxn; length++) {
                // advance one UTF-8 character
                do end++; while (end < encoded.length && (encoded[end] & 192) == 128);
                if (length < minn || (length == 1 && (start == 0 || end == encoded.length))) continue;
                int hash = (int) (Integer.toUnsignedLong(hash(encoded, start, end)) % bucket);
                int index = Arrays.binarySearch(pruneKeys, hash);
                if (index >= 0) output.add(nwords + pruneValues[index]);
            }
        }
    }
    private static String hex(byte[] data) { StringBuilder s = new StringBuilder(); for (byte b : data) s.append(String.format(Locale.ROOT, "%02x", b & 255)); return s.toString(); }
    private static int hash(byte[] data, int start, int end) { int value = 0x811c9dc5; for (int i = start; i < end; i++) { value ^= data[i]; value *= 0x01000193; } return value; }
    private static String string(ByteBuffer b) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); int value; while ((value = b.get()) != 0) { if (out.size() > 1024) throw new IOException("Long dictionary entry"); out.write(value); } return new String(out.toByteArray(), StandardCharsets.UTF_8); }
    static final class Score { final String language; final float score; Score(String language, float score) { this.language = language; this.score = score; } }
    private static final class PQ {
        final int dim, nsub, dsub, last; final float[] centroids;
        PQ(ByteBuffer b) throws IOException {
            dim = b.getInt(); nsub = b.getInt(); dsub = b.getInt(); last = b.getInt();
            if (dim < 1 || dim > 16 || nsub < 1 || nsub > 16 || dsub < 1 || dsub > 16 || last < 1 || last > dsub || dim != (nsub - 1) * dsub + last) throw new IOException("Bad quantizer");
            centroids = new float[dim * 256]; for (int i = 0; i < centroids.length; i++) centroids[i] = b.getFloat();
        }
        int offset(int part, int code) { return part == nsub - 1 ? part * 256 * dsub + code * last : (part * 256 + code) * dsub; }
    }
    private static final class QMatrix {
        final int rows, cols; final byte[] codes, normCodes; final PQ pq, npq;
        QMatrix(ByteBuffer b) throws IOException {
            boolean norm = b.get() != 0; long qrows = b.getLong(), qcols = b.getLong(); int codeCount = b.getInt();
            if (qrows < 1 || qrows > 100_000 || qcols != 16 || codeCount < 1 || codeCount > 1_000_000) throw new IOException("Bad quantized matrix");
            rows = (int) qrows; cols = (int) qcols; codes = new byte[codeCount]; b.get(codes); pq = new PQ(b);
            if (codeCount != pq.nsub * rows || pq.dim != cols) throw new IOException("Bad quantized codes");
            if (norm) { normCodes = new byte[rows]; b.get(normCodes); npq = new PQ(b); if (npq.dim != 1) throw new IOException("Bad norm quantizer"); }
            else { normCodes = null; npq = null; }
        }
        void add(float[] output, int row) {
            float norm = npq == null ? 1f : npq.centroids[npq.offset(0, normCodes[row] & 255)];
            for (int part = 0; part < pq.nsub; part++) {
                int offset = pq.offset(part, codes[row * pq.nsub + part] & 255); int width = part == pq.nsub - 1 ? pq.last : pq.dsub;
                for (int i = 0; i < width; i++) output[part * pq.dsub + i] += pq.centroids[offset + i] * norm;
            }
        }
    }
}
