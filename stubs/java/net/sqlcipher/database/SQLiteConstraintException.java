// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteConstraintException: thrown by
// the stand-in SQLiteDatabase / SQLiteStatement where the framework's SQLite reports a constraint
// violation. It extends the framework's exception, so catches of either type see it.
package net.sqlcipher.database;

public class SQLiteConstraintException extends android.database.sqlite.SQLiteConstraintException {

    public SQLiteConstraintException() {
        super();
    }

    public SQLiteConstraintException(String error) {
        super(error);
    }

    static SQLiteConstraintException of(android.database.sqlite.SQLiteConstraintException e) {
        SQLiteConstraintException wrapped = new SQLiteConstraintException(e.getMessage());
        wrapped.initCause(e);
        return wrapped;
    }
}
