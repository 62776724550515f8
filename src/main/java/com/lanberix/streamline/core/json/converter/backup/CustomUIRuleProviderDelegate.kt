/*
 * Property delegate that fetches CustomUIRuleProvider from DependencyInjector on every read and
 * keeps no reference itself; the property type allows null.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomUIRuleProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class CustomUIRuleProviderDelegate: ReadOnlyProperty<Any?, CustomUIRuleProvider?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): CustomUIRuleProvider? {
        return DependencyInjector.getInstance(CustomUIRuleProvider::class.java)
    }
}
