/*
 * Immutable value for one speed-dial entry: an icon resource id, a label and a click listener,
 * built only through the static factory `of`.
 */
package com.lanberix.streamline.ui.fab;

import android.view.View;

public final class FabAction {
    public final int iconResId;
    public final String label;
    public final View.OnClickListener listener;

    private FabAction(int iconResId, String label, View.OnClickListener listener) {
        this.iconResId = iconResId;
        this.label = label;
        this.listener = listener;
    }

    public static FabAction of(int iconResId, String label, View.OnClickListener listener) {
        return new FabAction(iconResId, label, listener);
    }
}
