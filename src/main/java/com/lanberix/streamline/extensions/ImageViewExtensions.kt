/*
 * Tints an ImageView with a single color for every state. The resource variant resolves the color
 * through the view's context and then delegates to setTint, which wraps the color in a
 * ColorStateList.
 */
package com.lanberix.streamline.extensions

import android.content.res.ColorStateList
import android.widget.ImageView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

fun ImageView.setTintResource(@ColorRes colorResId: Int) {
    val color = ContextCompat.getColor(context, colorResId)
    setTint(color)
}

fun ImageView.setTint(@ColorInt color: Int){
    val tint = ColorStateList.valueOf(color)
    ImageViewCompat.setImageTintList(this, tint)
}
