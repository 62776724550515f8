// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement: a compiled
// statement of the framework's android.database.sqlite (run for real under Robolectric).
package net.sqlcipher.database;

public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void execute() {
        try {
            statement.execute();
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw SQLiteConstraintException.of(e);
        }
    }

    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw SQLiteConstraintException.of(e);
        }
    }

    public int executeUpdateDelete() {
        try {
            return statement.executeUpdateDelete();
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw SQLiteConstraintException.of(e);
        }
    }

    /**
     * These queries pass framework exceptions through unchanged, so a query with no row throws
     * android.database.sqlite.SQLiteDoneException here, where SQLCipher throws its own
     * net.sqlcipher.database.SQLiteDoneException.
     */
    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }

    public void close() {
        statement.close();
    }
}
