/*
 * Collects action items in insertion order and renders them either into an Android Menu or as a
 * row of buttons with an overflow popup. Both fill variants read the current item list, so items
 * should be added and configured before filling. In the row form, non-overflow items become text
 * or icon buttons separated by spacers. Overflow items go into a PopupMenu opened from the more
 * button, which reuses the same Menu-filling logic.
 */
package com.lanberix.streamline.co.presenters

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Space
import androidx.appcompat.widget.PopupMenu
import com.lanberix.streamline.R
import com.lanberix.streamline.extensions.setVisible
import com.lanberix.streamline.ui.utils.DensityConverter
import com.lanberix.streamline.ui.widget.CustomFontTextView
import java.util.Locale

class ActionsMenuBuilderImpl : ActionsMenuBuilder {

  private val items: MutableList<ActionsMenuItem> = mutableListOf()

  override fun add(title: CharSequence): ActionsMenuItem {
    val item = ActionsMenuItem(title)
    items.add(item)
    return item
  }

  override fun getItem(index: Int): ActionsMenuItem {
    return items[index]
  }

  override fun size(): Int {
    return items.size
  }

  override fun fill(menu: Menu) {
    fill(items, menu)
  }

  override fun fill(container: LinearLayout, moreBtn: View) {
    // Removing old views first lets fill run again after items change without duplicating buttons.
    container.removeAllViews()

    val buttons = items.filter { item -> !item.isOverflow }
    addSpaceView(container, 8)
    if (buttons.isNotEmpty()) {
      // Spacing traced for three buttons: 8dp, b1, 18dp, b2, 18dp, b3, 8dp, with no gap after the
      // last button.
      for (i in 0 until buttons.lastIndex) {
        addMenuButton(container, buttons[i])
        addSpaceView(container, 18)
      }
      addMenuButton(container, buttons.last())
    }
    addSpaceView(container, 8)
    // The container is hidden when there are no buttons, although the two 8dp spacers are still
    // added.
    container.setVisible(buttons.isNotEmpty())

    val overflowButtons: List<ActionsMenuItem> = items.filter { item -> item.isOverflow }
    moreBtn.setVisible(overflowButtons.isNotEmpty())
    // Passing null when nothing overflows drops any popup listener set by an earlier fill.
    moreBtn.setOnClickListener(
      if (overflowButtons.isEmpty())
        null
      else
        View.OnClickListener { v -> showPopupMenu(v, overflowButtons) })
  }

  private fun addMenuButton(container: LinearLayout, item: ActionsMenuItem) {
    val ctx = container.context
    val btn: View = createMenuBtn(ctx, item)
    container.addView(btn)
  }

  private fun addSpaceView(container: LinearLayout, spaceDp: Int) {
    val ctx = container.context
    val space = DensityConverter.dp(ctx, spaceDp)
    val params = LinearLayout.LayoutParams(space, LinearLayout.LayoutParams.MATCH_PARENT)
    container.addView(Space(container.context), params)
  }

  private fun createMenuBtn(context: Context, menuItem: ActionsMenuItem): View {
    val view = CustomFontTextView(context)
    view.setTextColor(Color.WHITE)
    view.setBackgroundResource(R.drawable.bg_related_action_btn)
    val hPad = DensityConverter.dp(context, 12)
    val vPad = DensityConverter.dp(context, 6)
    view.setPadding(hPad, vPad, hPad, vPad)
    val icon = menuItem.icon
    // A positive icon resource replaces the text. Otherwise the condensed title, or the full title
    // as a fallback, is shown uppercased.
    if (icon != null && icon > 0) {
      view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
    } else {
      val title: CharSequence? = menuItem.titleCondensed ?: menuItem.title
      val s = title?.toString()?.uppercase(Locale.getDefault())
      view.text = s
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
      view.typeface = Typeface.create("sans-serif", Typeface.BOLD)
      view.setSingleLine()
    }
    // The listener gets null because this button is not backed by a MenuItem.
    view.setOnClickListener { menuItem.onClickListener?.onMenuItemClick(null) }
    return view
  }

  private fun showPopupMenu(anchor: View, items: List<ActionsMenuItem>) {
    // The theme wrapper applies the PopupMenuRounded style to the popup.
    val wrapper: Context = ContextThemeWrapper(anchor.context, R.style.PopupMenuRounded)
    val popupMenu = PopupMenu(wrapper, anchor)
    val menu: Menu = popupMenu.menu
    fill(items, menu)
    popupMenu.show()
  }

  private fun fill(items: List<ActionsMenuItem>, menu: Menu) {
    // Clearing first means each fill replaces the menu contents instead of appending to them.
    menu.clear()
    items.forEach { item ->
      val overflow = item.isOverflow
      // Overflow items never show as actions. Other items show always when forceShow is set, and
      // otherwise only if there is room.
      val showAsAction =
        if (overflow)
          MenuItem.SHOW_AS_ACTION_NEVER
        else if (item.forceShow) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_IF_ROOM
      val menuItem = menu.add(item.title)
      menuItem.setTitleCondensed(item.titleCondensed)
      menuItem.setIcon(item.icon ?: 0)
      menuItem.setShowAsAction(showAsAction)
      menuItem.setOnMenuItemClickListener(item.onClickListener)
    }
  }
}
