/*
 * Picks the JS environment delegate to build from the builder's target: background jobs, a simple
 * condition or the UI.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.streamline.domain.js.EnvironmentTarget
import com.lanberix.streamline.domain.js.JSEnvironmentBuilder
import com.lanberix.streamline.domain.js.JSEnvironmentDelegate
import com.lanberix.streamline.domain.js.JSEnvironmentDelegateCreator

class JSEnvironmentDelegateCreatorDefault : JSEnvironmentDelegateCreator {

    override fun create(builder: JSEnvironmentBuilder): JSEnvironmentDelegate {

        val target = builder.target

        // The when has no else branch, so adding an EnvironmentTarget value will not compile until
        // it gets a delegate here.
        val result = when (target) {
            EnvironmentTarget.JS_JOBS -> JSEnvironmentForBackgroundJobs(builder)
            EnvironmentTarget.SIMPLE_CONDITION -> JSEnvironmentDelegateSimpleCondition(builder)
            EnvironmentTarget.UI -> JSEnvironmentDelegateForUI(builder)
        }

        return result
    }
}
