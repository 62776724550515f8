/*
 * Declares a sync that takes a server, a custom object and a list of sync scopes, and may throw
 * StatusException.
 */
package com.lanberix.streamline.co.delegates

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.CSyncScope
import com.lanberix.streamline.core.exception.StatusException

interface FullScopeInstancesSynchronizer {

    @Throws(StatusException::class)
    fun sync(server: String, co: CustomObject, scopes: List<CSyncScope>)
}
