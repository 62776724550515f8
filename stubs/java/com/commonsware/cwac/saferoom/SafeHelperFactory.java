// Stand-in for CWAC SafeRoom's com.commonsware.cwac.saferoom.SafeHelperFactory (Room over
// SQLCipher; not served by any registry here). It hands on to androidx.sqlite's
// FrameworkSQLiteOpenHelperFactory, so Room stores its rows in the framework's SQLite (run for real
// under Robolectric). The passphrase is taken and not used.
package com.commonsware.cwac.saferoom;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SafeHelperFactory implements SupportSQLiteOpenHelper.Factory {

    private final FrameworkSQLiteOpenHelperFactory delegate = new FrameworkSQLiteOpenHelperFactory();

    public SafeHelperFactory(char[] passphrase) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return delegate.create(configuration);
    }
}
