/*
 * Supplies the rows of a hot-buttons list, each showing an icon and label drawn in the button's
 * own color, with the label bold when the button is flagged. getView reuses a recycled row when
 * given one, keeping its icon and label views in a holder stored in the row's tag. It then fills
 * those views through bind with the button at that position. Item ids come from each button's
 * actionId, so a click handler receives the action id instead of the position.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import com.lanberix.streamline.R

class HotButtonsMenuAdapter(
    private val context: Context,
    private val hotButtons: List<HotButton>
) : BaseAdapter() {

    private val layoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val viewHolder: ViewHolder
        if (convertView == null) {
            // Inflating with a null parent skips the layout params declared on the item layout's
            // root, so the row takes its size from the list.
            view = layoutInflater.inflate(R.layout.hot_buttons_menu_item_layout, null)
            viewHolder = ViewHolder()
            viewHolder.icon = view.findViewById(R.id.icon)
            viewHolder.label = view.findViewById(R.id.label)
            view.tag = viewHolder
        } else {
            view = convertView
            // The tag is set only when a row is created above, so the cast holds for rows this
            // adapter made.
            viewHolder = view.tag as ViewHolder
        }

        val hotButton = getItem(position) as HotButton
        bind(viewHolder, hotButton)

        return view
    }

    private fun bind(viewHolder: ViewHolder, hotButton: HotButton) {
        // colorHex must be a string Color.parseColor accepts, such as "#FF0000" for red; any other
        // string makes it throw IllegalArgumentException and the row is not bound.
        val color = Color.parseColor(hotButton.colorHex)
        val tintedDrawable = getTintedDrawable(context, hotButton.iconResId, color)
        viewHolder.icon.setImageDrawable(tintedDrawable)
        viewHolder.label.text = hotButton.label
        viewHolder.label.setTextColor(color)

        val styleFlag = if (hotButton.isBold) Typeface.BOLD else Typeface.NORMAL
        viewHolder.label.setTypeface(null, styleFlag)
    }

    private fun getTintedDrawable(context: Context, iconResId: Int, color: Int): Drawable? {
        // When no drawable comes back, null is returned and setImageDrawable(null) leaves the row
        // with no icon.
        val drawable = AppCompatResources.getDrawable(context, iconResId) ?: return null

        val wrappedDrawable = DrawableCompat.wrap(drawable)
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        DrawableCompat.setTint(wrappedDrawable.mutate(), color)
        return wrappedDrawable
    }

    override fun getItem(position: Int): Any = hotButtons[position]

    /**
     * This id is what the popup's click callback passes on as the action id.
     */
    override fun getItemId(position: Int): Long = hotButtons[position].actionId.toLong()

    override fun getCount(): Int = hotButtons.size

    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var label: TextView
    }
}
