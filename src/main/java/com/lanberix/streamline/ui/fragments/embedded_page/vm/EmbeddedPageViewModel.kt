package com.lanberix.streamline.ui.fragments.embedded_page.vm

import androidx.lifecycle.LifecycleOwner

import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.base.MvvmViewModel

/**
 * The embedded_page fragment is intended to display a WebView with the URL appropriate for the
 * fragment, depending on the [ViewArgs]
 */
abstract class EmbeddedPageViewModel(
    l10n: L10NProvider,
    navigationManager: NavigationManager
) : MvvmViewModel(
    l10n = l10n,
    navigationManager = navigationManager
){
    /**
     * The second value of PageItem is the JWT sent with the URL, or empty when none is sent.
     */
    abstract val page: PageItem
    abstract fun observePage(owner: LifecycleOwner, onChanged: (PageItem) -> Unit)
    abstract fun load(viewArgs: ViewArgs)
    /**
     * Repeats the load with the ViewArgs of the last load call.
     */
    abstract fun refresh()
    abstract fun onUrlLoadError(code: Int, description: CharSequence)

    /**
     * Hook for the embedding WebView's HTTP error responses.
     */
    abstract fun onPageHttpError(
        method: String,
        url: String,
        statusCode: Int,
        isForMainFrame: Boolean,
    )
}
