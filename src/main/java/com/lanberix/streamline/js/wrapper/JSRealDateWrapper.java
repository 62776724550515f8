/*
 * Host callbacks that supply real time and dates and format millisecond timestamps.
 */
package com.lanberix.streamline.js.wrapper;

public interface JSRealDateWrapper{
    Object getRealDate();

    long getRealTime();

    Object getRealDate(long timeInMillis);

    String dateToString(long timeInMillis);
}
