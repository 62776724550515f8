/*
 * Stores and looks up User rows by server plus login or id, and manages each row's password
 * column. Password readers go through loadStoredPassword, which returns a char array or null, and
 * callers clear that array in finally blocks once done. The mutating methods here catch
 * SQLException and only log it, while the lookup methods pass it on. createOrUpdateKeepingPassword
 * uses loadStoredPassword so that saving a user without a password keeps the one already stored.
 */
package com.lanberix.streamline.core.db;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.SecureChars;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

@SuppressWarnings({"WeakerAccess", "unused"})
public class UserDao extends GeneralDao<User, Integer> {

    private final Logger log = LoggerFactory.getLogger(UserDao.class);

    public UserDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, User.class);
    }

    // Turns every text-typed password value into a BLOB using SQLite's typeof and CAST. NULL and
    // BLOB values are left alone, so a second run changes no rows. A failure is logged, not
    // thrown.
    public void migrateStoredPasswordsToBlob() {
        String table = getTableInfo().getTableName();
        try {
            executeRawNoArgs(String.format(
                    "UPDATE %1$s SET %2$s = CAST(%2$s AS BLOB) WHERE typeof(%2$s) = 'text'",
                    table, "password"));
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    public void clearStoredPassword(String server, String login) {
        try {
            UpdateBuilder<User, Integer> builder = updateBuilder();
            // The raw NULL expression writes SQL NULL; if no row matches both server and login,
            // nothing changes.
            builder.updateColumnExpression("password", "NULL");
            builder.where().eq("server", server).and().eq("login", login);
            builder.update();
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    // Returns null, after logging, when no row matches, when more than one matches, or on a
    // database error.
    public char[] loadStoredPassword(String server, String login) {
        try {
            return SecretCharsPersister.materializingSecret(() -> {
                User user = loadUserBy(server, login);
                // The copy is taken before clearPassword runs on the loaded entity, so the caller
                // gets the array from SecureChars.copy, not the entity's own field.
                char[] password = SecureChars.copy(user.getPassword());
                user.clearPassword();
                return password;
            });
        } catch (SQLException | NoSuchElementException e) {
            log.toError(e);
            return null;
        }
    }

    public boolean hasStoredPassword(String server, String login) {
        char[] password = loadStoredPassword(server, login);
        try {
            return !SecureChars.isEmpty(password);
        } finally {
            // Runs after the result is computed, so the loaded copy is wiped whatever the check
            // returns or throws.
            SecureChars.clear(password);
        }
    }

    public boolean matchesStoredPassword(String server, String login, char[] password) {
        char[] stored = loadStoredPassword(server, login);
        try {
            return SecureChars.matches(password, stored);
        } finally {
            // Only the stored copy is cleared here; the password passed in stays the caller's to
            // clear.
            SecureChars.clear(stored);
        }
    }

    // The server is bound as a parameter, and rows whose password is NULL or zero-length are
    // skipped. queryRaw yields each row as strings, so the first column is parsed back into an
    // Integer.
    public List<Integer> loadIdsWithStoredPassword(String server) throws SQLException {
        String query = String.format(
                "SELECT %1$s FROM %2$s WHERE %3$s = ? AND %4$s IS NOT NULL AND length(%4$s) > 0",
                "id", getTableInfo().getTableName(),
                "server", "password");
        List<Integer> ids = new ArrayList<>();
        GenericRawResults<String[]> results = queryRaw(query, server);
        try {
            for (String[] row : results.getResults()) {
                ids.add(Integer.valueOf(row[0]));
            }
        } finally {
            // Closes the results even if parsing a row throws.
            results.close();
        }
        return ids;
    }

    // createOrUpdate writes every mapped column, so a user without a password would overwrite the
    // stored one. This path loads the stored password and puts it on the entity for the save; if
    // none is stored, the row is saved without one.
    public void createOrUpdateKeepingPassword(User user) throws SQLException {
        if (user.hasPassword()) {
            createOrUpdate(user);
            return;
        }

        char[] stored = loadStoredPassword(user.getServer(), user.getLogin());
        try {
            user.setPassword(stored);
            createOrUpdate(user);
        } finally {
            // Strips the password from the caller's object and wipes the loaded copy even if the
            // save throws, so the object leaves with no password, as it arrived.
            user.setPassword(null);
            SecureChars.clear(stored);
        }
    }

    // Exactly one match is required: none throws NoSuchElementException, two or more throw
    // SQLException.
    public User loadUserBy(String server, String login) throws SQLException {
        PreparedQuery<User> queryStatement = prepareLoadUserBy(server, login);
        List<User> users = query(queryStatement);

        if (users == null || users.isEmpty())
            throw new NoSuchElementException("User with specified login and password not found");
        else if (users.size() > 1)
            throw new SQLException("Users table can not contain more than one user with same name");
        else
            return users.get(0);
    }

    public User loadUserBy(String server, int id) throws SQLException {
        PreparedQuery<User> queryStatement = prepareLoadUserBy(server, id);
        List<User> users = query(queryStatement);

        if (users == null || users.isEmpty())
            throw new NoSuchElementException("User with specified login and password not found");
        else if (users.size() > 1)
            throw new SQLException("Users table can not contain more than one user with same name");
        else
            return users.get(0);
    }

    // Wrapping the values in SelectArg binds them as statement parameters instead of writing them
    // into the SQL text.
    PreparedQuery<User> prepareLoadUserBy(String server, String login) throws SQLException {
        QueryBuilder<User, Integer> queryBuilder = queryBuilder();
        queryBuilder.where()
                .eq("server", new SelectArg(server))
                .and()
                .eq("login", new SelectArg(login));

        return queryBuilder.prepare();
    }

    PreparedQuery<User> prepareLoadUserBy(String server, int id) throws SQLException {
        QueryBuilder<User, Integer> queryBuilder = queryBuilder();
        queryBuilder.where()
                .eq("server", new SelectArg(server))
                .and()
                .eq("id", new SelectArg(id));

        return queryBuilder.prepare();
    }

    public User getLastLoggedInUser(String server) throws SQLException {
        QueryBuilder<User, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("server", server);

        // false sorts by time descending, so the first row is the user with the largest time for
        // this server; an empty result throws NoSuchElementException.
        queryBuilder.orderBy("time", false);

        PreparedQuery<User> queryStatement = queryBuilder.prepare();
        List<User> users = query(queryStatement);

        if (users.isEmpty()) {
            throw new NoSuchElementException("No one logged in user found");
        } else {
            return users.get(0);
        }
    }

    public void deleteUser(String server, int id) {
        // Both server and id must match; a failure is logged, not thrown.
        DeleteBuilder<User, Integer> deleteBuilder = deleteBuilder();
        try {
            deleteBuilder.where()
                    .eq("server", server)
                    .and()
                    .eq("id", id);
            deleteBuilder.delete();
        } catch (SQLException e) {
            log.toError(e);
        }
    }

}
