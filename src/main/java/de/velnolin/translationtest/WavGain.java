/*
 * Scales the amplitude of an existing PCM WAV file in place, with the gain clamped to 0 to 3.
 * apply walks the RIFF chunks and remembers the format code and bit depth from the fmt chunk. It
 * then rewrites the first data chunk in 8192-byte blocks, reading, scaling and overwriting each
 * block at its own position. A data chunk found before any fmt chunk fails the format check,
 * because format is still -1.
 */
package de.velnolin.translationtest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * 합성이 끝난 WAV(PCM)의 진폭만 바꾼다.
 * fmt 청크를 스캔해 data 청크를 찾고, 8/16비트 샘플을 제자리에서 덮어쓴다.
 */
public final class WavGain {
    public static void apply(File file, double gain) throws IOException {
        double safe = Math.max(0, Math.min(3, gain));
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            if (wav.length() < 44 || !tag(wav).equals("RIFF")) throw new IOException("Keine WAV-Datei");
            wav.skipBytes(4); // RIFF 크기 필드 — 검증에 쓰지 않음
            if (!tag(wav).equals("WAVE")) throw new IOException("Kein WAV-Audio");
            int format = -1, bits = -1;
            // A chunk header needs 8 bytes, an id plus a little-endian size, so a shorter tail
            // ends the walk.
            while (wav.getFilePointer() + 8 <= wav.length()) {
                String id = tag(wav);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(wav.readInt()));
                long next = wav.getFilePointer();
                // Rejecting sizes past the end of the file keeps readFully and the skip seek
                // inside the file.
                if (size > wav.length() - next) throw new IOException("Ungültige WAV-Länge");
                if (id.equals("fmt ")) {
                    if (size < 16) throw new IOException("Ungültiges WAV-Format");
                    format = Short.toUnsignedInt(Short.reverseBytes(wav.readShort()));
                    wav.skipBytes(12); // channels/sampleRate/byteRate/blockAlign — 이 루틴은 손대지 않음
                    bits = Short.toUnsignedInt(Short.reverseBytes(wav.readShort()));
                } else if (id.equals("data")) {
                    if (format != 1 || (bits != 16 && bits != 8)) throw new IOException("This voice does not produce 8-bit or 16-bit PCM WAV audio");
                    byte[] chunk = new byte[8192];
                    while (size > 0) {
                        long position = wav.getFilePointer();
                        int read = (int) Math.min(chunk.length, size);
                        // Because 8192 is even, this only trips on the last block of a data chunk
                        // with an odd length.
                        if (bits == 16 && (read & 1) != 0) throw new IOException("Ungültige PCM-Länge");
                        wav.readFully(chunk, 0, read);
                        for (int i = 0; i < read; i += bits / 8) {
                            if (bits == 16) {
                                // Little-endian bytes are rebuilt, and the short cast restores the
                                // sign. For example, bytes 0x10 0x27 give 10000; a gain of 1.5
                                // makes 15000, and results beyond the 16-bit range are clamped.
                                int value = (short) (chunk[i] & 0xff | chunk[i + 1] << 8);
                                value = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value * safe)));
                                chunk[i] = (byte) value;
                                chunk[i + 1] = (byte) (value >> 8);
                            } else {
                                // 8-bit PCM is unsigned and centred on 128. For example, byte 200
                                // gives +72; with gain 2 that is 144, plus 128 is 272, clamped to
                                // 255.
                                chunk[i] = (byte) Math.max(0, Math.min(255, Math.round(((chunk[i] & 0xff) - 128) * safe) + 128L));
                            }
                        }
                        // readFully moved the pointer past the block, so it must return to the
                        // block's start before overwriting.
                        wav.seek(position);
                        wav.write(chunk, 0, read);
                        size -= read;
                    }
                    // Only the first data chunk is processed; any later chunks stay unchanged.
                    return;
                }
                wav.seek(next + size + (size & 1)); // RIFF 청크 정렬 규칙: 홀수 크기 청크는 패딩 바이트를 둔다
            }
            throw new IOException("WAV ohne Audio-Daten");
        }
    }

    private static String tag(RandomAccessFile wav) throws IOException {
        byte[] id = new byte[4];
        wav.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }
}
