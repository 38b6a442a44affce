/*
 * Applies a "soft" or "rough" tone effect in place to a PCM WAV file, with the strength clamped to
 * 0 to 0.7. The chunk walk works like WavGain's: fmt values are captured, and the first data chunk
 * is checked and rewritten in frame-aligned blocks before returning. Each sample is converted to
 * roughly -1..1, shaped, clamped and written back at the same bit depth.
 */
package de.velnolin.translationtest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class WavTexture {
    public static void apply(File file, String name, double amount) throws IOException {
        double strength = Math.max(0, Math.min(0.7, amount));
        // These checks run before the file is opened, so neutral or zero strength never touches
        // the file, and an unknown name fails without reading it.
        if (strength == 0 || "neutral".equals(name)) return;
        if (!"soft".equals(name) && !"rough".equals(name)) throw new IOException("Unsupported texture");
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            if (wav.length() < 44 || !tag(wav).equals("RIFF")) throw new IOException("Texture needs a PCM WAV file");
            wav.skipBytes(4); // RIFF 크기 필드 — 검증에 쓰지 않음
            if (!tag(wav).equals("WAVE")) throw new IOException("Texture needs WAV audio");
            int format = -1, bits = -1, channels = 0, rate = 0;
            while (wav.getFilePointer() + 8 <= wav.length()) {
                String id = tag(wav);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(wav.readInt()));
                long next = wav.getFilePointer();
                if (size > wav.length() - next) throw new IOException("Invalid WAV length");
                if (id.equals("fmt ")) {
                    if (size < 16) throw new IOException("Invalid WAV format");
                    format = Short.toUnsignedInt(Short.reverseBytes(wav.readShort()));
                    channels = Short.toUnsignedInt(Short.reverseBytes(wav.readShort()));
                    rate = Integer.reverseBytes(wav.readInt());
                    wav.skipBytes(6); // byteRate/blockAlign 건너뜀
                    bits = Short.toUnsignedInt(Short.reverseBytes(wav.readShort()));
                } else if (id.equals("data")) {
                    if (format != 1 || (bits != 8 && bits != 16) || channels < 1 || channels > 8 || rate < 1000) throw new IOException("This voice's audio format cannot use texture");
                    int sampleBytes = bits / 8, frameSize = sampleBytes * channels;
                    if (size % frameSize != 0) throw new IOException("Invalid PCM frame length");
                    // 채널별 1차 저역 통과 필터 상태
                    double[] lowPass = new double[channels];
                    // The cutoff is min(0.4·rate, 5000 − 3000·strength). For example, strength 0.5
                    // at 22050 Hz gives min(8820, 3500) = 3500 Hz, so alpha = 1 −
                    // exp(−2π·3500/22050) ≈ 0.63, with grit 0.3 and blend 0.25.
                    double alpha = 1 - Math.exp(-2 * Math.PI * Math.min(rate * 0.4, 5000 - 3000 * strength) / rate), grit = 0.6 * strength, blend = strength * 0.5;
                    // The buffer holds whole frames only. For example, 16-bit mono with 3 channels
                    // has 6-byte frames, which gives 1365·6 = 8190 bytes, so every block starts on
                    // a frame boundary.
                    byte[] chunk = new byte[8192 / frameSize * frameSize];
                    while (size > 0) {
                        long position = wav.getFilePointer();
                        int read = (int) Math.min(chunk.length, size);
                        wav.readFully(chunk, 0, read);
                        for (int i = 0; i < read; i += sampleBytes) {
                            // The channel can come from the block offset only because each block
                            // starts at a frame boundary.
                            int channel = i / sampleBytes % channels;
                            // 16-bit values are divided by 32768 and 8-bit values are centred on
                            // 128 and divided by 128. For rough with grit 0.3, a sample of 0.5
                            // becomes 0.5 + 0.3·0.5·0.75 = 0.6125, while ±1 and 0 stay unchanged.
                            double sample = bits == 16 ? (short) (chunk[i] & 0xff | chunk[i + 1] << 8) / 32768.0 : ((chunk[i] & 0xff) - 128) / 128.0;
                            // rough: 완만한 포화 곡선을 더함, soft: 저역 통과 신호와 원신호를 섞음
                            if (name.equals("rough")) sample += grit * sample * (1 - sample * sample);
                            else {
                                // Each channel's filter state starts at 0 and carries across
                                // blocks, so the smoothing stays continuous through the whole data
                                // chunk.
                                lowPass[channel] += (sample - lowPass[channel]) * alpha;
                                sample = sample * (1 - blend) + lowPass[channel] * blend;
                            }
                            sample = Math.max(-1, Math.min(1, sample));
                            if (bits == 16) {
                                // A full-scale 1.0 becomes 32768, which is clamped to 32767.
                                int value = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * 32768)));
                                chunk[i] = (byte) value;
                                chunk[i + 1] = (byte) (value >> 8);
                            } else {
                                // A sample of 1.0 becomes 256, which is clamped to 255.
                                chunk[i] = (byte) Math.max(0, Math.min(255, Math.round(sample * 128) + 128L));
                            }
                        }
                        wav.seek(position);
                        wav.write(chunk, 0, read);
                        size -= read;
                    }
                    return;
                }
                wav.seek(next + size + (size & 1)); // RIFF 청크 정렬 규칙: 홀수 크기 청크는 패딩 바이트를 둔다
            }
            throw new IOException("No WAV audio data");
        }
    }

    private static String tag(RandomAccessFile wav) throws IOException {
        byte[] id = new byte[4];
        wav.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }
}
