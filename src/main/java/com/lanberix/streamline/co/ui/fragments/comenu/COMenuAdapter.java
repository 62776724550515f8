/*
 * Binds main-menu items to grid cells that show a title, an icon and a "new" label, and reports
 * taps to an EventsListener. The list starts empty and is replaced wholesale by update, which
 * triggers a full rebind. Cells read the current list at both bind time and click time.
 */
package com.lanberix.streamline.co.ui.fragments.comenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.helper.PreviewHelper;
import com.lanberix.streamline.core.helper.PreviewHelperImpl;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

final class COMenuAdapter extends RecyclerView.Adapter<COMenuAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private final EventsListener eventsListener;
    private List<MainMenuListItem> items;
    private PreviewHelper previewHelper;

    public COMenuAdapter(EventsListener eventsListener, Context context) {
        this.eventsListener = eventsListener;
        inflater = LayoutInflater.from(context);
        // Starts empty, so the grid shows nothing until update is called; 25 is only the initial
        // capacity.
        items = new ArrayList<>(25);
        previewHelper = DependencyInjector.getInstance(PreviewHelperImpl.class);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.co_icon_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        MainMenuListItem item = items.get(position);
        holder.title.setText(item.title);

        // Items with a large icon file are loaded through the preview helper using the item's
        // server; other items get the default drawable, which also keeps a recycled cell from
        // showing the previous item's icon.
        if (item.withIconLargeFile()) {
            previewHelper.showPreview(item.server, holder.icon, item.iconLargeFile);
        } else {
            holder.icon.setImageResource(R.drawable.icon_co_menu_default);
        }
        ViewUtils.setHidden(holder.newLabel, !item.withNewSign);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void update(List<MainMenuListItem> items) {
        // Stores the caller's list reference without copying it, and notifyDataSetChanged rebinds
        // every visible cell.
        this.items = items;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        View newLabel;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title =  itemView.findViewById(R.id.title);
            newLabel =  itemView.findViewById(R.id.newLabel);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventsListener != null) {
                        int position = getAdapterPosition();
                        // getAdapterPosition returns -1 while the holder has no bound position,
                        // and the list may since have been replaced by a shorter one, so both
                        // bounds are checked before the item is read; for example, position 5 with
                        // a 3-item list is ignored.
                        if (position >= 0 && items.size() > position) {
                            eventsListener.onItemClick(items.get(position));
                        }
                    }

                }
            });
        }
    }
    
    interface EventsListener {
        void onItemClick(MainMenuListItem item);       
    }
}
