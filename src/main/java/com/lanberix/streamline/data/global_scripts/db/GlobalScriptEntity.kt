/*
 * Defines the Room row kept per server in table global_script, holding that server's key, a hash
 * string and a nullable array of rules.
 */
package com.lanberix.streamline.data.global_scripts.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "global_script")
data class GlobalScriptEntity(@PrimaryKey var server: String,
                              @ColumnInfo(name = "hash") var hash: String,
                              @ColumnInfo(name = "rules") var rules: Array<GlobalScriptRuleEntity>?)
