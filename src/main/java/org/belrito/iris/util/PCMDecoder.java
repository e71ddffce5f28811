package org.belrito.iris.util;

import java.io.File;

/**
 * The native library loads once, when the class is first initialized. If it is missing, that fails
 * with UnsatisfiedLinkError.
 */
public class PCMDecoder {
    static {
        System.loadLibrary("adpcm");
    }

    private native boolean decodeToPCM(String input, String output, DecodeListener decodeProgress) throws Exception;

    /**
     * The temp file replaces the source only if it exists. The results of delete and rename are
     * ignored.
     */
    private void replaceFile(String fileName, String mTempFileName) {
        File sourceFile = new File(fileName);
        File distFile = new File(mTempFileName);
        if (distFile.exists()) {
            sourceFile.delete();
            distFile.renameTo(sourceFile);
        }
    }

    /**
     * Decodes an ADPCM file to PCM; without an output path the input file is replaced by the result.
     *
     * @param input  the ADPCM file
     * @param output the PCM file, or null to replace the input file
     * @throws Exception
     */
    public void decodeFile(String input, String output, DecodeListener listener) throws Exception {
        if (null == output) {
            // The temp file sits in the input's directory, so the later rename stays on one
            // filesystem.
            File temp = File.createTempFile("output", null, new File(input).getParentFile());
            output = temp.getAbsolutePath();
            if (decodeToPCM(input, output, listener)) {
                replaceFile(input, output);
            } else {
                // When decoding fails, the input stays untouched and the partial output is
                // removed.
                temp.delete();
            }
        } else {
            // With an explicit output, the decode result is not checked and the input is kept.
            decodeToPCM(input, output, listener);
        }
    }

    public interface DecodeListener {

    }
}
