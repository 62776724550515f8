/*
 * Auto-complete adapter that matches against a list of items supplied by the caller, rather than
 * the resource provider, and shows an icon beside each suggestion. It keeps the base filter's
 * lowercasing, predicate, cap and highlighting.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.view.View;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.adapter.viewholder.AutoCompleteViewHolder;
import com.lanberix.streamline.ui.models.ImageTextItem;
import com.lanberix.streamline.ui.utils.fontawesome.FontAwesome;
import com.lanberix.streamline.ui.utils.fontawesome.FontDrawable;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteFaAdapter<T extends AutoCompleteAdapter.AutoCompletable> extends AutoCompleteAdapter<T> {

    private static final Logger logger = LoggerFactory.getLogger(AutoCompleteFaAdapter.class);
    /**
     * The full candidate list searched on every filtering pass.
     */
    private final List<T> items;

    public AutoCompleteFaAdapter(final String server, final Context context, final Class<T> itemsClass,
                                 final Predicate<T> predicate, List<T> items) {
        super(server, context, itemsClass, predicate);
        this.items = items;
    }

    @Override
    protected List<AutoCompletable> getAutocompleteValues(String constraint) {
        final List<AutoCompletable> result = new ArrayList<>();
        for (T item : items) {
            // The constraint arrives already lowercased from the base filter. An item matches if
            // its lowercased main string contains that text. An ImageTextItem also matches when
            // FontAwesome's main icon name for the text equals the item's icon name, so typing an
            // icon name can find an item whose label differs.
            if (item.getMainString().toLowerCase().contains(constraint) ||
            (item instanceof ImageTextItem && FontAwesome.INSTANCE.getMainIconName(constraint).equals(((ImageTextItem) item).getIconName()))) {
            result.add(item);
            }
        }
        return result;
    }

    @Override
    protected void initViews(AutoCompleteViewHolder viewHolder, View v) {
        super.initViews(viewHolder, v);
        viewHolder.iconMain = ViewUtils.getImageView(v, R.id.main_icon);
        // The icon view is made visible here because the base row layout does not show it by
        // default.
        ViewUtils.setVisible(viewHolder.iconMain, true);
    }

    @Override
    protected void setValues(AutoCompleteViewHolder viewHolder, AutoCompletable autoCompletableInfo) {
        super.setValues(viewHolder, autoCompletableInfo);
        if (autoCompletableInfo instanceof ImageTextItem) {
            try {
                final String iconName = ((ImageTextItem) autoCompletableInfo).getIconName();
                // The third argument is false when the icon name contains "outline".
                final FontDrawable icon = new FontDrawable(mContext, iconName, !iconName.contains("outline"), false);
                viewHolder.iconMain.setImageDrawable(icon);
            } catch (Exception e) {
                logger.toError("Failed to set icon drawable: " + e.getMessage());
                viewHolder.iconMain.setImageResource(R.color.transparent);
            }
        } else {
            // Items without an icon get a transparent image, so a recycled row does not keep the
            // icon of a previous item.
            viewHolder.iconMain.setImageResource(R.color.transparent);
        }
    }


}
