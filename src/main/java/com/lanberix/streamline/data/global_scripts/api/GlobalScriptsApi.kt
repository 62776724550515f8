/*
 * Declares two suspending calls, each taking a server string and returning an LCE: the full global
 * script set, or a reply holding only its hash.
 */
package com.lanberix.streamline.data.global_scripts.api

import com.lanberix.streamline.data.global_scripts.api.response.GlobalScriptResponse
import com.lanberix.streamline.data.global_scripts.api.response.GlobalScriptUpdatesResponse
import com.lanberix.streamline.domain.base.LCE

interface GlobalScriptsApi {

    suspend fun get(server: String): LCE<GlobalScriptResponse>
    suspend fun updates(server: String): LCE<GlobalScriptUpdatesResponse>
}
