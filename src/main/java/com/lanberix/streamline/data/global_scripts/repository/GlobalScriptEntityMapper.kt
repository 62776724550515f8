/*
 * Converts a network GlobalScriptResponse into the Room row for a given server. A missing hash
 * throws IllegalArgumentException out of fromResponse and aborts the whole conversion. A null
 * rules array becomes an empty array. Each rule is mapped on its own, so problems in one rule are
 * handled apart from the hash check.
 */
package com.lanberix.streamline.data.global_scripts.repository

import com.lanberix.streamline.data.global_scripts.api.response.GlobalScriptResponse
import com.lanberix.streamline.data.global_scripts.api.response.GlobalScriptRuleResponse
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptEntity
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptRuleEntity

object GlobalScriptEntityMapper {
	fun fromResponse(server: String, response: GlobalScriptResponse): GlobalScriptEntity {
		return GlobalScriptEntity(
				server,
				hash = response.hash ?: throw IllegalArgumentException("GlobalScriptResponse.hash must be not null"),
				rules = mapNullableRules(response.rules)
		)
	}

	private fun mapNullableRules(responseRules: Array<GlobalScriptRuleResponse>?): Array<GlobalScriptRuleEntity> {
		return if (responseRules != null) mapRules(responseRules) else emptyArray()
	}

	private fun mapRules(responseRules: Array<GlobalScriptRuleResponse>): Array<GlobalScriptRuleEntity> {
		// mapNotNull keeps the surviving rules in their original order. For example, three rules
		// where the middle one lacks a script give a two-element array.
		return responseRules.mapNotNull { mapResponseRule(it) }.toTypedArray()
	}

	// Invalid rules are skipped instead of failing the whole response
	private fun mapResponseRule(response: GlobalScriptRuleResponse): GlobalScriptRuleEntity? {
		return try {
			tryMapResponseRule(response)
		} catch (e: IllegalArgumentException) {
			null
		}
	}

	private fun tryMapResponseRule(response: GlobalScriptRuleResponse): GlobalScriptRuleEntity {
		return GlobalScriptRuleEntity(
				id = response.id ?: throw IllegalArgumentException("GlobalScriptRuleResponse.id must be not null"),
				active = response.active ?: false,
				name = response.name ?: throw IllegalArgumentException("GlobalScriptRuleResponse.name must be not null"),
				loadOnDemand = response.needsInclude ?: (response.loadOnDemand ?: true),
				description = response.description ?: "",
				script = response.script ?: throw IllegalArgumentException("GlobalScriptRuleResponse.script must be not null")
		)
	}
}

/**
 * Extension shortcut so callers can write response.toEntity(server). It throws the same exceptions
 * as fromResponse.
 */
fun GlobalScriptResponse.toEntity(server: String): GlobalScriptEntity {
	return GlobalScriptEntityMapper.fromResponse(server, this)
}
