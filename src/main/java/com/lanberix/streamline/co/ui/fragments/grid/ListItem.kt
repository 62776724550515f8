/*
 * Pairs a custom instance with the id of its view.
 */
package com.lanberix.streamline.co.ui.fragments.grid

import com.lanberix.streamline.co_core.CustomInstance

data class ListItem(
    val instance: CustomInstance,
    val viewId: Int
)
