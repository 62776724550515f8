/*
 * Registers the app's view models and shared helpers with Koin so screens and other classes can
 * ask for them by type instead of building them by hand. Every entry hands its construction to a
 * separate function, passing the resolving Koin scope as this and the caller's parameters as it.
 * Since Koin resolves each entry only when it is requested, the order of entries here does not
 * limit which entries can depend on each other.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co.presenter.quick_search.FilterParser
import com.lanberix.streamline.co.presenter.quick_search.FilterParserImpl
import com.lanberix.streamline.co.presenter.quick_search.SearchProvider
import com.lanberix.streamline.co.presenter.quick_search.SearchProviderImpl
import com.lanberix.streamline.co.ui.COHandleUrlStrategy
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewModel
import com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm.GridViewDialogViewModel
import com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm.GridViewDialogViewModelImpl
import com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm.RecordsRetriever
import com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm.RecordsRetrieverImpl
import com.lanberix.streamline.co_js.wrapper.JSUiParentObjectCreator
import com.lanberix.streamline.co_js.wrapper.JSUiParentObjectCreatorImpl
import com.lanberix.streamline.navigation.HandleUrlStrategy
import com.lanberix.streamline.ui.fragments.calendar.vm.CalendarViewModel
import com.lanberix.streamline.ui.fragments.calendar.vm.CalendarViewModelImpl
import com.lanberix.streamline.ui.fragments.co_report.COReportViewModel
import com.lanberix.streamline.ui.fragments.co_report.COReportViewModelImpl
import com.lanberix.streamline.ui.fragments.debug.DebugModeViewModel
import com.lanberix.streamline.ui.fragments.debug.DebugModeViewModelImpl
import com.lanberix.streamline.ui.fragments.embedded_page.vm.EmbeddedPageViewModel
import com.lanberix.streamline.ui.fragments.embedded_page.vm.EmbeddedPageViewModelImpl
import com.lanberix.streamline.ui.fragments.embedded_page.vm.McSessionUrlBuilder
import com.lanberix.streamline.ui.fragments.embedded_page.vm.McSessionUrlBuilderImpl
import com.lanberix.streamline.ui.fragments.embedded_page.vm.UrlCreator
import com.lanberix.streamline.ui.fragments.embedded_page.vm.UrlCreatorImpl
import com.lanberix.streamline.ui.fragments.geojsonfield.vm.GeoJsonFieldViewModel
import com.lanberix.streamline.ui.fragments.geojsonfield.vm.GeoJsonFieldViewModelImpl
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendParser
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendParserImpl
import com.lanberix.streamline.ui.fragments.geojsonview.vm.AppearanceOptionsParser
import com.lanberix.streamline.ui.fragments.geojsonview.vm.AppearanceOptionsParserImpl
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonViewViewModel
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonViewViewModelImpl
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.FeatureActionsExecutor
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.FeatureActionsExecutorImpl
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.FeatureContextMenuCreator
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.FeatureContextMenuCreatorImpl
import com.lanberix.streamline.ui.fragments.login.vm.LoginViewModel
import com.lanberix.streamline.ui.fragments.login.vm.LoginViewModelImpl
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationItemMapper
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationItemMapperImpl
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationsRetriever
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationsRetrieverImpl
import com.lanberix.streamline.ui.fragments.notification.vm.NotificationsViewModel
import com.lanberix.streamline.ui.fragments.notification.vm.NotificationsViewModelImpl
import com.lanberix.streamline.ui.fragments.signature.vm.SignatureViewModel
import com.lanberix.streamline.ui.fragments.signature.vm.SignatureViewModelImpl
import com.lanberix.streamline.webview.McWebViewSessionManager
import com.lanberix.streamline.webview.McWebViewSessionManagerImpl
import com.lanberix.streamline.webview.WebViewCookieJar
import com.lanberix.streamline.webview.WebViewCookieJarImpl
import com.lanberix.streamline.webview.WebViewSessionCloser
import com.lanberix.streamline.webview.WebViewSessionCloserImpl
import com.lanberix.streamline.webview.WebViewSessionRegistry
import com.lanberix.streamline.webview.WebViewSessionRegistryImpl

import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Has effect only once it is included in the module list passed to Koin at startup; until then, no
 * type declared here can be resolved.
 */
val viewModelModule = module {
    // With no type argument, this entry is bound to the type the lambda returns, so it can only be
    // resolved by asking for that exact type and not by any interface it might implement.
    viewModel { USchedulerViewModelDefinition(this, it) }
    // Bound to the interface, so callers must request COReportViewModel; requesting the Impl class
    // by its own type would not match this entry.
    viewModel<COReportViewModel> { COReportViewModelDefinition(this, it) }
    viewModel<DebugModeViewModel> { DebugModeViewModelFactory(this, it) }
    viewModel<GeoJsonFieldViewModel> {GeoJsonFieldViewModelFactory(this, it)}
    viewModel<GeoJsonViewViewModel> {GeoJsonViewViewModelFactory(this, it)}

    // A single is built lazily on first request and then reused for the whole Koin container, so
    // the parameters in it only matter for that first creation; later requests with other
    // parameters get the cached instance.
    single<FeatureActionsExecutor>{FeatureActionsExecutorFactory(this, it)}
    // Callers resolve this through the HandleUrlStrategy type, so any code that asks for
    // HandleUrlStrategy gets the one instance built here.
    single<HandleUrlStrategy>{ COHandleUrlStrategyFactory(this, it) }
    single<FeatureContextMenuCreator>{FeatureContextMenuCreatorFactory(this, it)}

    // Singletons outlive every screen, so anything they capture when built stays alive as long as
    // the container does.
    single<JSUiParentObjectCreator>{ JSUiParentObjectCreatorDefinition(this, it) }
    single<LegendParser>{LegendParserDefinition(this, it)}
    single<AppearanceOptionsParser>{AppearanceOptionsParserDefinition(this, it)}

    // A viewModel entry is created through the Android ViewModel store, so one owner gets the same
    // instance back after a configuration change; parameters passed on a later request are ignored
    // because the existing instance is returned.
    viewModel<SignatureViewModel> { SignatureViewModelDefinition(this, it) }
    viewModel<CalendarViewModel>{ CalendarViewModelDefinition(this, it) }
    viewModel<NotificationsViewModel>{ NotificationsViewModelDefinition(this, it) }

    // These two singletons are shared by every notifications view model that resolves them.
    single<NotificationsRetriever>{NotificationsRetrieverDefinition(this, it)}
    single<NotificationItemMapper>{NotificationItemMapperDefinition(this, it)}

    // The dialog view model is scoped to its owner, while the retriever, search provider and
    // parser below are process-wide singletons it can share with other consumers.
    viewModel<GridViewDialogViewModel>{ GridViewDialogViewModelDefinition(this, it) }
    single<RecordsRetriever>{RecordsRetrieverDefinition(this, it) }
    single<SearchProvider>{ SearchProviderDefinition(this, it)}
    single<FilterParser>{FilterParserFactory(this, it)}

    // Each owner gets its own instance, but the URL creator and session URL builder below are
    // single shared instances.
    viewModel<EmbeddedPageViewModel>{ EmbeddedPageViewModelFactory(this, it) }
    single<UrlCreator>{UrlCreatorFactory(this, it)}

    // Held as a single instance, so any state it keeps is seen by every caller in the process.
    single<McSessionUrlBuilder>{McSessionUrlBuilderFactory(this, it)}

    // The registry and cookie jar are singletons, so every caller that resolves them gets the same
    // shared instance.
    single<WebViewSessionRegistry>{WebViewSessionRegistryFactory(this, it)}
    single<WebViewCookieJar>{WebViewCookieJarFactory(this, it)}

    // Created on first request like the other singletons; if its construction fails, that request
    // fails, and a later request tries to build it again.
    single<McWebViewSessionManager>{
        McWebViewSessionManagerFactory(this, it)
    }

    // A single instance, so every caller that resolves WebViewSessionCloser gets the same object.
    single<WebViewSessionCloser>{
        WebViewSessionCloserFactory(this, it)
    }

    // Like the other viewModel entries, a new instance is made only when the requesting owner has
    // none stored yet.
    viewModel<LoginViewModel> { LoginViewModelFactory(this, it) }
}
