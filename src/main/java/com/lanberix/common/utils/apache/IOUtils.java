package com.lanberix.common.utils.apache;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers in the manner of Apache Commons IO.
 */
public final class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    /** Closes, ignoring null and any IOException. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // quietly
        }
    }

    /** Reads the stream to its end; the stream is not closed. */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /** Reads the stream to its end as UTF-8 text; the stream is not closed. */
    public static String toString(InputStream input) throws IOException {
        return new String(toByteArray(input), StandardCharsets.UTF_8);
    }
}
