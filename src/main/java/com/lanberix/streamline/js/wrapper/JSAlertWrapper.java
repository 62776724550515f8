/*
 * Host callback that shows a script alert with a message and type.
 */
package com.lanberix.streamline.js.wrapper;

public interface JSAlertWrapper{
    void alert(String message,int type);
}
