/*
 * Property delegate that fetches CustomFormProvider from DependencyInjector on every read and
 * keeps no reference itself; the property type allows null.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomFormProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class CustomFormProviderDelegate: ReadOnlyProperty<Any?, CustomFormProvider?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): CustomFormProvider? {
        return DependencyInjector.getInstance(CustomFormProvider::class.java)
    }
}
