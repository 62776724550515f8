/*
 * Each call builds a new, independent notification manager bound to the given configuration.
 */
package com.lanberix.streamline.notification;

public class NotificationManagerFactory {

    public static NotificationManager makeNewInstance(Configuration configuration) {
        return new NotificationManagerImpl(configuration);
    }
}
