package com.lanberix.streamline.core.db;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.ByteArrayType;
import com.lanberix.streamline.utils.SecureChars;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Stores {@code char[]} secrets without materializing them as a JVM {@link String}.
 *
 * <p>The characters are UTF-8 encoded into a {@code BLOB}. They are decoded back into a {@code char[]} only inside a
 * thread-local {@linkplain #materializingSecret(SecretRead) read scope}; otherwise a read yields {@code null}.
 */
public class SecretCharsPersister extends ByteArrayType {

    private static final SecretCharsPersister SINGLETON = new SecretCharsPersister();

    private static final ThreadLocal<Boolean> MATERIALIZE_SECRET = new ThreadLocal<>();

    /** Returns the single {@code char[]} secret persister. */
    public static SecretCharsPersister getSingleton() {
        return SINGLETON;
    }

    /**
     * Runs a read with secret materialization enabled, so secret columns are decoded into {@code char[]} rather than
     * returned as {@code null}.
     *
     * @param read the read to execute inside the scope.
     * @throws SQLException if the read throws.
     */
    public static <T> T materializingSecret(SecretRead<T> read) throws SQLException {
        MATERIALIZE_SECRET.set(Boolean.TRUE);
        try {
            return read.read();
        } finally {
            // The entry is removed, not set to false, so nothing is left on the thread after the
            // scope ends, even if the read threw.
            MATERIALIZE_SECRET.remove();
        }
    }

    private SecretCharsPersister() {
        // No classes are associated, so this persister applies only to fields that name it
        // explicitly.
        super(SqlType.BYTE_ARRAY, new Class<?>[]{});
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return SecureChars.encodeUtf8((char[]) javaObject);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        // The raw bytes are cleared on every path, including when decoding is skipped or throws.
        byte[] encoded = (byte[]) sqlArg;
        try {
            // Outside a materializingSecret scope on this thread, the column reads as null.
            if (!Boolean.TRUE.equals(MATERIALIZE_SECRET.get())) {
                return null;
            }
            return SecureChars.trimTrailingNulls(SecureChars.decodeUtf8(encoded));
        } finally {
            SecureChars.clear(encoded);
        }
    }

    @Override
    public boolean dataIsEqual(Object fieldObj1, Object fieldObj2) {
        // Compares array contents, not array identity.
        return Arrays.equals((char[]) fieldObj1, (char[]) fieldObj2);
    }

    @Override
    public Object resultStringToJava(FieldType fieldType, String stringValue, int columnPos) throws SQLException {
        // String reads are always rejected, so the secret is never turned into a String.
        throw new SQLException("A secret char[] column can not be read as a String");
    }

    @Override
    public Class<?> getPrimaryClass() {
        return char[].class;
    }

    /**
     * A read executed inside a {@link #materializingSecret(SecretRead)} scope.
     */
    public interface SecretRead<T> {
        T read() throws SQLException;
    }

}
