// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper: opens the named
// database file through the stand-in SQLiteDatabase (the framework's SQLite; the password is taken
// and not used) and runs onConfigure / onCreate / onUpgrade / onDowngrade / onOpen by the stored
// version, as the framework's SQLiteOpenHelper does.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int newVersion;
    private SQLiteDatabase database;
    private boolean initializing;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.newVersion = version;
    }

    public String getDatabaseName() {
        return name;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return getDatabase(password);
    }

    public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
        return getDatabase(password == null ? null : new String(password));
    }

    /** As in SQLCipher, a readable database is the writable one (the file is opened read-write). */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getDatabase(password);
    }

    public synchronized SQLiteDatabase getReadableDatabase(char[] password) {
        return getDatabase(password == null ? null : new String(password));
    }

    private SQLiteDatabase getDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        if (initializing) {
            throw new IllegalStateException("getDatabase called recursively");
        }
        SQLiteDatabase db = null;
        try {
            initializing = true;
            if (name == null) {
                db = SQLiteDatabase.create(factory, password);
            } else {
                File file = context.getDatabasePath(name);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), password, factory);
            }
            onConfigure(db);
            int version = db.getVersion();
            if (version != newVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else if (version > newVersion) {
                        onDowngrade(db, version, newVersion);
                    } else {
                        onUpgrade(db, version, newVersion);
                    }
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
            database = db;
            return db;
        } finally {
            initializing = false;
            if (db != null && db != database) {
                db.close();
            }
        }
    }

    public synchronized void close() {
        if (initializing) {
            throw new IllegalStateException("Closed during initialization");
        }
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new android.database.sqlite.SQLiteException(
                "Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }
}
