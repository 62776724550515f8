package com.lanberix.common.injector

import com.lanberix.streamline.domain.manager.LocationUpdatesManager
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Gives access to managers resolved lazily from the Koin root scope.
 */
@Global
class ManagerProvider : KoinComponent {

	/**
	 * First read throws if Koin is not started or has no matching definition.
	 */
	val locationUpdatesManager: LocationUpdatesManager by inject()

}
