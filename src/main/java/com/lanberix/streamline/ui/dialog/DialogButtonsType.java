/*
 * Three button display styles, each a pair of flags for icon and text visibility. configureButton
 * applies the pair to a button's views, and the getters let callers skip setting text or an image
 * that would stay hidden.
 */
package com.lanberix.streamline.ui.dialog;

import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.streamline.utils.ViewUtils;

public enum DialogButtonsType {
    ICON(true, false),
    TEXT(false, true),
    ICON_TEXT(true, true);

    private final boolean iconVisible;
    private final boolean textVisible;

    DialogButtonsType(boolean iconVisible, boolean textVisible) {
        this.iconVisible = iconVisible;
        this.textVisible = textVisible;
    }

    public void configureButton(ImageView icon, TextView text) {
        ViewUtils.setVisible(icon, iconVisible);
        ViewUtils.setVisible(text, textVisible);
    }

    public boolean isIconVisible() {
        return iconVisible;
    }

    public boolean isTextVisible() {
        return textVisible;
    }
}
