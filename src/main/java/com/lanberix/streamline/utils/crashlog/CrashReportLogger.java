package com.lanberix.streamline.utils.crashlog;

import android.content.Context;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

import java.util.Map;

/**
 * Writes every field of an ACRA crash report to the app's own log files, so the crash is in the
 * day's log that the user can share.
 */
public class CrashReportLogger implements ReportSender {
    private static final Logger log = LoggerFactory.getLogger(CrashReportLogger.class);

    /** ACRA 4.9's form of ReportSender.send. */
    public void send(Context context, CrashReportData report) {
        send(report);
    }

    /** ACRA 4.5's form of ReportSender.send. */
    public void send(CrashReportData report) {
        StringBuilder builder = new StringBuilder("Crash report:");
        for (Map.Entry<ReportField, ?> entry : report.entrySet()) {
            builder.append('\n').append(entry.getKey()).append(": ").append(entry.getValue());
        }
        log.toError(builder.toString());
    }
}
