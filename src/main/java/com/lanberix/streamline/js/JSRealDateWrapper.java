package com.lanberix.streamline.js;

/**
 * Interface for Js to fetch date and time from Java.
 */

public interface JSRealDateWrapper {
    /**
     * Fetch current system datetime as Js <code>Date</code>
     *
     * @return Current system datetime as date object
     */
    Object getRealDate();

    /**
     * Convert given datetime to a string
     *
     * @param dateTime Millisecond counter from 1 Jan 1970, GMT+0
     * @return Given datetime as <code>String</code>
     */
    String dateToString(long dateTime);

    /**
     * Fetch current system time as millisecond counter from 1 Jan 1970, GMT+0
     *
     * @return Millisecond counter of current system time
     */
    long getRealTime();

    /**
     * Fetch arbitrary datetime as Js <code>Date</code>
     *
     * @param dateTime Millisecond counter from 1 Jan 1970, GMT+0
     * @return Given chosen datetime as date object
     */
    Object getRealDate(long dateTime);
}
