/*
 * Tests the WAV helpers on a one-second mono file written by PcmWav. WavInfo reads its frame count
 * and length, and the sample helper reads 16-bit values straight after a 44-byte header. WavGain
 * doubles samples but leaves full-scale ones at 32767, and WavTexture keeps the frame count. A
 * 50-byte file of zeros must make both WavInfo and WavGain fail with an IOException.
 */
package de.velnolin.translationtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.velnolin.translationtest.localvoice.PcmWav;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

public class WavChainTest {
    @Test public void pcmWavIsReadByWavInfoAndScaledByWavGain() throws Exception {
        File file = Files.createTempFile("pcm", ".wav").toFile();
        float[] samples = new float[22050];
        for (int i = 0; i < samples.length; i++) samples[i] = (float) (0.25 * Math.sin(i / 10.0));
        // An out-of-range sample; the assertion below expects PcmWav to clamp it to 32767.
        samples[1] = 2f;
        PcmWav.write(file, samples, 22050);
        WavInfo info = WavInfo.read(file);
        assertEquals(22050, info.frames);
        // 22050 frames at 22050 Hz give 1000 ms.
        assertEquals(1000.0, info.millis(), 0.001);
        assertEquals(32767, sample(file, 1));
        int before = sample(file, 20);
        WavGain.apply(file, 2);
        // Sample 20 is 0.25 * sin(2.0) ≈ 0.227, about 7449, so doubling gives about 14898, still
        // below full scale; the tolerance of 1 allows for rounding.
        assertEquals(before * 2, sample(file, 20), 1);
        assertEquals(32767, sample(file, 1));
        WavTexture.apply(file, "soft", 0.5);
        assertEquals(22050, WavInfo.read(file).frames);
        file.delete();
    }

    @Test public void brokenWavsAreRefused() throws Exception {
        File file = Files.createTempFile("bad", ".wav").toFile();
        Files.write(file.toPath(), new byte[50]);
        // The wrappers turn checked exceptions into IllegalStateException so that each call fits a
        // Runnable; the cause must still be the IOException.
        for (Runnable check : new Runnable[] {() -> wavInfo(file), () -> wavGain(file)}) {
            try { check.run(); throw new AssertionError(); } catch (IllegalStateException expected) { assertTrue(expected.getCause() instanceof java.io.IOException); }
        }
        file.delete();
    }

    private static void wavInfo(File file) { try { WavInfo.read(file); } catch (Exception e) { throw new IllegalStateException(e); } }
    private static void wavGain(File file) { try { WavGain.apply(file, 1); } catch (Exception e) { throw new IllegalStateException(e); } }

    private static int sample(File file, int index) throws Exception {
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            // Samples are little-endian 16-bit values after the 44-byte header; RandomAccessFile
            // reads big-endian, hence reverseBytes.
            wav.seek(44 + index * 2L);
            return Short.reverseBytes(wav.readShort());
        }
    }
}
