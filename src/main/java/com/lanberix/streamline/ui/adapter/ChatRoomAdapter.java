/*
 * Renders chat messages as rows showing the message text, the author and the message date. It
 * reuses rows through a ViewHolder tag and inflates with the context passed to the constructor.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.model.ChatMessage;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.utils.ViewUtils;

public class ChatRoomAdapter extends ArrayAdapter<ChatMessage> {

    private Context context;

    public ChatRoomAdapter(Context context) {
        super(context, 0);

        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = getItem(position);

        // Inflation and view lookups happen only for a fresh row; recycled rows reuse the holder
        // kept in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.chat_room_row, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.text      = ViewUtils.getTextView(convertView, R.id.message);
            viewHolder.author    = ViewUtils.getTextView(convertView, R.id.author);
            viewHolder.date      = ViewUtils.getTextView(convertView, R.id.date);

            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.text.setText(message.getMessage());

        User user = message.getUser();
        // The guard checks getName() but shows getFullName(). With no user or an empty name, the
        // author view is cleared.
        if (user != null && !TextUtils.isEmpty(user.getName()))
            holder.author.setText(user.getFullName());
        else
            holder.author.setText("");

        // The date is shown through its toString output, with no formatting applied, and must be
        // non-null.
        holder.date.setText(message.getMessageDate().toString());

        return convertView;
    }


    /**
     * Caches the three text views of one row so rebinding skips the lookups.
     */
    private static class ViewHolder {
        TextView text;
        TextView author;
        TextView date;
    }
}
