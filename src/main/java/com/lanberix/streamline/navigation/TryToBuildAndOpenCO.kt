/*
 * Opens the list page of one custom object behind a cancellable progress dialog, after checking
 * that the object exists and that the user may see it. doInBackground looks the object up by coID
 * and server and checks access through a JS environment built for it. It then shows the object's
 * plural name as progress, builds it, and syncs its fields when it has none; failures leave as
 * StatusException. onCompleted packs server, coID, ciID and viewID into a Bundle for
 * CustomInstancesFragment, and onInterrupted turns a StatusException into an error toast.
 */
package com.lanberix.streamline.navigation

import android.os.Bundle
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomFieldProvider
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.net.NetworkManagerImpl
import com.lanberix.streamline.ui.dialog.BaseProgressDialog

/**
 * onCompleted treats -1 as absent for ciID and viewID, so the default ciID of 0 is still passed on
 * as an id, while the default viewID of -1 is left out.
 */
internal class TryToBuildAndOpenCO(
    private val server: String,
    private val coID: Int = 0,
    private val ciID: Int = 0,
    private val viewID: Int = -1
) : BaseProgressDialog(
    LoggerFactory.getLogger(TryToBuildAndOpenCO::class.java),
    DependencyInjector.getInstance(ResponseStatusProviderImpl::class.java),
    DependencyInjector.getInstance(DialogProviderImpl::class.java)
) {

    private val TAG = TryToBuildAndOpenCO::class.qualifiedName

    /**
     * Each lazy provider is fetched from DependencyInjector once, on first access; l10n is first
     * read by init, and the others only once doInBackground or a callback runs.
     */
    private val coProvider: COProvider by lazy {
        DependencyInjector.getInstance(COProviderImpl::class.java)
    }
    private val navigationManager: NavigationManager by lazy {
        DependencyInjector.getInstance(NavigationManager::class.java)
    }
    private val l10n: L10NProvider by lazy {
        DependencyInjector.getInstance(L10NProviderImpl::class.java)
    }
    private val permissionProvider: CustomPermissionProvider by lazy {
        DependencyInjector.getInstance(
            CustomPermissionProvider::class.java
        )
    }
    private val fieldProvider: CustomFieldProvider by lazy {
        DependencyInjector.getInstance(
            CustomFieldProviderImpl::class.java
        )
    }
    private val networkManager: NetworkManager by lazy {
        DependencyInjector.getInstance(
            NetworkManagerImpl::class.java
        )
    }
    private val toastProvider: ToastProvider by lazy {
        DependencyInjector.getInstance(
            ToastProviderImpl::class.java
        )
    }

    /**
     * Runs at construction, so the title is localized before any background work starts.
     */
    init {
        setTitle(l10n.getStringFor(R.string.just_a_sec))
        setCancelOnBackButtonPress(true)
    }

    /**
     * A missing object or denied access throws a StatusException, so the build and field sync are
     * skipped and onInterrupted shows the message instead of opening the page.
     */
    override suspend fun doInBackground() {
        val customObject = coProvider.getCustomBy(coID, server)
        if (customObject == null) {
            logger.toDebug("$TAG custom object not found, id: $coID")
            throw StatusException("Custom object not found, id: $coID")
        }
        if (!checkAccessGranted(customObject)) {
            logger.toDebug("$TAG you are not authorized to access this page")
            throw StatusException(l10n.getStringFor(R.string.link_forbidden_by_privileges))
        }
        updateProgressMessage(customObject.plural)
        // The build runs only after the access check passes, so a denied user never triggers it.
        coProvider.tryToBuildCO(coID, server)
        syncFieldsIfEmpty(customObject)
    }

    private fun updateProgressMessage(coName: String) {
        updateMessage(
            l10n.getStringFor(R.string.updating) + " " +
                    coName + ", " +
                    l10n.getStringFor(R.string.progress_will_open_shortly)
        )
    }

    /**
     * Example: an object with fieldsSize 3 returns at once, while one with 0 queues an
     * asynchronous transmit and asks for its fields; if the device is online, it also forces a
     * transmit to this server. A StatusException from that forced transmit is only logged, so the
     * page still opens; other exceptions leave doInBackground.
     */
    private fun syncFieldsIfEmpty(customObject: CustomObject) {
        if (customObject.fieldsSize > 0) {
            return
        } //We have the fields then we don't have to sync
        networkManager.forceTransmitRequestsAsync()
        fieldProvider.syncCustomFields(server, customObject.id)
        if (networkManager.isInternetAvailable()) {
            try {
                networkManager.forceTransmitRequests(server)
            } catch (ex: StatusException) {
                logger.toError(ex)
            }
        }
    }

    /**
     * Any exception while building the environment counts as no access, which doInBackground
     * reports as the forbidden-by-privileges message rather than the raw error.
     */
    private fun checkAccessGranted(customObject: CustomObject): Boolean {
        val jsEnvironment: JSEnvironment
        try {
            jsEnvironment =
                JSEnvironmentHelper.makeForCO(server, customObject)
        } catch (ex: Exception) {
            logger.toError(ex)
            return false
        }
        val permissionGranted =
            permissionProvider.hasAccessPermission(jsEnvironment, server, customObject)
        // Released once the permission answer is in hand; the environment is not used after this.
        jsEnvironment.release()
        return permissionGranted
    }

    override suspend fun onCompleted() {
        // Capacity 4 matches the most keys put below: server and view_co_id, plus view_ci_id and
        // specified_view when they are not -1.
        val args = Bundle(4)
        args.putString("server", server)
        args.putInt("view_co_id", coID)
        if (ciID != -1) {
            args.putInt("view_ci_id", ciID)
        }
        if (viewID != -1) {
            args.putInt("specified_view", viewID)
        }
        val navigationPage =
            NavigationPage.Builder().setArguments(args).buildForClass(CustomInstancesFragment::class.java)
        navigationManager.navigateTo(navigationPage, false)
    }

    override fun onInterrupted(statusException: StatusException?) {
        // A null exception shows the generic "Error" toast, an exception whose status is
        // CODE_OLD_SESSION shows nothing, and any other shows its own message.
        if (statusException == null || statusException.status != ResponseStatusProvider.CODE_OLD_SESSION) {
            val message = statusException?.message ?: "Error"
            toastProvider.showError(message)
        }
    }
}
