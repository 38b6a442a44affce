/*
 * Reads a PCM WAV header without changing the file and reports the data chunk's byte length, frame
 * count and sample rate, from which millis derives the duration. read bounds its chunk walk by the
 * size declared in the RIFF header rather than by the file length. It checks the fmt values only
 * when it reaches the data chunk.
 */
package de.velnolin.translationtest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

final class WavInfo {
    final long bytes, frames;
    final int rate;

    WavInfo(long bytes, long frames, int rate) {
        this.bytes = bytes;
        this.frames = frames;
        this.rate = rate;
    }

    /**
     * For example, 48000 frames at 24000 Hz give 2000 ms; instances built by read always have a
     * rate of at least 1000.
     */
    double millis() {
        return frames * 1000.0 / rate;
    }

    static WavInfo read(File file) throws IOException {
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            if (wav.length() < 44 || !tag(wav).equals("RIFF")) throw new IOException("Invalid WAV");
            // The declared size excludes the 8-byte RIFF id and size field. For example, a
            // declared size of 36 gives an end of 44, and a file shorter than that is rejected.
            long riffEnd = Integer.toUnsignedLong(Integer.reverseBytes(wav.readInt())) + 8;
            if (riffEnd > wav.length() || !tag(wav).equals("WAVE")) throw new IOException("Incomplete WAV");
            int format = 0, channels = 0, rate = 0, bits = 0;
            while (wav.getFilePointer() + 8 <= riffEnd) { // 알 수 없는 청크는 건너뜀
                String id = tag(wav);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(wav.readInt()));
                long next = wav.getFilePointer();
                if (size > riffEnd - next) throw new IOException("Incomplete PCM chunk");
                if (id.equals("fmt ")) {
                    if (size < 16) throw new IOException("Invalid format");
                    format = Short.toUnsignedInt(Short.reverseBytes(wav.readShort()));
                    channels = Short.toUnsignedInt(Short.reverseBytes(wav.readShort()));
                    // The rate is read as signed, so a value with the high bit set becomes
                    // negative and fails the rate < 1000 check.
                    rate = Integer.reverseBytes(wav.readInt());
                    wav.skipBytes(6); // byteRate/blockAlign 건너뜀
                    bits = Short.toUnsignedInt(Short.reverseBytes(wav.readShort()));
                } else if (id.equals("data")) {
                    // The checks short-circuit, so a data chunk before fmt leaves format 0 and
                    // bits 0, and it fails before the modulo by zero is reached. For example,
                    // 16-bit stereo gives 4-byte frames, and 8000 bytes give 2000 frames.
                    int sampleBytes = bits / 8;
                    if (format != 1 || channels < 1 || channels > 8 || rate < 1000 || (bits != 8 && bits != 16) || size % (sampleBytes * channels) != 0) throw new IOException("Unsupported PCM");
                    return new WavInfo(size, size / (channels * sampleBytes), rate);
                }
                wav.seek(next + size + (size & 1)); // RIFF 청크 정렬 규칙: 홀수 크기 청크는 패딩 바이트를 둔다
            }
            throw new IOException("No PCM data");
        }
    }

    private static String tag(RandomAccessFile wav) throws IOException {
        byte[] id = new byte[4];
        wav.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }
}
