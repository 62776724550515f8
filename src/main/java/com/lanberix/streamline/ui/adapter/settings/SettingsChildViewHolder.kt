/*
 * Displays one SettingsItem as a row with a title, a value text, a switch for check items and an
 * optional description. Each part is colored by whether the item is active and visible. Views and
 * colors are looked up once in init. bind stores the item and the login flag, then runs the four
 * bind helpers, which all read those two fields. Row clicks and hand-made switch changes are
 * passed on with the current adapterPosition to the OnItemClickListener set through
 * setOnClickListener.
 */
package com.lanberix.streamline.ui.adapter.settings

import android.graphics.Color
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanberix.streamline.R
import com.lanberix.streamline.core.entity.SettingsItem
import com.lanberix.streamline.extensions.setTint
import com.lanberix.streamline.extensions.setVisible
import com.lanberix.streamline.ui.widget.Switch

/**
 * Child view holder for a settings item.
 */
class SettingsChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private lateinit var title: TextView
    private lateinit var value: TextView
    private lateinit var layoutDescription: View
    private lateinit var iconDescription: ImageView
    private lateinit var description: TextView
    private lateinit var switcher: Switch

    private var onClickListener: OnItemClickListener? = null
    /**
     * Set by bind. Every bind helper and isActive read it, so none of them may run before the
     * first bind.
     */
    private lateinit var settingsItem: SettingsItem
    private var hasLoggedUser: Boolean = false

    /**
     * These colors are replaced by resource colors in initColors during init.
     */
    private var colorBlack: Int = Color.BLACK
    private var colorHidden: Int = Color.BLACK
    private var colorInactive: Int = Color.BLACK
    private var colorDescription: Int = Color.BLACK

    init {
        // The listener reads onClickListener at click time, so it can be set after construction;
        // clicks that happen before then do nothing.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onClickListener?.onClick(adapterPosition)
            }
        })

        initViews()
        initColors()
    }

    private fun initViews() {
        title = itemView.findViewById(R.id.title)
        value = itemView.findViewById(R.id.value)
        layoutDescription = itemView.findViewById(R.id.layout_description)
        iconDescription = itemView.findViewById(R.id.icon_description)
        description = itemView.findViewById(R.id.description)
        switcher = itemView.findViewById(R.id.switchToggle)
        switcher.setOnCheckedChangeByHandListener(object : Switch.OnCheckedChangeByHandListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                onClickListener?.onCheckedChangeByHandListener(adapterPosition, isChecked)
            }
        })
    }

    private fun initColors() {
        colorBlack = ContextCompat.getColor(itemView.context, R.color.black)
        colorHidden = ContextCompat.getColor(itemView.context, R.color.settings_hidden_item)
        colorInactive = ContextCompat.getColor(itemView.context, R.color.settings_inactive_item)
        colorDescription = ContextCompat.getColor(itemView.context, R.color.settings_description_item)
    }

    fun setOnClickListener(listener: OnItemClickListener) {
        onClickListener = listener
    }

    fun bind(settingsItem: SettingsItem, hasLoggedUser: Boolean) {
        this.settingsItem = settingsItem
        this.hasLoggedUser = hasLoggedUser

        bindTitle()
        bindValue()
        bindSwitch()
        bindLayoutDescription()
    }

    private fun bindTitle() {
        title.text = settingsItem.title

        val textColor = getTextColor(colorBlack)
        title.setTextColor(textColor)
    }

    private fun bindValue() {
        value.text = settingsItem.value

        // Check items show their state through the switch, so the value text is hidden for them.
        val isVisible = settingsItem.type != SettingsItem.Type.CHECK
        value.setVisible(isVisible)

        val textColor = getTextColor(colorBlack)
        value.setTextColor(textColor)
    }

    private fun bindSwitch() {
        val isVisible = settingsItem.type == SettingsItem.Type.CHECK
        switcher.setVisible(isVisible)
        // The value is parsed the same way as in SettingsAdapter.toggleSwitch, so a null or
        // non-"true" value shows as unchecked.
        switcher.isChecked = settingsItem.value?.toBoolean() ?: false
        // The switch stays visible but is disabled for items that are not active.
        switcher.isEnabled = isActive()
    }

    private fun bindLayoutDescription() {
        description.text = settingsItem.info

        val textColor = getTextColor(colorDescription)
        // The icon is tinted with the same color as the description text.
        iconDescription.setTint(textColor)
        description.setTextColor(textColor)

        // The text is set even when it will be hidden. Null or blank info hides the whole
        // description layout, icon included.
        val isVisible = !settingsItem.info.isNullOrBlank()
        layoutDescription.setVisible(isVisible)
    }

    /**
     * Inactive takes precedence over hidden. An item with isChangeRuntime false while a user is
     * logged in gets colorInactive even when isVisible is false. Only an item that is both active
     * and visible gets defaultColor.
     */
    private fun getTextColor(defaultColor: Int): Int {
        return when {
            !isActive() -> colorInactive
            !settingsItem.isVisible -> colorHidden
            else -> defaultColor
        }
    }

    // Items are editable when they can change at runtime or when nobody is logged in
    private fun isActive(): Boolean {
        return settingsItem.isChangeRuntime || !hasLoggedUser
    }
}
