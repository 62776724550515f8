/*
 * Adapts an icon-name and name pair to the auto-complete contract: name serves as both the shown
 * and the matched string, and the resource id is always 0.
 */
package com.lanberix.streamline.ui.models

import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter
import com.lanberix.streamline.utils.Constants

data class ImageTextItem(val iconName: String, val name: String) : AutoCompleteAdapter.AutoCompletable {

    override fun getResourceId(): Int = 0

    override fun getVisualString(): String = name

    override fun getMainString(): String = name

    override fun getAdditionalStrings(): Array<String> = Constants.ZERO_LENGTH_STRING_ARRAY
}
