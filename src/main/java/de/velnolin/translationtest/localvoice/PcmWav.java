/*
 * Packs float audio into one little-endian buffer, a 44-byte RIFF/WAVE header followed by 16-bit
 * mono samples, and writes it to the file in a single call.
 */
package de.velnolin.translationtest.localvoice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes float samples as a 16-bit mono PCM WAV file. */
public final class PcmWav {
    private PcmWav() {}

    /** Samples are clamped to -1..1; NaN is written as silence. */
    public static void write(File file, float[] samples, int rate) throws IOException {
        int data = samples.length * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Sizes follow from two bytes per sample: 1,000 samples give a data size of 2000 and a
        // RIFF size of 2036. The fmt fields then declare PCM, one channel, rate*2 bytes per second
        // and 2-byte frames.
        wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + data).put("WAVE".getBytes("US-ASCII"));
        wav.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes("US-ASCII")).putInt(data);
        for (float sample : samples) {
            float value = Float.isNaN(sample) ? 0 : Math.max(-1, Math.min(1, sample));
            // Example: 0.5 becomes round(16383.5) = 16384, 2.0 clamps to 32767, and -1 gives
            // -32767.
            wav.putShort((short) Math.round(value * 32767));
        }
        try (OutputStream output = new FileOutputStream(file)) { output.write(wav.array()); }
    }
}
