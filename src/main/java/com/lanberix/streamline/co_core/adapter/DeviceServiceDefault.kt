/*
 * Gives the DeviceService interface the injector's DeviceManagerImpl, reading the current real
 * date and the app version code from its properties.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.domain.common.DeviceService
import java.util.Date

/**
 * <h3>Class: DeviceServiceDefault</h3>
 */
internal class DeviceServiceDefault: DeviceService {
    /**
     * Resolved once at construction; both getters read from this instance.
     */
    private val deviceManager = DependencyInjector.getInstance(DeviceManagerImpl::class.java) as DeviceManager

    override fun getCurrentRealDate(): Date {
        return deviceManager.currentRealDate
    }

    override fun getApplicationVersionCode(): Int {
        return deviceManager.applicationVersionCode
    }
}
