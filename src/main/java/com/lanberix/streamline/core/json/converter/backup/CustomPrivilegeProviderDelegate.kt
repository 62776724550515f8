/*
 * Property delegate that asks DependencyInjector for the concrete CustomPrivilegeProviderImpl
 * class on each read, holding nothing between reads; the result may be null.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class CustomPrivilegeProviderDelegate: ReadOnlyProperty<Any?, CustomPrivilegeProviderImpl?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): CustomPrivilegeProviderImpl? {
        return DependencyInjector.getInstance(CustomPrivilegeProviderImpl::class.java)
    }
}
