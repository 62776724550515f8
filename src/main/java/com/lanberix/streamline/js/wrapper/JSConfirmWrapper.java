/*
 * Host callback that asks the user to confirm a message.
 */
package com.lanberix.streamline.js.wrapper;

public interface JSConfirmWrapper{
    Boolean confirm(String message);
}
