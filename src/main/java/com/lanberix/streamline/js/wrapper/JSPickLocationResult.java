/*
 * Result of a location pick: a canceled flag plus the chosen location.
 */
package com.lanberix.streamline.js.wrapper;

public class JSPickLocationResult{
    public boolean canceled;
    public JSLocationWrapper location;
}
