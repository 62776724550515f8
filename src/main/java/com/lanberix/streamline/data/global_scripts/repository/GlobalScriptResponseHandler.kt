/*
 * Declares the suspending step that persists a server's wrapped script response and returns an LCE
 * of the domain GlobalScript.
 */
package com.lanberix.streamline.data.global_scripts.repository

import com.lanberix.streamline.data.global_scripts.api.response.GlobalScriptResponse
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.repository.GlobalScript

interface GlobalScriptResponseHandler {

	suspend fun saveResponse(
			server: String,
			response: LCE<GlobalScriptResponse>
	): LCE<GlobalScript>
}
