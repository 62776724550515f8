/*
 * Sets system properties that select ORMLite's local logger at ERROR level, and points its log
 * file at /dev/null when that path can be opened for writing.
 */
package com.lanberix.ormlitesqlcipher.utils;

import com.j256.ormlite.logger.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public final class OrmLiteLogSilencer {

    private static final String LOCAL_LOG_TYPE = "LOCAL";
    private static final String NULL_DEVICE = "/dev/null";

    private OrmLiteLogSilencer() {
    }

    /**
     * These properties only affect code that reads them after this call.
     */
    public static void install() {
        System.setProperty("com.j256.ormlite.logger.type", LOCAL_LOG_TYPE);
        System.setProperty("com.j256.ormlite.logger.level", Log.Level.ERROR.name());
        if (isWritable(NULL_DEVICE)) {
            System.setProperty("com.j256.ormlite.logger.file", NULL_DEVICE);
        }
    }

    /**
     * Tests whether the path can be written by opening a PrintStream on it and closing it straight
     * away; a FileNotFoundException means it cannot.
     */
    private static boolean isWritable(String path) {
        PrintStream stream = null;
        try {
            stream = new PrintStream(new File(path));
            return true;
        } catch (FileNotFoundException device) {
            return false;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }
}
