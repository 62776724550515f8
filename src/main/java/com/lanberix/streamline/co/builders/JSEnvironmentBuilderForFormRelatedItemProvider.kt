package com.lanberix.streamline.co.builders

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Exposes the Koin-provided builder through a static accessor for callers that do not use Koin
 * injection.
 */
object JSEnvironmentBuilderForFormRelatedItemProvider : KoinComponent {

    /**
     * inject is lazy, so Koin must be started before the first read.
     */
    @JvmStatic
    val builder: JSEnvironmentBuilderForFormRelatedItem
            by inject()
}
