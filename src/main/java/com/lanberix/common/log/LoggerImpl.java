/*
 * Filters and forwards log messages: each toX method tags its data with a LogLevel, and logData
 * either prints to standard output in TESTING mode or sends the masked text to the matching
 * LogWriter method when the shared LogConfig level allows.
 */
package com.lanberix.common.log;

import com.lanberix.streamline.domain.Logger;

public class LoggerImpl implements Logger {
    protected final LogConfig config;
    private final LogWriter writer;

    LoggerImpl(LogConfig config, LogWriter writer) {
        this.config = config;
        this.writer = writer;
    }

    @Override
    public void toDebug(Object data) {
        logData(data, LogLevel.DEBUG);
    }

    @Override
    public void toTrace(Object data) {
        logData(data, LogLevel.TRACE);
    }

    @Override
    public void toInfo(Object data){
        logData(data, LogLevel.INFO);
    }

    @Override
    public void toError(Object data){
        logData(data, LogLevel.ERROR);
    }

    @Override
    public void toWarn(Object data){
        logData(data, LogLevel.WARN);
    }

    private void logData(Object data, LogLevel toLevel){
        // null becomes the text "null" so masking and writing never receive a null.
        data = (data == null) ? "null" : data;

        int toCompare = toLevel.getLevel();

        if(config.logLevel == LogLevel.TESTING){
            System.out.println(masked(data));
            return;
        } else if(config.logLevel.getLevel() < toCompare) {
            return;
        }

        switch (toLevel){
            case INFO:
                writer.info(masked(data));
                break;
            case WARN:
                writer.warn(masked(data));
                break;
            case DEBUG:
                writer.debug(masked(data));
                break;
            case TRACE:
                writer.trace(masked(data));
                break;
            case ERROR:
                writer.error(masked(data));
                break;
        }
    }

    private Object masked(Object data) {
        // Throwables skip masking and reach the writer as objects.
        if (data instanceof Throwable) {
            return data;
        }
        return SecretMasker.mask(data.toString());
    }

}
