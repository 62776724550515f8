/*
 * Compiles the script given in its params inside a JavaScript environment built for the params'
 * server with the JS_JOBS target. Null params make execute do nothing.
 */
package com.lanberix.streamline.data.job

import com.lanberix.streamline.domain.js.EnvironmentTarget
import com.lanberix.streamline.domain.js.JSEnvironmentBuilderCreator
import org.apache.commons.lang3.builder.ToStringBuilder
import org.koin.core.KoinComponent
import org.koin.core.inject

class JsJob : Job<JsJobParams?>, KoinComponent {

    private val jsEnvironmentBuilderCreator: JSEnvironmentBuilderCreator by inject()

    /**
     * The id and hash are mutable so the worker can set them after reflective creation, while
     * groupId stays -1.
     */
    override var id: Int = -1
    override val groupId: Int = -1
    override var hash: Long = -1

    override fun execute(params: JsJobParams?) {
        params?.let {
            val environmentBuilder = jsEnvironmentBuilderCreator.create(it.server, EnvironmentTarget.JS_JOBS)
            val environment = environmentBuilder.build()
            // The finally block releases the environment even when compilation throws, and the
            // exception still reaches the caller.
            try {
                environment.compileScript(it.script)
            } finally {
                environment.release()
            }
        }
    }

    override fun toString(): String {
        return ToStringBuilder(this)
            .append("id: $id")
            .append("groupId: $groupId")
            .append("hash: $hash")
            .build()
    }
}
