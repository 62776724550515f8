/*
 * Holds four values as a data class, so equality and copy cover every field.
 */
package com.lanberix.streamline.navigation

data class ActionItem(val id: Int, val modelId: Int, val server: String, val name: String)
