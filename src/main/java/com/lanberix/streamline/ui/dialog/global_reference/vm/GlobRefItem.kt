/*
 * Record item for the global reference list with a mutable checked flag. Row binding paints
 * checked rows blue, and the adapter's content comparison checks this flag.
 */
package com.lanberix.streamline.ui.dialog.global_reference.vm

import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co_core.CustomFillParameterHolder
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.LayoutCell

class GlobRefItem(
    customObject: CustomObject,
    customInstance: CustomFillParameterHolder,
    layoutCells: List<LayoutCell>
) : RecordItem(customObject, customInstance, layoutCells) {

    var isChecked: Boolean = false
}
