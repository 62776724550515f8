/*
 * Wraps a core JSEnvironment in a delegate and then in JSEnvironmentDefault; the extension
 * function forwards to the same mapper.
 */
package com.lanberix.streamline.js

import com.lanberix.streamline.co_core.adapter.JSEnvironmentDelegateDefault
import com.lanberix.streamline.data.js.JSEnvironmentDefault
import com.lanberix.streamline.domain.js.JSEnvironment

object JSEnvironmentMapper {

    @JvmStatic
    fun toDomain(coreEnvironment: JSEnvironment): JSEnvironment{
        val environmentDelegate = JSEnvironmentDelegateDefault(coreEnvironment)
        return JSEnvironmentDefault(environmentDelegate)
    }
}

fun JSEnvironment.toDomain(): JSEnvironment{
    return JSEnvironmentMapper.toDomain(this)
}
