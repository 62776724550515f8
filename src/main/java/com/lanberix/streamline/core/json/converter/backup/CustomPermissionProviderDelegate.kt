/*
 * Property delegate that fetches CustomPermissionProvider from DependencyInjector on every read
 * and keeps no reference of its own; the property type allows null.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class CustomPermissionProviderDelegate: ReadOnlyProperty<Any?, CustomPermissionProvider?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): CustomPermissionProvider? {
        return DependencyInjector.getInstance(CustomPermissionProvider::class.java)
    }
}
