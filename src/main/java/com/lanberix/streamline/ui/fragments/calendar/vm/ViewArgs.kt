/*
 * Carries a server together with a model id and a view id.
 */
package com.lanberix.streamline.ui.fragments.calendar.vm

data class ViewArgs(val server: String, val modelId: Int, val viewId: Int)
