package com.lanberix.streamline.utils;

import android.text.Editable;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Helpers for secrets kept in char[] (and byte[]) rather than in immutable Strings, so they can be
 * wiped once used. Every method accepts null.
 */
public final class SecureChars {

    private SecureChars() {
    }

    /** Overwrites the chars with zeros. */
    public static void clear(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }

    /** Overwrites the bytes with zeros. */
    public static void clear(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /** Overwrites the text of an input field, then empties it. */
    public static void clear(Editable editable) {
        if (editable == null) {
            return;
        }
        int length = editable.length();
        if (length > 0) {
            char[] blank = new char[length];
            Arrays.fill(blank, ' ');
            editable.replace(0, length, new String(blank));
        }
        editable.clear();
    }

    public static boolean isEmpty(char[] chars) {
        return chars == null || chars.length == 0;
    }

    /** A fresh copy of the array, or null. */
    public static char[] copy(char[] chars) {
        return chars == null ? null : Arrays.copyOf(chars, chars.length);
    }

    /** The chars of a string in a fresh array, or null. */
    public static char[] copyOf(String value) {
        return value == null ? null : value.toCharArray();
    }

    /** A fresh copy of the array, or null. */
    public static char[] copyOf(char[] chars) {
        return copy(chars);
    }

    /** The text of an input field without leading and trailing white space, read without a String. */
    public static char[] readTrimmed(CharSequence text) {
        if (text == null) {
            return new char[0];
        }
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) <= ' ') {
            start++;
        }
        while (end > start && text.charAt(end - 1) <= ' ') {
            end--;
        }
        char[] result = new char[end - start];
        for (int i = start; i < end; i++) {
            result[i - start] = text.charAt(i);
        }
        return result;
    }

    /** UTF-8 bytes of the chars; the encoder's work buffer is wiped. */
    public static byte[] encodeUtf8(char[] chars) {
        if (chars == null) {
            return null;
        }
        CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer buffer;
        try {
            buffer = encoder.encode(CharBuffer.wrap(chars));
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] result = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        if (buffer.hasArray()) {
            clear(buffer.array());
        }
        return result;
    }

    /** Chars of UTF-8 bytes; the decoder's work buffer is wiped. */
    public static char[] decodeUtf8(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer buffer;
        try {
            buffer = decoder.decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException(e);
        }
        char[] result = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        if (buffer.hasArray()) {
            clear(buffer.array());
        }
        return result;
    }

    /** Drops the '\0' chars at the end (padding of a stored value); the input is wiped when a copy is made. */
    public static char[] trimTrailingNulls(char[] chars) {
        if (chars == null) {
            return null;
        }
        int end = chars.length;
        while (end > 0 && chars[end - 1] == '\0') {
            end--;
        }
        if (end == chars.length) {
            return chars;
        }
        char[] result = Arrays.copyOf(chars, end);
        clear(chars);
        return result;
    }

    /**
     * Turns the chars into a String, where an API (for example SharedPreferences) takes nothing
     * else. This is the one place a secret becomes an immutable String.
     */
    public static String toStringAtBoundary(char[] chars) {
        return chars == null ? null : new String(chars);
    }

    /** Compares in time that does not depend on where the arrays differ. Null matches nothing. */
    public static boolean matches(char[] a, char[] b) {
        if (a == null || b == null) {
            return false;
        }
        int diff = a.length ^ b.length;
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            char x = i < a.length ? a[i] : 0;
            char y = i < b.length ? b[i] : 0;
            diff |= x ^ y;
        }
        return diff == 0;
    }
}
