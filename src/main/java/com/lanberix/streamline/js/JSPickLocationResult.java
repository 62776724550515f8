package com.lanberix.streamline.js;

/**
 * JSPickLocationResult is a convenience wrapper for passing location data to Js in a convenient way.
 *
 */
public class JSPickLocationResult {
    /**
     * Defaults are false and null until the caller fills them in.
     */
    public boolean canceled;
    public JSLocationWrapper location;
}
