package com.lanberix.streamline.utils;

/**
 * JSON string escaping for secrets held in char[], without going through a String. The escaping
 * is the one Gson's JsonWriter applies to string values (no HTML escaping).
 */
public final class SecureJson {

    private static final char FILLER = '*';

    private SecureJson() {
    }

    /** The chars escaped for the inside of a JSON string (without the quotes). */
    public static char[] escape(char[] chars) {
        int size = 0;
        for (char c : chars) {
            size += escapedLength(c);
        }
        char[] result = new char[size];
        int pos = 0;
        for (char c : chars) {
            switch (c) {
                case '"': result[pos++] = '\\'; result[pos++] = '"'; break;
                case '\\': result[pos++] = '\\'; result[pos++] = '\\'; break;
                case '\t': result[pos++] = '\\'; result[pos++] = 't'; break;
                case '\b': result[pos++] = '\\'; result[pos++] = 'b'; break;
                case '\n': result[pos++] = '\\'; result[pos++] = 'n'; break;
                case '\r': result[pos++] = '\\'; result[pos++] = 'r'; break;
                case '\f': result[pos++] = '\\'; result[pos++] = 'f'; break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        result[pos++] = '\\';
                        result[pos++] = 'u';
                        result[pos++] = hex(c >> 12);
                        result[pos++] = hex(c >> 8);
                        result[pos++] = hex(c >> 4);
                        result[pos++] = hex(c);
                    } else {
                        result[pos++] = c;
                    }
            }
        }
        return result;
    }

    /** A placeholder string of the given length that JsonWriter writes unescaped. */
    public static String filler(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(FILLER);
        }
        return builder.toString();
    }

    private static int escapedLength(char c) {
        switch (c) {
            case '"': case '\\': case '\t': case '\b': case '\n': case '\r': case '\f':
                return 2;
            default:
                return c < 0x20 || c == '\u2028' || c == '\u2029' ? 6 : 1;
        }
    }

    private static char hex(int value) {
        return "0123456789abcdef".charAt(value & 0xf);
    }
}
