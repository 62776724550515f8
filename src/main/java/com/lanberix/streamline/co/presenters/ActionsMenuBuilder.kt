/*
 * Declares the contract for collecting action items and rendering them into a Menu or a button
 * row.
 */
package com.lanberix.streamline.co.presenters

import android.view.Menu
import android.view.View
import android.widget.LinearLayout

interface ActionsMenuBuilder {
  fun add(title: CharSequence): ActionsMenuItem
  fun getItem(index: Int): ActionsMenuItem
  fun size(): Int
  fun fill(menu: Menu)
  fun fill(container: LinearLayout, moreBtn: View)
}
