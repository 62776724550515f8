@file:JvmName("TextViewUtilsKt")

package com.lanberix.streamline.ui.widget

import android.widget.TextView

fun TextView.disableActionModeMenu() {
    TextViewUtils.disableActionModeMenu(this)
}
