/*
 * Exposes the Koin-injected GlobalScriptExecutor through a JVM static getter, resolved lazily on
 * first access.
 */
package com.lanberix.streamline.domain.global_scripts

import kotlin.jvm.JvmStatic

import org.koin.core.KoinComponent
import org.koin.core.inject

@Deprecated("from .java usage") object GlobalScriptExecutorProvider : KoinComponent {

    @JvmStatic
    val executor by inject<GlobalScriptExecutor>()
}
