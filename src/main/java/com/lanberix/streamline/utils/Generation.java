package com.lanberix.streamline.utils;

import com.lanberix.streamline.core.controller.ConfigProvider;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Local identifiers. A record made on this device gets a negative id (the server's ids are
 * positive; a negative id marks a record not yet synchronized), counted down in the device-wide
 * settings so ids never repeat.
 */
public final class Generation {

    private static final String KEY_LAST_CUSTOM_INSTANCE_ID = "generation_last_custom_instance_id";
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Generation() {
    }

    public static synchronized int newCustomInstanceID(ConfigProvider configProvider) {
        int last = configProvider.getIntBy(KEY_LAST_CUSTOM_INSTANCE_ID, 0, false);
        int next = Math.min(last, 0) - 1;
        configProvider.putInt(KEY_LAST_CUSTOM_INSTANCE_ID, next, false);
        return next;
    }

    public static UUID generateRequestID() {
        return UUID.randomUUID();
    }

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }
}
