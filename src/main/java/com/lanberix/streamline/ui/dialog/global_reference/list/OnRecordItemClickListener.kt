/*
 * Callback that receives a tapped record item and its adapter position.
 */
package com.lanberix.streamline.ui.dialog.global_reference.list

import com.lanberix.streamline.co.presenter.quick_search.RecordItem

interface OnRecordItemClickListener {

    fun onItemClick(item: RecordItem, position: Int)
}
