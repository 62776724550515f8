/*
 * Binds one MainMenuListItem into a main menu row. Child views are looked up once when the holder
 * is built. Row taps are passed on as the adapter position, and star taps are passed on with the
 * bound item. On each bind, bind sets the selected background, tints the icon container and picks
 * one icon source in priority order. It then sets the title and suffix with highlighted selection
 * and shows or hides the switch, new sign, count badge, right text and star. Holders are recycled,
 * so bind resets the visibility of almost every child view on every call.
 */
package com.lanberix.streamline.ui.fragments.main_menu

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanberix.streamline.R
import com.lanberix.streamline.core.helper.PreviewHelper
import com.lanberix.streamline.extensions.setVisible
import com.lanberix.streamline.ui.utils.fontawesome.FontDrawable
import com.lanberix.streamline.ui.widget.SelectableTextView
import com.lanberix.streamline.ui.widget.Switch

import java.util.Locale

/**
 * onItemClickListener receives an adapter position rather than an item, so the caller maps it back
 * to its own data. onStarClickListener receives the bound item; when it is null, star taps do
 * nothing.
 */
class BottomMenuItemViewHolder(
    private val previewHelper: PreviewHelper,
    itemView: View,
    onItemClickListener: (Int) -> Unit,
    private val onStarClickListener: ((MainMenuListItem) -> Unit)? = null
) : RecyclerView.ViewHolder(itemView) {
    private val main = itemView.findViewById<View>(R.id.background)
    private val iconContainer = itemView.findViewById<View>(R.id.iconContainer)
    private val iconLeft = itemView.findViewById<ImageView>(R.id.iconLeft)
    private val iconText = itemView.findViewById<TextView>(R.id.iconText)
    private val iconStar = itemView.findViewById<ImageView>(R.id.iconStar)
    private val title = itemView.findViewById<SelectableTextView>(R.id.title)
    private val titleSuffix = itemView.findViewById<SelectableTextView>(R.id.titleSuffix)
    private val textRight = itemView.findViewById<TextView>(R.id.textRight)
    private val countBadge = itemView.findViewById<TextView>(R.id.count_badge)
    private val iconNew = itemView.findViewById<ImageView>(R.id.iconNew)
    private val switchToggle = itemView.findViewById<Switch>(R.id.switchToggle)

    init {
        // Both title views highlight the selection text with a light grey background. This does
        // not depend on the bound item, so it is configured once here.
        title.setSelectionType(
            SelectableTextView.SelectionType.BACKGROUND,
            ContextCompat.getColor(itemView.context, R.color.grey_light)
        )
        titleSuffix.setSelectionType(
            SelectableTextView.SelectionType.BACKGROUND,
            ContextCompat.getColor(itemView.context, R.color.grey_light)
        )

        itemView.setOnClickListener {
            // adapterPosition is NO_POSITION while the holder is detached, or after its item is
            // removed but before layout runs. Such taps are dropped instead of passing -1 on.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                onItemClickListener(adapterPosition)
            }
        }
    }

    fun bind(item: MainMenuListItem, isSelected: Boolean) {
        main.setVisible(item.withMainView)

        // The background is changed only while the main view is shown. Selected rows get the light
        // menu colour, and other rows get transparent.
        if (item.withMainView) {
            main.setBackgroundResource(
                if (isSelected) {
                    R.color.sliding_menu_item_light
                } else {
                    android.R.color.transparent
                }
            )
        }

        // Icon container with colored background
        val iconBgColor = if (item.iconBgColor != 0) {
            item.iconBgColor
        } else {
            ContextCompat.getColor(itemView.context, R.color.menu_icon_bg_coral)
        }
        // A colour value of 0 counts as unset and falls back to coral. The tint colours the
        // container's existing background drawable.
        iconContainer.backgroundTintList = ColorStateList.valueOf(iconBgColor)
        iconContainer.setVisible(true)

        // Icon or initials
        val iconFaName = item.iconFaName
        // Icon sources are tried in this order: Font Awesome name, file preview through
        // previewHelper, drawable resource, initials from the title, then nothing. The first match
        // wins, and the other icon view is hidden.
        if (iconFaName != null) {
            val drawable = FontDrawable(itemView.context, iconFaName, true, false)
            drawable.setTextSize(36f)
            drawable.setTextColor(ColorStateList.valueOf(Color.WHITE))
            iconLeft.setImageDrawable(drawable)
            iconLeft.setVisible(true)
            iconText.setVisible(false)
        } else if (item.withIconLeftFile()) {
            previewHelper.showPreview(item.server, iconLeft, item.iconLeftFile, null)
            iconLeft.setVisible(true)
            iconText.setVisible(false)
        } else if (item.withIconLeftResource()) {
            iconLeft.setImageResource(item.iconLeftResource)
            iconLeft.setVisible(true)
            iconText.setVisible(false)
        } else if (!TextUtils.isEmpty(item.title)) {
            // Show initials
            iconLeft.setVisible(false)
            // Initials are the first two characters, upper-cased in the default locale, so "music"
            // gives "MU". A one-character title gives that single character. The !! holds because
            // isEmpty returned false just above.
            iconText.text = item.title!!.take(2).uppercase(Locale.getDefault())
            iconText.setVisible(true)
        } else {
            iconLeft.setVisible(false)
            iconText.setVisible(false)
        }

        title.text = item.title
        titleSuffix.text = item.titleSuffix
        // The same selection string is highlighted in both the title and the suffix.
        title.selectText(item.selection)
        titleSuffix.selectText(item.selection)

        switchToggle.setVisible(item.withSwitch())
        iconNew.setVisible(item.withNewSign)
        textRight.text = item.textRight

        // Handle count badge
        countBadge.setVisible(item.hasCount())
        // The text is written whether or not hasCount() shows the badge.
        countBadge.text = item.count.toString()

        textRight.setVisible(!TextUtils.isEmpty(item.textRight))

        iconStar.setVisible(item.showStar)
        // The image and the click listener are updated only when the star is shown. The listener
        // captures this bind's item, so a recycled row reports the item it currently displays.
        if (item.showStar) {
            iconStar.setImageResource(
                if (item.isFavorite) {
                    R.drawable.ic_star_filled
                } else {
                    R.drawable.ic_star_outline
                }
            )
            iconStar.setOnClickListener {
                onStarClickListener?.invoke(item)
            }
        }
    }
}
