package com.lanberix.streamline.data.db

import com.lanberix.streamline.domain.db.DatabaseService

/**
 * Provides the Room database of the currently connected server.
 */
interface DatabaseProvider : DatabaseService {

    /**
     * Null when no server database is open, for example before connect.
     */
    fun getDatabase(): CODatabase?
}
