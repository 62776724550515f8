/*
 * Runs as a progress dialog that decides whether a custom action result should open the activity
 * dashboard or an ordinary custom view, and then navigates there. doInBackground loads the tracker
 * object, sets needRedirectToDashboard from the feature flag and redirectToActivityDashboard, and
 * fetches targetView only when no redirect is needed. onCompleted reads those fields, so it relies
 * on doInBackground having run first. It either opens ActivityDashboardFragment with the result's
 * tab or picks a NavigationHelper call from the view type. onInterrupted shows an error toast for
 * any failure except an old-session status.
 */
package com.lanberix.streamline.navigation

import android.os.Bundle

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.providers.ActivityDashboardProvider
import com.lanberix.streamline.co.providers.ActivityDashboardProviderImpl
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co.ui.fragments.tracker.ActivityDashboardFragment
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.co_core.action.CustomActionResultTarget
import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.core.entity.Feature
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.ui.dialog.BaseProgressDialog

import java.util.concurrent.TimeUnit

class TryToOpenActivityDashboard(
    private val navigationHelper: NavigationHelper,
    private val server: String,
    private val actionResult: CustomActionExecutionResult
) : BaseProgressDialog(
    LoggerFactory.getLogger(TryToOpenActivityDashboard::class.java),
    DependencyInjector.getInstance(ResponseStatusProviderImpl::class.java),
    DependencyInjector.getInstance(DialogProviderImpl::class.java)
) {
    private val TAG = TryToOpenActivityDashboard::class.qualifiedName

    /**
     * These providers are resolved through DependencyInjector on first use, not when the dialog is
     * built.
     */
    private val l10n: L10NProvider by lazy { DependencyInjector.getInstance(L10NProviderImpl::class.java) }
    private val activityDashboardProvider: ActivityDashboardProvider by lazy { DependencyInjector.getInstance(ActivityDashboardProviderImpl::class.java) }
    private val userProvider: UserProvider by lazy { DependencyInjector.getInstance(UserProviderImpl::class.java) }
    private val viewProvider: CustomResourceProvider<CustomView> by lazy { DependencyInjector.getInstance(CustomViewProviderImpl::class.java) }
    private val navigationManager: NavigationManager by lazy { DependencyInjector.getInstance(NavigationManager::class.java) }
    private val toastProvider: ToastProvider by lazy { DependencyInjector.getInstance(ToastProviderImpl::class.java) }

    /**
     * Written in doInBackground and read in onCompleted, so these three fields carry the decision
     * from one phase to the next.
     */
    private var needRedirectToDashboard = false
    /**
     * Stays null when the lookup throws StatusException. The redirect check then relies only on
     * the target and the scheduler id.
     */
    private var trackerObject: CustomObject? = null
    private var targetView: CustomView? = null

    init {
        setMessage("")
        setTitle(l10n.getStringFor(R.string.progress_please_wait))
        // TimeUnit turns 5 seconds into 5000 ms.
        setShowCrossInMillis(TimeUnit.SECONDS.toMillis(5))
        hideMessageView()
        this.setCancelOnBackButtonPress(true)
    }

    override suspend fun doInBackground() {
        try {
            trackerObject = activityDashboardProvider.getTrackerObject()
        } catch (e: StatusException) {
            logger.toError("$TAG error: " + e.message)
        }
        // The && short-circuits, so redirectToActivityDashboard is never evaluated when the
        // feature is not allowed.
        needRedirectToDashboard =
            userProvider.isFeatureAllowed(Feature.ACTIVITY_DASHBOARD) && redirectToActivityDashboard()
        // On the dashboard path targetView stays null, and onCompleted does not read it there.
        if (!needRedirectToDashboard) {
            targetView = getCustomViewForActionResult()
        }
    }

    /**
     * The checks run in order and the first match wins: an ACTIVITY_TRACKER target, then a
     * scheduler object id equal to coID, then a tracker object id equal to coID. For example, with
     * coID 42, no scheduler settings and a tracker whose id is 42, the result is true. With no
     * scheduler settings and a null trackerObject, the result is false.
     */
    private fun redirectToActivityDashboard(): Boolean {
        if (actionResult.target === CustomActionResultTarget.ACTIVITY_TRACKER) {
            return true
        }
        if (activityDashboardProvider.hasSchedulerSettings()) {
            val schedulerObjectId = activityDashboardProvider.getSchedulerObjectId()
            val coID = actionResult.coID
            // A null coID never counts as a scheduler match.
            if (coID != null && schedulerObjectId == coID) {
                return true
            }
        }
        if (trackerObject != null) {
            return trackerObject!!.id == actionResult.coID
        }
        return false
    }

    // Missing ids fail the platform null checks and are logged like any other error
    private fun getCustomViewForActionResult(): CustomView? {
        // Any exception from the lookup is logged and turned into a null return.
        try {
            val coID = actionResult.coID
            val viewID = actionResult.viewID
            return viewProvider.getResource(server, coID, viewID)
        } catch (ex: Exception) {
            logger.toError("$TAG error: " + ex.message)
        }
        return null
    }

    override suspend fun onCompleted() {
        if (needRedirectToDashboard) {
            // The capacity is 1 because only the tab is passed, under the "dashboard_tab" key that
            // the dashboard fragment receives as its arguments.
            val args = Bundle(1)
            args.putString("dashboard_tab", actionResult.tab)
            val page = NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(ActivityDashboardFragment::class.java)
            navigationManager.navigateTo(page, false)
        } else {
            onTargetView()
        }
    }

    private fun onTargetView() {
        // If the view lookup failed, targetView is null and nothing navigates. The error was
        // logged and an error toast is shown.
        if (targetView != null) {
            // MAP, MAP_CO2 and CALENDAR each have their own route and return early. Every other
            // type falls through to the generic navigateToView below.
            when (targetView!!.type) {
                CustomViewType.MAP -> {
                    navigationHelper.navigateToMap(server, actionResult)
                    return
                }
                CustomViewType.MAP_CO2 -> {
                    navigationHelper.navigateToMapCo2(server, actionResult)
                    return
                }
                CustomViewType.CALENDAR -> {
                    navigationHelper.navigateToUScheduler(server, actionResult)
                    return
                }
                else -> { }
            }
            navigationHelper.navigateToView(server, actionResult)
        } else {
            toastProvider.showError("Error")
        }
    }

    override fun onInterrupted(statusException: StatusException?) {
        // An old-session status shows no toast. A null exception shows the plain "Error" text.
        if (statusException == null || statusException.status != ResponseStatusProvider.CODE_OLD_SESSION) {
            val message = statusException?.message ?: "Error"
            toastProvider.showError(message)
        }
    }
}
