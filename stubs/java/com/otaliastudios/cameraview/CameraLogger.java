// Stand-in for otaliastudios CameraView 1.x's com.otaliastudios.cameraview.CameraLogger (the 1.x API is
// served by no registry here; only 2.x is). Hands the camera's log lines to the registered loggers.
package com.otaliastudios.cameraview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CameraLogger {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_ERROR = 3;

    public interface Logger {
        void log(int level, String tag, String message, Throwable throwable);
    }

    private static final List<Logger> loggers = new CopyOnWriteArrayList<>();

    private CameraLogger() {
    }

    public static void registerLogger(Logger logger) {
        loggers.add(logger);
    }

    public static void unregisterLogger(Logger logger) {
        loggers.remove(logger);
    }

    static void log(int level, String tag, String message, Throwable throwable) {
        for (Logger logger : loggers) {
            logger.log(level, tag, message, throwable);
        }
    }
}
