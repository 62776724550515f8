@file:JvmName("JSEnvironmentMapperKt")

package com.lanberix.streamline.js

import com.lanberix.streamline.domain.js.JSEnvironment

fun JSEnvironment.toDomain(): JSEnvironment{
    return JSEnvironmentMapper.toDomain(this)
}
