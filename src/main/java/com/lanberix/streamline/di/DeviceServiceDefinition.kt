/*
 * Koin definition function that constructs a DeviceServiceDefault with no arguments and ignores
 * the scope and definition parameters, so each invoke yields a fresh instance.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.DeviceServiceDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DeviceServiceDefinition : Function2<Scope, DefinitionParameters, DeviceServiceDefault> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DeviceServiceDefault = DeviceServiceDefault()
}
