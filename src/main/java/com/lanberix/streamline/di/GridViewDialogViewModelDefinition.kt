/*
 * Koin definition for the grid dialog view model that mixes one Koin-resolved dependency,
 * recordsRetriever, with five objects looked up from DependencyInjector by their implementation
 * classes. Each lookup is cast to the interface the constructor takes. When recordsRetriever comes
 * from RecordsRetrieverDefinition, building this view model also runs that definition and, through
 * its get(), SearchProviderDefinition.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomAppearancesProvider
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm.GridViewDialogViewModelImpl
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import org.koin.core.definition.Definition

/**
 * If an implementation class stops implementing the interface it is cast to, the `as` throws
 * ClassCastException when Koin runs this lambda, not when the module is declared. The logger is
 * named after the view model class itself.
 */
internal val GridViewDialogViewModelDefinition: Definition<GridViewDialogViewModelImpl> = {
    GridViewDialogViewModelImpl(
        logger = LoggerFactory.getLogger(GridViewDialogViewModelImpl::class.java),
        recordsRetriever = get(),
        coProvider = DependencyInjector.getInstance(
            COProviderImpl::class.java,
        ) as COProvider,
        viewProvider = DependencyInjector.getInstance(
            CustomViewProviderImpl::class.java,
        ) as CustomViewProvider,
        configProvider = DependencyInjector.getInstance(
            ConfigProviderImpl::class.java,
        ) as ConfigProvider,
        appearancesProvider = DependencyInjector.getInstance(
            CustomAppearancesProviderImpl::class.java,
        ) as CustomAppearancesProvider,
        l10n = DependencyInjector.getInstance(
            L10NProviderImpl::class.java,
        ) as L10NProvider,
    )
}
