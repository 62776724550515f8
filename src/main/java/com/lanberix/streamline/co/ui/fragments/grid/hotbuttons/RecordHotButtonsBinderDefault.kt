/*
 * Shows up to two of a record's hot buttons in an inline row, plus a "more" button when there are
 * extra ones. bind gets the record's buttons from the storage and hides the whole view when there
 * are none. Otherwise it saves the list and the view in fields and binds the first slot, the
 * second slot and the "more" button in that order. These helpers read the fields, so they depend
 * on bind setting them first. Each shown slot gets an icon tinted to the button's color and a
 * label in the same color, bold when flagged.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import com.lanberix.streamline.R
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.extensions.setVisible

class RecordHotButtonsBinderDefault(
    private val recordHotButtonsStorage: RecordHotButtonsStorage
) : RecordHotButtonsBinder {

    /**
     * Replaced on each bind, so one instance holds only the most recently bound record's buttons
     * and view.
     */
    private lateinit var hotButtons: List<HotButton>
    private lateinit var hotButtonsView: View

    override fun bind(record: CustomInstance, hotButtonsView: View) {
        hotButtons = recordHotButtonsStorage.get(record)

        // This early return leaves the hotButtonsView field as it was, set by an earlier call or
        // still uninitialized.
        if (hotButtons.isEmpty()) {
            hotButtonsView.setVisible(false)
            return
        }

        this.hotButtonsView = hotButtonsView
        hotButtonsView.setVisible(true)

        bindFirstButton()
        bindSecondButton()
        bindMoreButton()
    }

    private fun bindFirstButton() {
        val iconView = hotButtonsView.findViewById<ImageView>(R.id.firstActionIcon)
        val labelView = hotButtonsView.findViewById<TextView>(R.id.firstActionLabel)
        // Index 0 exists because an empty list returned earlier.
        bindActionButton(iconView, labelView, hotButtons[0])
    }

    private fun bindSecondButton() {
        val showSecond = hotButtons.size > 1
        // Visibility is set both ways, so a view bound earlier with two buttons hides this slot
        // when it is rebound with one.
        hotButtonsView.findViewById<LinearLayout>(R.id.btnSecondAction).setVisible(showSecond)

        if (showSecond) {
            val iconView = hotButtonsView.findViewById<ImageView>(R.id.secondActionIcon)
            val labelView = hotButtonsView.findViewById<TextView>(R.id.secondActionLabel)
            bindActionButton(iconView, labelView, hotButtons[1])
        }
    }

    private fun bindMoreButton() {
        // For example, three buttons show both slots plus "more", while two show both slots
        // without it.
        val showMore = hotButtons.size > 2
        hotButtonsView.findViewById<ImageView>(R.id.btnMoreActions).setVisible(showMore)
    }

    private fun bindActionButton(iconView: ImageView, labelView: TextView, hotButton: HotButton) {
        // Icon and label share this parsed color; an unparseable colorHex throws
        // IllegalArgumentException.
        val color = Color.parseColor(hotButton.colorHex)
        val context = iconView.context

        // Tint icon
        val tintedDrawable = getTintedDrawable(context, hotButton.iconResId, color)
        iconView.setImageDrawable(tintedDrawable)

        // Set label
        labelView.text = hotButton.label
        labelView.setTextColor(color)

        // Apply bold if needed
        val style = if (hotButton.isBold) Typeface.BOLD else Typeface.NORMAL
        labelView.setTypeface(null, style)
    }

    private fun getTintedDrawable(context: Context, iconResId: Int, color: Int): Drawable? {
        val drawable = AppCompatResources.getDrawable(context, iconResId) ?: return null

        val wrappedDrawable = DrawableCompat.wrap(drawable)
        // mutate() keeps the tint from reaching other drawables loaded from the same resource.
        DrawableCompat.setTint(wrappedDrawable.mutate(), color)
        return wrappedDrawable
    }
}
