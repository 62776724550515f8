/*
 * Lists cached map areas. Each row shows a title, info text, a problem icon, edit and delete
 * buttons, and a play/stop action while the download is unfinished. Rows reuse views through a
 * ViewHolder. Each bind attaches a ButtonsClickListener that carries the row's position, and it
 * turns a tap on any of the three buttons into the matching ClickListener call for the item at
 * that position.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.entity.MapCacheItem;
import com.lanberix.streamline.utils.ViewUtils;

public class MapCachedAreasAdapter extends ArrayAdapter<MapCacheItem> {

    protected ClickListener listener;

    public MapCachedAreasAdapter(Context context, ClickListener listener) {
        // Resource 0 is passed because getView below inflates its own layout and does not use the
        // base adapter's.
        super(context, 0);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.map_cache_list_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.info = (TextView) convertView.findViewById(R.id.info);
            holder.edit = convertView.findViewById(R.id.edit);
            holder.delete = convertView.findViewById(R.id.delete);
            holder.problem = convertView.findViewById(R.id.iconProblem);
            holder.action = (ImageView) convertView.findViewById(R.id.action);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MapCacheItem item = getItem(position);

        // A new listener on each bind replaces the one left on a recycled row, so taps use this
        // row's position.
        ButtonsClickListener buttonsListener = new ButtonsClickListener(position);
        holder.edit.setOnClickListener(buttonsListener);
        holder.delete.setOnClickListener(buttonsListener);

        holder.title.setText(item.getTitle());
        holder.info.setText(item.listItemInfo);
        ViewUtils.setVisible(holder.problem, item.withProblem);

        // Stop shows while the area is downloading; a stopped area or one with a problem shows
        // play instead, so stopped=false with withProblem=true gives play.
        int resActionId = R.drawable.ic_stop_grey600_24dp;
        if (item.stopped || item.withProblem) {
            resActionId = R.drawable.ic_play_grey600_24dp;
        }

        // The action button and the selected highlight apply only while the download is not
        // complete.
        boolean visible = !item.downloadCompleted();
        ViewUtils.setVisible(holder.action, visible);
        if (visible) {
            holder.action.setImageResource(resActionId);
            holder.action.setOnClickListener(buttonsListener);

            // Both branches set a background, so a recycled row does not keep the previous item's
            // highlight.
            if (item.selected) {
                convertView.setBackgroundResource(R.color.pressed);
            } else {
                convertView.setBackgroundResource(android.R.color.white);
            }
        } else {
            // A completed row gets the layout's own (no) background, as when freshly inflated.
            convertView.setBackgroundResource(0);
        }

        return convertView;
    }

    static final class ViewHolder {
        TextView title;
        TextView info;
        View edit;
        View delete;
        View problem;
        ImageView action;
    }

    final class ButtonsClickListener implements View.OnClickListener {

        /**
         * Fixed at bind time; the item is fetched with getItem only when a button is tapped.
         */
        int position;
        public ButtonsClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // With a null listener every tap does nothing, and taps on views with other IDs are
            // ignored.
            if(listener != null) {
                switch (v.getId()) {
                    case R.id.edit:
                        listener.onEditClick(getItem(position));
                        break;

                    case R.id.delete:
                        listener.onDeleteClick(getItem(position));
                        break;

                    case R.id.action:
                        listener.onActionClick(getItem(position));
                        break;
                }
            }
        }
    }

    public interface ClickListener {
        void onEditClick(MapCacheItem entity);

        void onDeleteClick(MapCacheItem entity);

        void onActionClick(MapCacheItem entity);
    }
}
