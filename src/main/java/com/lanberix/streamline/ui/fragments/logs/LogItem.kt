/*
 * Immutable record pairing a numeric id with a log file's name and path.
 */
package com.lanberix.streamline.ui.fragments.logs

data class LogItem(val id: Int, val fileName: String, val filePath: String)
