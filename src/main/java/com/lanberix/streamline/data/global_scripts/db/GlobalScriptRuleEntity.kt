/*
 * Describes one rule stored inside a global script row. It has no @Entity of its own, so it exists
 * only within GlobalScriptEntity.rules.
 */
package com.lanberix.streamline.data.global_scripts.db

import androidx.room.ColumnInfo

/**
 * name, description and script are nullable types, but the mapper never stores null in any of
 * them.
 */
data class GlobalScriptRuleEntity(@ColumnInfo(name = "id") val id: Int,
                                  @ColumnInfo(name = "active") val active: Boolean,
                                  @ColumnInfo(name = "name") val name: String?,
                                  @ColumnInfo(name = "load_on_demand") val loadOnDemand: Boolean,
                                  @ColumnInfo(name = "description") val description: String?,
                                  @ColumnInfo(name = "script") val script: String?)
