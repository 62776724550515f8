package com.lanberix.common.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Мінімальний shared-маскер чутливих даних у рядках логу.
 *
 * Зараз покриває лише JWT-подібні токени.
 */
public final class SecretMasker {

    /**
     * A JWT-like token is any text starting with "eyJ" followed by three dot-separated parts,
     * where only the middle part must be non-empty. For example, "key eyJa.b.c end" becomes "key
     * [Filtered] end".
     */
    public static final String FILTERED_VALUE = "[Filtered]";
    private static final String JWT_MARKER = "eyJ";
    private static final Pattern JWT_PATTERN =
        Pattern.compile("eyJ[A-Za-z0-9_=+/-]*\\.[A-Za-z0-9_=+/-]+\\.[A-Za-z0-9_=+/-]*");

    private SecretMasker() {
    }

    /**
     * Приймає рядок-повідомлення і заміняє кожен JWT-подібний токен у ньому на FILTERED_VALUE.
     * Якщо маскувати нічого, повертає той самий рядок.
     */
    public static String mask(String message) {
        // A cheap substring test, so most messages skip the regex entirely.
        if (message == null || !message.contains(JWT_MARKER)) {
            return message;
        }
        Matcher matcher = JWT_PATTERN.matcher(message);
        return matcher.replaceAll(FILTERED_VALUE);
    }
}
