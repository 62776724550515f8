/*
 * An object of function type that looks up the CustomFormProvider from DependencyInjector on each
 * call, usable wherever a provider factory is expected.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomFormProvider

object CustomFormProviderLookup: () -> CustomFormProvider {
    override fun invoke() = DependencyInjector.getInstance(CustomFormProvider::class.java)
}
