/*
 * Lets code written against JSAlertWrapper raise app toasts: alert maps its integer type to a
 * ToastType and calls the matching ToastProvider method, always without a title.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.js.wrapper.JSAlertWrapper

internal class ToastAlertWrapper : JSAlertWrapper {

    /**
     * Declared as a var, so the injected provider can be replaced after construction.
     */
    var toastProvider: ToastProvider = DependencyInjector.getInstance(ToastProviderImpl::class.java)

    override fun alert(msg: String?, type: Int) {
        // Only INFO and WARNING have their own branch; every other outcome of getByValue is shown
        // as an error toast.
        when (ToastType.getByValue(type)) {
            ToastType.INFO -> toastProvider.showInfo(null, msg)
            ToastType.WARNING -> toastProvider.showWarning(null, msg)
            else -> toastProvider.showError(null, msg)
        }
    }
}
