/*
 * Reads a RIFF/WAVE file and walks its chunks to find the format, the optional sample count and
 * the data. It then decodes each IMA ADPCM block into 16-bit samples and writes them after a new
 * 44-byte PCM header. Decoding runs in Java on the calling thread. The listener argument is never
 * called, and the method either returns true or throws an IOException.
 */
package com.belrito.stubs.util;

import org.belrito.iris.util.PCMDecoder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for libadpcm behind PCMDecoder: decodes an IMA (DVI) ADPCM WAV file, as voice mail delivers it,
 * into a 16-bit PCM WAV file with the same channels and sample rate.
 */
@Implements(PCMDecoder.class)
public class ShadowPCMDecoder {

    private static final int WAVE_FORMAT_PCM = 0x0001;
    private static final int WAVE_FORMAT_IMA_ADPCM = 0x0011;

    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80,
            88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598,
            658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
            3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
            16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    @Implementation
    protected boolean decodeToPCM(String input, String output, PCMDecoder.DecodeListener decodeProgress) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Paths.get(input))).order(ByteOrder.LITTLE_ENDIAN);
        if (in.remaining() < 12 || in.getInt() != 0x46464952 /* RIFF */ || in.getInt(8) != 0x45564157 /* WAVE */) {
            throw new IOException("Not a WAV file: " + input);
        }
        in.position(12);

        int format = -1;
        int channels = 0;
        int sampleRate = 0;
        int blockAlign = 0;
        int totalSamples = -1;
        ByteBuffer data = null;
        while (in.remaining() >= 8 && data == null) {
            int id = in.getInt();
            int size = in.getInt();
            int start = in.position();
            if (size < 0 || size > in.remaining()) {
                size = in.remaining();
            }
            if (id == 0x20746d66 /* "fmt " */) {
                format = in.getShort(start) & 0xffff;
                channels = in.getShort(start + 2) & 0xffff;
                sampleRate = in.getInt(start + 4);
                blockAlign = in.getShort(start + 12) & 0xffff;
            } else if (id == 0x74636166 /* "fact" */) {
                totalSamples = in.getInt(start);
            } else if (id == 0x61746164 /* "data" */) {
                data = (ByteBuffer) in.slice().limit(size);
            }
            in.position(Math.min(in.limit(), start + size + (size & 1)));
        }

        if (format != WAVE_FORMAT_IMA_ADPCM) {
            throw new IOException("Not an IMA ADPCM WAV file (format " + format + "): " + input);
        }
        if (data == null || channels < 1 || blockAlign <= 4 * channels) {
            throw new IOException("Malformed IMA ADPCM WAV file: " + input);
        }

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] block = new byte[blockAlign];
        int decoded = 0;
        while (data.remaining() > 4 * channels && (totalSamples < 0 || decoded < totalSamples)) {
            int length = Math.min(blockAlign, data.remaining());
            data.get(block, 0, length);
            short[] samples = decodeBlock(block, length, channels);
            int frames = samples.length / channels;
            if (totalSamples >= 0) {
                frames = Math.min(frames, totalSamples - decoded);
            }
            for (int i = 0; i < frames * channels; i++) {
                pcm.write(samples[i] & 0xff);
                pcm.write((samples[i] >> 8) & 0xff);
            }
            decoded += frames;
        }

        byte[] pcmData = pcm.toByteArray();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0x46464952).putInt(36 + pcmData.length).putInt(0x45564157);
        header.putInt(0x20746d66).putInt(16).putShort((short) WAVE_FORMAT_PCM).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.putInt(0x61746164).putInt(pcmData.length);
        try (OutputStream out = new FileOutputStream(output)) {
            out.write(header.array());
            out.write(pcmData);
        }
        return true;
    }

    /**
     * Decodes one block: per channel a header (first sample, step index), then groups of 4 bytes per channel,
     * 8 samples each, low nibble first. Returns the samples interleaved.
     */
    private static short[] decodeBlock(byte[] block, int length, int channels) {
        int framesPerBlock = 1 + (length - 4 * channels) * 2 / channels;
        short[] out = new short[framesPerBlock * channels];
        int[] predictor = new int[channels];
        int[] index = new int[channels];
        for (int c = 0; c < channels; c++) {
            predictor[c] = (short) ((block[4 * c] & 0xff) | (block[4 * c + 1] << 8));
            index[c] = Math.max(0, Math.min(88, block[4 * c + 2] & 0xff));
            out[c] = (short) predictor[c];
        }
        int pos = 4 * channels;
        int frame = 1;
        while (pos + 4 * channels <= length || (channels == 1 && pos < length)) {
            for (int c = 0; c < channels; c++) {
                int bytes = channels == 1 ? Math.min(4, length - pos) : 4;
                for (int b = 0; b < bytes; b++) {
                    int value = block[pos + 4 * c + b] & 0xff;
                    for (int half = 0; half < 2; half++) {
                        int nibble = half == 0 ? value & 0x0f : value >> 4;
                        int f = frame + 2 * b + half;
                        int step = STEP_TABLE[index[c]];
                        int diff = step >> 3;
                        if ((nibble & 4) != 0) diff += step;
                        if ((nibble & 2) != 0) diff += step >> 1;
                        if ((nibble & 1) != 0) diff += step >> 2;
                        predictor[c] += (nibble & 8) != 0 ? -diff : diff;
                        predictor[c] = Math.max(-32768, Math.min(32767, predictor[c]));
                        index[c] = Math.max(0, Math.min(88, index[c] + INDEX_TABLE[nibble]));
                        if (f < framesPerBlock) {
                            out[f * channels + c] = (short) predictor[c];
                        }
                    }
                }
            }
            pos += 4 * channels;
            frame += 8;
        }
        return out;
    }
}
