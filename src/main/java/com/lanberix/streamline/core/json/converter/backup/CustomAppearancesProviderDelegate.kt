/*
 * Property delegate that asks DependencyInjector for the concrete CustomAppearancesProviderImpl
 * class on each read, holding nothing between reads; the result may be null.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class CustomAppearancesProviderDelegate: ReadOnlyProperty<Any?, CustomAppearancesProviderImpl?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): CustomAppearancesProviderImpl? {
        return DependencyInjector.getInstance(CustomAppearancesProviderImpl::class.java)
    }
}
