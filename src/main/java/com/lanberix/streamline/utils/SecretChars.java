package com.lanberix.streamline.utils;

/**
 * A secret held as chars, for fields that are serialized (see SecretCharsConverter): it is written
 * only through an active SecureCharSink and never read back.
 */
public final class SecretChars {

    private final char[] chars;

    private SecretChars(char[] chars) {
        this.chars = chars;
    }

    /** Wraps the array itself (no copy); clear(SecretChars) wipes it. */
    public static SecretChars of(char[] chars) {
        return new SecretChars(chars);
    }

    public char[] getChars() {
        return chars;
    }

    public static void clear(SecretChars secret) {
        if (secret != null) {
            SecureChars.clear(secret.chars);
        }
    }

    @Override
    public String toString() {
        return "SecretChars[***]";
    }
}
