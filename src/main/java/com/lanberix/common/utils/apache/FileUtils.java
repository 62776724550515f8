package com.lanberix.common.utils.apache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers in the manner of Apache Commons IO.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Moves a file, replacing the destination if it exists. A rename is tried first; across file
     * systems the file is copied and the source deleted.
     */
    public static void move(File source, File destination) throws IOException {
        if (source == null || destination == null) {
            throw new NullPointerException("Source and destination must not be null");
        }
        if (!source.exists()) {
            throw new IOException("Source '" + source + "' does not exist");
        }
        if (source.isDirectory()) {
            throw new IOException("Source '" + source + "' is a directory");
        }
        if (source.getCanonicalFile().equals(destination.getCanonicalFile())) {
            throw new IOException("Source '" + source + "' and destination '" + destination + "' are the same file");
        }
        // The old destination is kept aside until the move has succeeded, and put back if it fails.
        File backup = new File(destination.getPath() + ".bak");
        if (destination.exists() && !destination.renameTo(backup)) {
            throw new IOException("Destination '" + destination + "' cannot be replaced");
        }
        try {
            File parent = destination.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Destination directory '" + parent + "' cannot be created");
            }
            if (source.renameTo(destination)) {
                backup.delete();
                return;
            }
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            if (!source.delete()) {
                destination.delete();
                throw new IOException("Failed to delete original file '" + source + "' after copy to '" + destination + "'");
            }
        } catch (IOException e) {
            destination.delete();
            backup.renameTo(destination);
            throw e;
        }
        backup.delete();
    }
}
