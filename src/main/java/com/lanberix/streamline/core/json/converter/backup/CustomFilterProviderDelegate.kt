/*
 * Property delegate that fetches CustomFilterProvider from DependencyInjector on every read and
 * keeps no reference itself; the property type allows null.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomFilterProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class CustomFilterProviderDelegate: ReadOnlyProperty<Any?, CustomFilterProvider?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): CustomFilterProvider? {
        return DependencyInjector.getInstance(CustomFilterProvider::class.java)
    }
}
