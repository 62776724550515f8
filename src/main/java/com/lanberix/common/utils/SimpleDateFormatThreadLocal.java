/*
 * Formats dates through a per-thread SimpleDateFormat built lazily from the stored pattern and
 * locale, so callers can share one instance of this class across threads.
 */
package com.lanberix.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps one SimpleDateFormat per thread, since SimpleDateFormat is not thread safe.
 */

public class SimpleDateFormatThreadLocal extends ThreadLocal<SimpleDateFormat> {
    private String pattern;
    private Locale locale;

    public SimpleDateFormatThreadLocal(String pattern, Locale locale) {
        this.pattern = pattern;
        this.locale = locale;
    }

    /**
     * Runs on a thread's first get(), so every thread's formatter starts with the same pattern and
     * locale.
     */
    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat(pattern, locale);
    }

    public String format(Date date) {
        SimpleDateFormat simpleDateFormat = get();
        // get() normally returns the initialValue formatter; the fallback only covers a thread
        // that explicitly stored null, and that throwaway formatter ignores any time zone set
        // earlier.
        return (simpleDateFormat != null)
                ? simpleDateFormat.format(date)
                : new SimpleDateFormat(pattern, locale).format(date);
    }

    /**
     * Only the calling thread's formatter changes; other threads keep their own zone.
     */
    public void setTimeZone(TimeZone timeZone) {
        SimpleDateFormat simpleDateFormat = get();
        if (simpleDateFormat != null) {
            simpleDateFormat.setTimeZone(timeZone);
        }
    }
}
