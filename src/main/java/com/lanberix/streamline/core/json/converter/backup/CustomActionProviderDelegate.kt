/*
 * Property delegate that fetches CustomActionProvider from DependencyInjector on every read and
 * keeps no reference itself; the property type allows null.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomActionProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class CustomActionProviderDelegate: ReadOnlyProperty<Any?, CustomActionProvider?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): CustomActionProvider? {
        return DependencyInjector.getInstance(CustomActionProvider::class.java)
    }
}
