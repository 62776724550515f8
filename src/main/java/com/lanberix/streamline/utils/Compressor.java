/*
 * Reads a whole GZIP byte array into memory and returns the unpacked bytes; both streams are
 * closed when the method ends, also when reading throws.
 */
package com.lanberix.streamline.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class Compressor {

    private Compressor() {
    }

    /** Unpacks GZIP-compressed bytes. */
    public static byte[] fromGZIP(byte[] compressed) throws IOException {
        // The output buffer starts at four times the compressed size and grows beyond that when
        // the data needs it.
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(compressed));
             ByteArrayOutputStream output = new ByteArrayOutputStream(compressed.length * 4)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KiB chunks until read returns -1 at the end of the data.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
