package com.lanberix.streamline.utils;

import java.io.Writer;
import java.util.Arrays;

/**
 * A Writer over a char buffer that can be wiped. While activated, it is the sink that
 * SecretCharsConverter writes secrets into on this thread: the converter writes a filler and then
 * overwrites it in place, so the secret never becomes a String.
 */
public class SecureCharSink extends Writer {

    private static final ThreadLocal<SecureCharSink> ACTIVE = new ThreadLocal<>();

    private char[] buffer = new char[256];
    private int length;

    /** The sink activated on this thread, or null. */
    public static SecureCharSink active() {
        return ACTIVE.get();
    }

    public void activate() {
        ACTIVE.set(this);
    }

    public void deactivate() {
        if (ACTIVE.get() == this) {
            ACTIVE.remove();
        }
    }

    public int length() {
        return length;
    }

    /** Replaces chars in place from position {@code start}; the written area must already exist. */
    public void overwrite(int start, char[] chars) {
        if (start < 0 || start + chars.length > length) {
            throw new IndexOutOfBoundsException("overwrite " + start + "+" + chars.length + " of " + length);
        }
        System.arraycopy(chars, 0, buffer, start, chars.length);
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        ensureCapacity(length + len);
        System.arraycopy(cbuf, off, buffer, length, len);
        length += len;
    }

    @Override
    public void write(int c) {
        ensureCapacity(length + 1);
        buffer[length++] = (char) c;
    }

    @Override
    public void write(String str, int off, int len) {
        ensureCapacity(length + len);
        str.getChars(off, off + len, buffer, length);
        length += len;
    }

    private void ensureCapacity(int capacity) {
        if (capacity <= buffer.length) {
            return;
        }
        char[] bigger = Arrays.copyOf(buffer, Math.max(capacity, buffer.length * 2));
        SecureChars.clear(buffer);
        buffer = bigger;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    /** Zeros everything written so far. */
    public void wipe() {
        SecureChars.clear(buffer);
        length = 0;
    }

    /** The UTF-8 bytes of what was written; the chars are wiped. */
    public byte[] toBytesAndWipe() {
        char[] content = Arrays.copyOf(buffer, length);
        try {
            return SecureChars.encodeUtf8(content);
        } finally {
            SecureChars.clear(content);
            wipe();
        }
    }
}
