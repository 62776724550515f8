/*
 * Contract for loading log entries, exposing them as a list, and sharing one by id.
 */
package com.lanberix.streamline.ui.fragments.logs

import android.content.Context

interface LogsPresenter {
    fun loadLogs()
    val logs: List<LogItem>
    fun shareLog(context: Context, id: Int)
}
