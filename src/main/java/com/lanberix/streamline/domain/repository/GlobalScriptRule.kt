/*
 * One named script rule with its source, an active flag and a load-on-demand flag.
 */
package com.lanberix.streamline.domain.repository

data class GlobalScriptRule(
        val id: Int,
        val active: Boolean,
        val name: String,
        val loadOnDemand: Boolean,
        val description: String,
        val script: String
)
