package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.global_scripts.db.GlobalScriptEntity
import com.lanberix.streamline.domain.repository.GlobalScript
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptRuleEntity
import com.lanberix.streamline.domain.repository.GlobalScriptRule

object GlobalScriptMapper {

  fun fromArray(entities: Array<GlobalScriptEntity>): List<GlobalScript> =
    entities.map(::fromEntity)

  /**
   * Null rules on the entity become an empty array, so GlobalScript never receives null rules.
   */
  fun fromEntity(entity: GlobalScriptEntity): GlobalScript {

    return GlobalScript(
      server = entity.server,
      hash = entity.hash,
      rules = GlobalScriptRuleMapper.fromNullableArray(entity.rules),
    )
  }
}

/**
 * Extension shorthands that delegate to the mapper objects; the file name fixes the class name Java
 * callers see.
 */
fun GlobalScriptEntity.toDomain(): GlobalScript = GlobalScriptMapper.fromEntity(this)

fun GlobalScriptRuleEntity.toDomain(): GlobalScriptRule = GlobalScriptRuleMapper.fromEntity(this)
