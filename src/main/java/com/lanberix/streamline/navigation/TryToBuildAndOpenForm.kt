/*
 * Opens the form page of a custom object, optionally for one instance, behind a cancellable
 * progress dialog. The constructor fills the navigation Bundle up front. doInBackground looks the
 * object up, refuses system objects and those the user may not access, builds it, and downloads
 * the instance when it is missing locally; onCompleted then hands the Bundle to
 * CustomFieldsFragment. Unlike TryToBuildAndOpenCO, the providers are passed in by the caller,
 * while onInterrupted reports failures the same way.
 */
package com.lanberix.streamline.navigation

import android.os.Bundle
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.ui.dialog.BaseProgressDialog

/**
 * init writes into a caller-supplied args Bundle, so its server, form_co_id and form_ci_id keys
 * are overwritten, and that same object is later given to the page.
 */
internal class TryToBuildAndOpenForm(
    private val coProvider: COProvider,
    private val navigationManager: NavigationManager,
    private val l10n: L10NProvider,
    private val permissionProvider: CustomPermissionProvider,
    private val instanceProvider: CustomInstanceProvider,
    private val toastProvider: ToastProvider,
    private val server: String,
    private val coID: Int = 0,
    private val ciID: Int = 0,
    viewID: Int = -1,
    private val args: Bundle = Bundle(4),
    private val navigateInstead: Boolean = false,
    forceReloading: Boolean = false
) : BaseProgressDialog(
    LoggerFactory.getLogger(TryToBuildAndOpenForm::class.java),
    DependencyInjector.getInstance(ResponseStatusProviderImpl::class.java),
    DependencyInjector.getInstance(DialogProviderImpl::class.java)
) {

    private val TAG = TryToBuildAndOpenForm::class.qualifiedName

    init {
        setTitle(l10n.getStringFor(R.string.just_a_sec))
        setCancelOnBackButtonPress(true)

        args.putString("server", server)
        args.putInt("form_co_id", coID)
        args.putInt("form_ci_id", ciID)
        // Only positive ids are added, so both the default -1 and 0 leave view_id out, while
        // form_ci_id is always put, even as 0.
        if (viewID > 0) {
            args.putInt("view_id", viewID)
        }
        // The form then reads the instance from the DB instead of the arguments.
        if (forceReloading) {
            args.putBoolean(CustomFieldsFragment.KEY_FORCE_GET_INSTANCE_FROM_DB, true)
        }
    }

    override suspend fun doInBackground() {
        val customObject = coProvider.getCustomBy(coID, server)
        if (customObject == null) {
            logger.toDebug("$TAG custom object not found, id: $coID")
            throw StatusException("Custom object not found id #$coID")
        }
        if (!checkAccessGranted(customObject)) {
            logger.toDebug("$TAG you are not authorized to access this page")
            throw StatusException(l10n.getStringFor(R.string.link_forbidden_by_privileges))
        }
        updateProgressMessage(customObject.plural)
        coProvider.tryToBuildCO(coID, server)
        // ciID 0, the default, skips this step entirely, so a form without an instance never
        // checks the DB; for ciID 12 not yet saved, the instance is synced before the page opens.
        if (ciID > 0 && !instanceProvider.isSavedToDB(server, coID, ciID)) {
            //if instance is not present in our DB, then download it
            instanceProvider.syncAndUpdateInstance(server, ciID, coID)
        }
    }

    private fun updateProgressMessage(coName: String) {
        updateMessage(
            l10n.getStringFor(R.string.updating) + " " +
                    coName + ", " +
                    l10n.getStringFor(R.string.progress_will_open_shortly)
        )
    }

    /**
     * Every false result, including a system object or a failure to build the JS environment,
     * surfaces as the same forbidden-by-privileges StatusException in doInBackground.
     */
    private fun checkAccessGranted(customObject: CustomObject): Boolean {
        if (customObject.isSystem) {
            return false
        } //system objects are never opened here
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
        jsEnvironment.release()
        return permissionGranted
    }

    override suspend fun onCompleted() {
        val navigationPage =
            NavigationPage.Builder().setArguments(args).buildForClass(CustomFieldsFragment::class.java)
        // navigateInstead picks which of the two NavigationManager calls receives the page; both
        // get the same Bundle filled in init.
        if (navigateInstead) {
            navigationManager.navigateInstead(navigationPage, false)
        } else {
            navigationManager.navigateTo(navigationPage, false)
        }
    }

    override fun onInterrupted(statusException: StatusException?) {
        // Same rule as in TryToBuildAndOpenCO: CODE_OLD_SESSION stays silent, null shows "Error",
        // and anything else shows its own message.
        if (statusException == null || statusException.status != ResponseStatusProvider.CODE_OLD_SESSION) {
            val message = statusException?.message ?: "Error"
            toastProvider.showError(message)
        }
    }
}
