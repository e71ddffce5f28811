/*
 * Checks that PCMDecoder.decodeFile rewrites a voicemail file in place. Each test first copies a
 * bundled IMA ADPCM WAV resource into the app's files directory. The first test reads the
 * rewritten header and samples back as little-endian values and compares them with the sine the
 * resource holds. The second overwrites the copy with a bare 44-byte header whose format field is
 * 1, and expects decoding to throw and leave the file untouched.
 */
package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class PCMDecoderTest {

    private File copyOfVoicemail() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voicemail.wav");
        try (InputStream in = getClass().getResourceAsStream("voicemail-ima-adpcm.wav")) {
            // REPLACE_EXISTING lets the copy overwrite any file already at this path.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    // voicemail-ima-adpcm.wav: 1200 samples of a 440 Hz sine (amplitude 10000, 8 kHz, mono), IMA ADPCM in
    // blocks of 256 bytes, the last block partial
    @Test
    public void imaAdpcmVoicemailIsReplacedByItsPcmSamples() throws Exception {
        File file = copyOfVoicemail();

        new PCMDecoder().decodeFile(file.getAbsolutePath(), null, null);

        // The offsets below follow the 44-byte canonical WAV header, with samples starting at byte
        // 44.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, wav.getShort(20));      // PCM
        assertEquals(1, wav.getShort(22));      // mono
        assertEquals(8000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(1200 * 2, wav.getInt(40));
        long error = 0;
        for (int i = 0; i < 1200; i++) {
            // For example, at i = 5 the expected sample is 10000·sin(2π·440·5/8000) =
            // 10000·sin(1.728) ≈ 9877.
            int expected = (int) Math.round(10000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            error += Math.abs(wav.getShort(44 + 2 * i) - expected);
        }
        // ADPCM is lossy, so only the mean absolute error per sample is bounded; the mean uses
        // integer division.
        assertTrue("mean error " + error / 1200, error / 1200 < 300);
    }

    @Test
    public void fileThatIsNotAdpcmIsRefusedAndKept() throws Exception {
        File file = copyOfVoicemail();
        byte[] pcm = new byte[44];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).putInt(0x46464952).putInt(36).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1);
        Files.write(file.toPath(), pcm);

        try {
            new PCMDecoder().decodeFile(file.getAbsolutePath(), null, null);
            // fail throws AssertionError, an Error rather than an Exception, so the catch below
            // does not swallow it.
            fail("a PCM file was decoded as ADPCM");
        } catch (Exception expected) {
        }
        assertEquals(44, file.length());
    }
}
