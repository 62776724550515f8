/*
 * Row callbacks carrying the adapter position for clicks and hand-made switch changes.
 */
package com.lanberix.streamline.ui.adapter.settings

interface OnItemClickListener {
    fun onClick(adapterPosition: Int)
    fun onCheckedChangeByHandListener(adapterPosition: Int, isChecked: Boolean)
}
