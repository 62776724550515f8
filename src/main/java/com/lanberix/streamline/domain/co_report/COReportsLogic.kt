/*
 * Declares the report screen logic: attaching and detaching a report listener and a user-interface
 * listener, loading views and view content, selecting a view, showing a graph line tooltip, and
 * turning a confirmed tooltip URL into a navigation destination.
 */
package com.lanberix.streamline.domain.co_report

import com.lanberix.streamline.domain.base.UserInterface
import com.lanberix.streamline.domain.entity.ModelViewDefault
import com.lanberix.streamline.domain.navigation.Destination

interface COReportsLogic {

    fun attachCOReportsListener(listener: COReportsListener)

    fun detachCOReportsListener()

    fun attachUserInterfaceListener(listener: UserInterface)

    fun detachUserInterfaceListener()

    suspend fun loadCOReportViewContent(viewId: Int)

    suspend fun loadViews(server: String, coId: Int): List<ModelViewDefault>

    suspend fun selectView(id: Int)

    suspend fun showGraphLineTooltip(recordId: Int)

    suspend fun onTooltipConfirmed(url: String): Destination

    fun getViews(): List<ModelViewDefault>

    fun getSelectedViewName(): String
}
