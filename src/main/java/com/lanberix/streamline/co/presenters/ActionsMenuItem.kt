/*
 * Holds one action-menu entry: its title, optional condensed title, icon id, overflow and
 * force-show flags, and click listener.
 */
package com.lanberix.streamline.co.presenters

import android.view.MenuItem

data class ActionsMenuItem(
    var title: CharSequence?,
    var titleCondensed: CharSequence? = null,
    var icon: Int? = null,
    var isOverflow: Boolean = true,
    var forceShow: Boolean = false,
    var onClickListener: MenuItem.OnMenuItemClickListener? = null
)
