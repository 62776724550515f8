/*
 * Holds one legend entry: a colour, its title and a changeable group title.
 */
package com.lanberix.streamline.co.ui.uscheduler

import androidx.annotation.ColorInt

data class LegendItem(
	var groupTitle: String = "",
	@ColorInt val color: Int,
	val title: String)
