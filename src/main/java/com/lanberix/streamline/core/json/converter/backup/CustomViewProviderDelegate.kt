/*
 * Property delegate that asks DependencyInjector for the concrete CustomViewProviderImpl class on
 * each read, holding nothing between reads; the result may be null.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class CustomViewProviderDelegate: ReadOnlyProperty<Any?, CustomViewProviderImpl?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): CustomViewProviderImpl? {
        return DependencyInjector.getInstance(CustomViewProviderImpl::class.java)
    }
}
