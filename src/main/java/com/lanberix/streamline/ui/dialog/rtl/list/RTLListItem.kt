/*
 * One checkable record row: id, display name, mutable check state and fill parameters.
 */
package com.lanberix.streamline.ui.dialog.rtl.list

import com.lanberix.streamline.co_core.CustomFillParameter

data class RTLListItem(val id: Int, val name: String, var isChecked: Boolean, val fillParameters: List<CustomFillParameter>)
