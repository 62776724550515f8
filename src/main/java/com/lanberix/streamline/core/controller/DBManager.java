/*
 * Connects and disconnects the database, prepares the user table, opens one user's tables and
 * returns a DAO typed by entity class.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.model.User;

public interface DBManager {

    void connectToDB();

    void disconnectFromDB();

    void initUserTable();

    void connectToTablesFor(
            final User user
    );

    <T, D extends GeneralDao<T, Integer>> D getDao(final Class<T> clazz);
}
