// Stand-in for SQLCipher for Android's net.sqlcipher.CursorWrapper: hands each call on to a cursor
// of the framework's android.database.sqlite, which the stand-in SQLiteDatabase opens.
package net.sqlcipher;

public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
