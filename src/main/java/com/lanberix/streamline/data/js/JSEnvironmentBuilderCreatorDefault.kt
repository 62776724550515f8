/*
 * Hands out a new JSEnvironmentDefault builder on every call, bound to the given server and
 * target. Each builder shares the injected delegate creator and uses it only when build is called.
 */
package com.lanberix.streamline.data.js

import com.lanberix.streamline.domain.js.EnvironmentTarget
import com.lanberix.streamline.domain.js.JSEnvironmentBuilder
import com.lanberix.streamline.domain.js.JSEnvironmentBuilderCreator
import com.lanberix.streamline.domain.js.JSEnvironmentDelegateCreator

class JSEnvironmentBuilderCreatorDefault(
    private val jsEnvironmentDelegateCreator: JSEnvironmentDelegateCreator
) : JSEnvironmentBuilderCreator {

    override fun create(server: String, target: EnvironmentTarget): JSEnvironmentBuilder {
        return JSEnvironmentDefault.Builder(jsEnvironmentDelegateCreator, server, target)
    }
}
