/*
 * Exercises DBManagerImpl on the database file it keeps for one host. Before each test the host
 * setting is written, the multi-server configuration is refreshed and the manager is taken from
 * the injector; connect() then runs connectToDB followed by initUserTable. The tests check that a
 * stored user survives a disconnect and reconnect, that a stored database version different from
 * DBHelper.version erases the data and resets the version, and that the users table migration run
 * from CODatabase keeps existing rows.
 */
package com.lanberix.streamline.core.controller.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.db.UserDao;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.data.db.CODatabase;
import com.lanberix.streamline.testing.Providers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The encrypted local database as the login opens it (LoginProviderImpl.preLoginInitialization:
 * connectToDB, initUserTable) and as UserProviderImpl stores a user: DBHelper's ORMLite over the
 * SQLCipher adapter, a file per server, kept across reconnects while the stored database version
 * matches and erased when it does not.
 */
@RunWith(RobolectricTestRunner.class)
public class DBManagerImplTest {

    @Rule
    public final TestRule preferences = Providers.preferencesThenStop();

    private static final String HOST = "db.streamline.test";

    private ConfigProviderImpl configProvider;
    private DBManagerImpl dbManager;

    @Before
    public void pointAtServer() {
        configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        // The host must be stored before updateConfiguration so the manager opens the file named
        // after HOST.
        configProvider.putString("settingHost", HOST, false);
        DependencyInjector.getInstance(MultiServerProviderImpl.class).updateConfiguration();
        dbManager = DependencyInjector.getInstance(DBManagerImpl.class);
    }

    @Test
    public void userStoredIsReadBackAfterReconnect() throws Exception {
        connect();
        User user = new User(HOST, "tech", "tech-pass".toCharArray());
        user.setName("Tess");
        // The user is written with a password here; later checks compare against these same
        // characters.
        userDao().createOrUpdateKeepingPassword(user);

        // Disconnecting and connecting again makes the later reads come from the file, not from a
        // connection left open.
        dbManager.disconnectFromDB();
        connect();

        Application app = RuntimeEnvironment.getApplication();
        assertTrue("one database file per server", app.getDatabasePath(HOST).exists());
        User loaded = userDao().loadUserBy(HOST, "tech");
        assertEquals("Tess", loaded.getName());
        // Both a match and a mismatch are checked, so a method that always answers true would
        // fail.
        assertTrue(userDao().matchesStoredPassword(HOST, "tech", "tech-pass".toCharArray()));
        assertFalse(userDao().matchesStoredPassword(HOST, "tech", "wrong".toCharArray()));

        // Saving the user again without a password keeps the stored one (UserProviderImpl's save).
        User again = new User(HOST, "tech", null);
        // A user built with a null password stands for a save that carries no password.
        again.setName("Tessa");
        userDao().createOrUpdateKeepingPassword(again);
        assertEquals("Tessa", userDao().loadUserBy(HOST, "tech").getName());
        // The stored password is still the first one, so the null did not overwrite it.
        assertArrayEquals("tech-pass".toCharArray(), userDao().loadStoredPassword(HOST, "tech"));
    }

    @Test
    public void databaseOfAnotherVersionIsErased() throws Exception {
        connect();
        userDao().createOrUpdateKeepingPassword(new User(HOST, "tech", "tech-pass".toCharArray()));
        dbManager.disconnectFromDB();

        // Storing DBHelper.version + 1 makes the versions differ on the next connect; if
        // DBHelper.version were 5, 6 is stored here and 5 is expected afterwards.
        configProvider.putInt("config_database_version_code", DBHelper.version + 1, false);
        connect();

        // The user written before the version change is gone, so the reconnect did not keep the
        // old data.
        assertTrue(userDao().queryForEq("login", "tech").isEmpty());
        assertEquals(DBHelper.version, configProvider.getIntBy("config_database_version_code", -1, false));
    }

    @Test
    public void storedUserIsKeptWhenTheUsersTableIsRebuilt() throws Exception {
        connect();
        User user = new User(HOST, "tech", null);
        user.setName("Tess");
        userDao().createOrUpdateKeepingPassword(user);
        dbManager.disconnectFromDB();

        // The step Room runs when it upgrades a co_db from 17 to 18: every host's users table is
        // rebuilt. The Room database itself is not touched by it.
        SupportSQLiteDatabase room = (SupportSQLiteDatabase) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SupportSQLiteDatabase.class}, (proxy, method, args) -> null);
        new CODatabase.COMigration17to18().migrate(room);

        // The file is opened directly through DBHelper with its own password, so the check reads
        // the rebuilt table with raw SQL instead of through the DAO.
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication(), HOST, false);
        SQLiteDatabase db = helper.getReadableDatabase(helper.getPassword());
        try (Cursor cursor = db.rawQuery("SELECT name FROM users WHERE login = 'tech'", null)) {
            assertTrue("the user's row is copied into the new table", cursor.moveToFirst());
            assertEquals("Tess", cursor.getString(0));
        } finally {
            db.close();
        }
    }

    /**
     * initUserTable comes after connectToDB; both tests reconnect through this same pair.
     */
    private void connect() {
        dbManager.connectToDB();
        dbManager.initUserTable();
    }

    private UserDao userDao() {
        // getDao is used generically here: the User class yields a UserDao without a cast.
        return dbManager.getDao(User.class);
    }
}
