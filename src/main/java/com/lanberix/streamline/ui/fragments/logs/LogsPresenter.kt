package com.lanberix.streamline.ui.fragments.logs

import android.content.Context

interface LogsPresenter {
    fun loadLogs()
    fun getLogs(): List<LogItem>
    /**
     * The Int id has the same type as LogItem.id.
     */
    fun shareLog(context: Context, id: Int)
}
