/*
 * Looks up a model view by view id, model id and server, then opens a map page, a scheduler, a CO
 * report page or an instances grid depending on the view's type. switch stores the three values in
 * fields before anything else, and the page-opening helpers read those fields, so they only work
 * after switch has run. For CO report navigation, a page listener locks screen orientation through
 * the replaceable orientationLocker when the user leaves for a page that is not the same page
 * class and not another CO report view. A view that cannot be found is logged, and nothing is
 * opened.
 */
package com.lanberix.streamline.co_core.adapter

import android.os.Bundle
import com.google.gson.JsonParseException
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapFragment
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment
import com.lanberix.streamline.co.ui.uscheduler.USchedulerArgs
import com.lanberix.streamline.co.utils.CONavigationHelper
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.core.helper.ConfigHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.co_report.OrientationLocker
import com.lanberix.streamline.domain.co_report.OrientationLockerNull
import com.lanberix.streamline.domain.co_report.ViewContentSwitcher
import com.lanberix.streamline.domain.entity.ModelViewType
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.navigation.NavigationPage
import com.lanberix.streamline.navigation.OnPageEventListener
import com.lanberix.streamline.utils.Converter
import kotlinx.coroutines.runBlocking

class ViewContentSwitcherImpl(
    private val logger: Logger,
    private val resourcesRepository: ModelResourcesRepository,
    private val navigationManager: NavigationManager,
) : ViewContentSwitcher {
    /**
     * Starts as OrientationLockerNull and can be replaced from outside; the CO report listener
     * calls lock on whatever is assigned at that moment.
     */
    override var orientationLocker: OrientationLocker = OrientationLockerNull

    private var viewId: Int = 0
    private var modelId: Int = 0
    /**
     * Set only by switch; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var server: String

    @Deprecated("from .java usage", ReplaceWith("suspend fun switch()"))
    override fun switchAsync(viewId: Int, modelId: Int, server: String) {
        // Blocks the calling thread until the repository lookup and navigation in switch finish.
        runBlocking { this@ViewContentSwitcherImpl.switch(viewId, modelId, server) }
    }

    override suspend fun switch(viewId: Int, modelId: Int, server: String) {
        // These fields are overwritten even when the lookup below finds no view, so they always
        // hold the latest request.
        this.viewId = viewId
        this.modelId = modelId
        this.server = server

        val view = resourcesRepository.getView(viewId, modelId, server)

        if (view == null) {
            val message = "Trying to switch to non exists view"
            logger.toError(message)

            return
        }

        // Any type other than MAP, CALENDAR and CO_REPORT falls through to the instances grid.
        when (view.type) {
            ModelViewType.MAP -> openMap()
            ModelViewType.CALENDAR -> CONavigationHelper.navigateToUScheduler(USchedulerArgs(server, modelId, viewId))
            ModelViewType.CO_REPORT -> {
                CONavigationHelper.navigateToCOReports(server, modelId, viewId, onCOReportPageListener)
            }
            else -> openCustomInstancesFragment()
        }
    }

    private val onCOReportPageListener = object : OnPageEventListener {
        override fun onPageShowed() {
        }

        override fun onNavigatingTo(page: NavigationPage) {
            // The callback is not suspending, but needLockOrientation is, so the callback blocks
            // until the repository check completes.
            runBlocking {
                if (needLockOrientation(page)) {
                    orientationLocker.lock()
                }
            }
        }

        override fun onPageClosed(b: Bundle?) {
        }

        // Orientation stays unlocked when staying on the same page or moving to another CO report view
        private suspend fun needLockOrientation(page: NavigationPage): Boolean {
            val currentPageClassName = navigationManager.getTopPage().javaClass.simpleName
            val pageClassName = page.pageClassName

            // Compares simple class names, so navigating to the page already on top never locks.
            return if (currentPageClassName == pageClassName.simpleName) {
                false
            } else if (page.arguments == null) {
                true
            } else {
                // A missing server key falls back to an empty string before the view lookup.
                val server = page.arguments?.getString("args_server") ?: ""
                val coId = page.arguments?.getInt("args_co_id") ?: -1
                val viewId = page.arguments?.getInt("args_view_id") ?: -1

                val view = resourcesRepository.getView(viewId, coId, server)
                // Locks unless the target resolves to a CO_REPORT view; a view that cannot be
                // found also locks.
                !(view != null && view.type == ModelViewType.CO_REPORT)
            }
        }
    }

    private fun openMap() {
        // Bundle capacity 3 matches the three keys added below.
        val args = Bundle(3)
        args.apply {
            putInt("co_map_co_id", modelId)
            putString("co_map_server", server)
            putInt("co_map_view_id", viewId)
        }

        val page = NavigationPage.Builder().setArguments(args).buildForClass(
            CustomObjectMapFragment::class
                .java
        )
        navigationManager.navigateTo(page)
    }

    private fun openCustomInstancesFragment() {
        val args = Bundle(4)
        args.apply {
            putString("server", server)
            putInt("view_co_id", modelId)
            putInt("specified_view", viewId)
            putBoolean("from_actions_presenter", true)
        }

        val page = NavigationPage
            .Builder()
            .setArguments(args)
            .buildForClass(CustomInstancesFragment::class.java)

        navigationManager.navigateTo(page, false)
    }

    private fun getConditions(result: CustomActionExecutionResult): String? {
        // Under the co1 config the conditions field is returned as is; otherwise the filter is
        // taken from the JSON in options.
        return if (ConfigHelper.isCo1()) {
            result.conditions
        } else {
            val options = result.options
            // A quick substring test; text such as {"x":"filter"} still gets parsed, and then
            // returns null because it has no filter key.
            if (options != null && options.contains("filter")) {
                try {
                    val optionsMap = Converter.mapFromJSON(
                        result.options,
                        String::class.java,
                        Any::class.java,
                    )

                    // For options {"filter":"a=1"} this returns "a=1"; a non-string value is
                    // returned as its toString form.
                    if (optionsMap.containsKey("filter")) optionsMap["filter"].toString() else null
                } catch (ex: JsonParseException) {
                    val message = String.format("getConditions parse error: %s", ex.message)

                    logger.toError(message)

                    null
                }
            } else {
                null
            }
        }
    }
}
