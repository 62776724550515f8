package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.domain.entity.ModelViewDefault

/**
 * Extension shortcut delegating to ModelViewMapper.map with no added logic.
 */
fun CustomView.toDomain(): ModelViewDefault {
    return ModelViewMapper.map(this)
}
