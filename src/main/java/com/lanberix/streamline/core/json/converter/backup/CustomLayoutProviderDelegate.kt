/*
 * Property delegate that fetches CustomLayoutProvider from DependencyInjector on every read and
 * keeps no reference itself; the property type allows null.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomLayoutProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class CustomLayoutProviderDelegate: ReadOnlyProperty<Any?, CustomLayoutProvider?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): CustomLayoutProvider? {
        return DependencyInjector.getInstance(CustomLayoutProvider::class.java)
    }
}
