/*
 * Callback receiving a tapped record row and its adapter position.
 */
package com.lanberix.streamline.ui.dialog.reference.list

import com.lanberix.streamline.co.presenter.quick_search.RecordItem

fun interface OnRecordItemClickListener {
    fun onItemClick(item: RecordItem, position: Int)
}
