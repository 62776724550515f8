/*
 * Mutable settings shared by LoggerFactory and LoggerImpl; logLevel starts at TRACE, the most
 * permissive level, so every message passes.
 */
package com.lanberix.common.log;

public class LogConfig {

    public int countBigLogDataBytes;

    public LogLevel logLevel;

    public final boolean isDebugMode;

    public int maxBufferSize;

    public LogConfig(int countBigLogDataBytes, boolean isDebugMode, int buffer){
        this.countBigLogDataBytes = countBigLogDataBytes;
        this.isDebugMode = isDebugMode;
        this.logLevel = LogLevel.TRACE;
        maxBufferSize = buffer;
    }
}
