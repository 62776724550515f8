/*
 * Describes one notification: its id, title and message, plus a hook called after delivery.
 */
package com.lanberix.streamline.notification;

public interface Notification {

    int getId();

    String getMessage();

    String getTitle();

    void onNotified();
}
