/*
 * Groups one autocomplete row's icon, selectable text and additional-content layout in public
 * fields that callers fill and read.
 */
package com.lanberix.streamline.ui.adapter.viewholder;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanberix.streamline.ui.widget.SelectableTextView;

public class AutoCompleteViewHolder {
    public ImageView iconMain;
    public SelectableTextView textMain;
    public LinearLayout blockAdditional;
}
