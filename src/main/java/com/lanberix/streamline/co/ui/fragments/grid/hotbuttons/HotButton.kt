package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

/**
 * Хранит данные кнопки на гриде
 */
data class HotButton(
    var actionId: Int,
    var iconResId: Int,
    var label: String,
    var isBold: Boolean,
    var colorHex: String
)
