// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (the native library cannot load on
// this machine's JVM): the same interface over android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
