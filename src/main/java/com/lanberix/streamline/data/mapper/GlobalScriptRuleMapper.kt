/*
 * Converts stored global script rule entities into domain rules. A null array becomes an empty
 * one, and a null name, description or script becomes an empty string, so those domain text fields
 * never hold null; id, active and loadOnDemand are copied as they are.
 */
package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.global_scripts.db.GlobalScriptRuleEntity
import com.lanberix.streamline.domain.repository.GlobalScriptRule

object GlobalScriptRuleMapper {

  // <editor-fold desc="public">
  fun fromNullableArray(entities: Array<GlobalScriptRuleEntity>?): Array<GlobalScriptRule> =
    entities?.let { fromArray(it) } ?: emptyArray()

  fun fromArray(entities: Array<GlobalScriptRuleEntity>): Array<GlobalScriptRule> =
    entities.map(::fromEntity).toTypedArray()

  fun fromEntity(entity: GlobalScriptRuleEntity): GlobalScriptRule {
    return GlobalScriptRule(
      id = entity.id,
      active = entity.active,
      name = entity.name.orEmpty(),
      loadOnDemand = entity.loadOnDemand,
      description = entity.description.orEmpty(),
      script = entity.script.orEmpty(),
    )
  }
  // </editor-fold>
}
