/*
 * Gives access to the phone state and executor providers registered in Koin.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.data.utils.ExecutorsProvider
import com.lanberix.streamline.domain.providers.PhoneStateProvider
import org.koin.core.KoinComponent
import org.koin.core.inject

@Global
class ProviderProvider : KoinComponent {

    /**
     * Lookup fails on first read if Koin has no definition.
     */
    val phoneStateProvider: PhoneStateProvider by inject()

    val executorsProvider: ExecutorsProvider by inject()
}
