@file:JvmName("GlobalScriptEntityMapperKt")

package com.lanberix.streamline.data.global_scripts.repository

import com.lanberix.streamline.data.global_scripts.api.response.GlobalScriptResponse
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptEntity

/**
 * Throws IllegalArgumentException when the response hash is null, as fromResponse does.
 */
fun GlobalScriptResponse.toEntity(server: String): GlobalScriptEntity {
	return GlobalScriptEntityMapper.fromResponse(server, this)
}
