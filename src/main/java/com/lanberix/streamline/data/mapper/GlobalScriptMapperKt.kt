@file:JvmName("GlobalScriptMapperKt")

package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.global_scripts.db.GlobalScriptEntity
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptRuleEntity
import com.lanberix.streamline.domain.repository.GlobalScript
import com.lanberix.streamline.domain.repository.GlobalScriptRule

/**
 * Extension shorthands that delegate to the mapper objects; JvmName fixes the class name Java
 * callers see.
 */
fun GlobalScriptEntity.toDomain(): GlobalScript = GlobalScriptMapper.fromEntity(this)

fun GlobalScriptRuleEntity.toDomain(): GlobalScriptRule = GlobalScriptRuleMapper.fromEntity(this)
