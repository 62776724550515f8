/*
 * Lists chat rooms, each row showing the room name and the text of its last message. An empty name
 * falls back to a localized no-name title, and a room with no messages shows the localized loading
 * text. The constructor injects l10n and then caches both fallback strings once, so the language
 * is fixed when the adapter is built.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.model.ChatMessage;
import com.lanberix.streamline.core.model.ChatRoom;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.List;

public class ChatRoomsAdapter extends ArrayAdapter<ChatRoom> {

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    protected String noNameTitle;
    protected String notLoadedMessageTitle;

    public ChatRoomsAdapter(Context context) {
        super(context, 0);

        // The order matters: init() reads l10n, which is null until injection has run.
        DependencyInjector.injectDependency(this);
        init();
    }

    /**
     * Resolves both fallback strings once instead of on every bind; protected so a subclass can
     * replace them.
     */
    protected void init() {
        noNameTitle = l10n.getStringFor(R.string.no_name);
        notLoadedMessageTitle = l10n.getStringFor(R.string.progress_loading);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChatRoom room = getItem(position);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_rooms_row, null);

            holder = new ViewHolder();
            holder.name         = ViewUtils.getTextView(convertView, R.id.name);
            holder.lastMessage  = ViewUtils.getTextView(convertView, R.id.lastMessage);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        String name;
        // TextUtils.isEmpty treats both null and "" as missing, so either shows noNameTitle.
        if (TextUtils.isEmpty(room.getName()))
            name = noNameTitle;
        else
            name = room.getName();
        holder.name.setText(name);

        int chatSize = room.getMessages().size();
        if (chatSize > 0) {
            // The last message is read by position, which relies on getMessages() actually being a
            // List; with 3 messages, chatSize is 3 and index 2 is read.
            String messageText = ((List<ChatMessage>) room.getMessages()).get(chatSize - 1).getMessage();
            holder.lastMessage.setText(messageText);
        }
        else
            holder.lastMessage.setText(notLoadedMessageTitle);

        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        TextView lastMessage;
    }
}
