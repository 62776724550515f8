package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.domain.entity.ModelDefault

/**
 * Extension shortcut delegating to ModelMapper.fromCustomObject with no added logic.
 */
fun CustomObject.toModel(): ModelDefault {
    return ModelMapper.fromCustomObject(this)
}
