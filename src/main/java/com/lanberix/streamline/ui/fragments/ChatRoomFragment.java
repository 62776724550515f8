/*
 * Shows one chat room's messages. It sends new messages and loads older ones on demand.
 * onCreateView resolves the room id and loads the room from the local provider. onViewCreated then
 * fills the adapter from it and starts a server refresh. While the user scrolls, the listener
 * tracks the oldest and newest message shown and starts a pull of older messages near the top. The
 * loading header serves as the "pull running" flag. Fields such as chatRoom, adapter,
 * oldestMessage and newestMessage are set on the UI thread and read by the background threads
 * started in makeChatRead, sendMessage and pullOldMessages.
 */
package com.lanberix.streamline.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ChatProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ChatProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.ChatMessage;
import com.lanberix.streamline.core.model.ChatRoom;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.adapter.ChatRoomAdapter;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;

public class ChatRoomFragment extends AboveFragment {

    public ChatRoomFragment() {
        super(ChatRoomFragment.class);
    }

    /**
     * saveState stores the room id under makeSavedStateKey of this key. onCreateView looks for it
     * in the arguments only when the "id" entry is missing.
     */
    private static final String KEY_ROOM_ID = "room_id";

    @Dependency(type = ChatProviderImpl.class)
    protected ChatProvider chatProvider;

    protected ListView listView;

    protected Button buttonSend;

    protected EditText newMessage;

    protected View listHeader;

    protected ChatRoomAdapter adapter;

    protected ChatRoom chatRoom;

    /**
     * Earliest-dated message seen as the top visible row. It stays null until onScroll runs with a
     * non-empty adapter, and makeChatRead does nothing while it is null.
     */
    protected ChatMessage oldestMessage;

    /**
     * Latest-dated message seen as the bottom visible row. It is updated only in onScroll, in the
     * same way as oldestMessage.
     */
    protected ChatMessage newestMessage;


    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    /**
     * Depends on chatRoom, which is only set in onCreateView.
     */
    @Override
    public String getTitle() {
        return chatRoom.getName();
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.chat_room;
    }

    @Override
    public void onMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Passing true makes makeChatRead send null instead of oldestMessage, so no lower
            // bound is given.
            case R.id.menu_chat_room_item_mark_all_read:
                log.toInfo("Mar read btn clicked");
                makeChatRead(true);
                break;
            case R.id.menu_chat_room_item_sync:
                log.toInfo("Sync btn clicked");
                updateList();
                break;
        }
    }


    /**
     * -1 serves as the "not found" marker for both lookups. A room whose real id is -1 therefore
     * ends in the exception.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_room_fragment, null);
        int id = getArguments().getInt("id", -1);
        if (id == -1) {
            id = getArguments().getInt(makeSavedStateKey(KEY_ROOM_ID), -1);
        }
        if (id == -1) {
            throw new NullPointerException("chat room id should be specified");
        }
        // Reads the room from the provider before any view exists. getTitle and onViewCreated both
        // depend on this field.
        chatRoom = chatProvider.getChatRoom(id);
        initViews(view);
        return view;
    }

    protected void initViews(View view) {
        // Inflated once and kept detached. onScroll attaches it as the loading marker, and
        // pullOldMessages removes it.
        listHeader = LayoutInflater.from(getActivity()).inflate(R.layout.list_header_loading, null);
        listView = ViewUtils.getListView(view, R.id.listView);
        listView.setOnScrollListener(new OnListScrollListener());
        adapter = new ChatRoomAdapter(getActivity());
        listView.setAdapter(adapter);
        newMessage = ViewUtils.getEditText(view, R.id.newMessage);
        buttonSend = ViewUtils.getButton(view, R.id.buttonSend);
        buttonSend.setOnClickListener(new OnSendListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the locally stored messages at once, then updateList fetches newer ones behind a
        // progress dialog.
        for (ChatMessage m : chatRoom.getMessages()) {
            adapter.add(m);
        }
        adapter.notifyDataSetChanged();
        updateList();
    }

    @Override
    public boolean onBackButtonPressed() {
        // Passes false, so only the range between the tracked oldest and newest visible messages
        // is sent.
        makeChatRead(false);
        return true;
    }

    @Override
    public void saveState(Bundle state) {
        state.putInt(makeSavedStateKey(KEY_ROOM_ID), chatRoom.getId());
        super.saveState(state);
    }

    /**
     * Turns scroll positions into adapter indexes to track the visible range, and starts a pull of
     * older messages.
     */
    final class OnListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView absListView, int topRowVerticalPosition, int visibleItemCount, int totalItemCount) {
            // Adding the header comes before the pull starts. While the header is attached,
            // needToRefresh returns false, so only one pull runs at a time. pullOldMessages
            // removes the header when it finishes. The positions passed here were counted
            // before a header added below, so headerCount is read first.
            int headerCount = listView.getHeaderViewsCount();
            if (needToRefresh(topRowVerticalPosition, totalItemCount)) {
                listView.addHeaderView(listHeader);
                pullOldMessages();

            }
            if (adapter != null && !adapter.isEmpty()) {
                // List positions include header rows, so headerCount is subtracted to get an
                // adapter index. Math.max maps the header row itself to index 0.
                ChatMessage topMessage = adapter.getItem(Math.max(0, topRowVerticalPosition - headerCount));
                if (oldestMessage == null || oldestMessage.getMessageDate().getTime() > topMessage.getMessageDate().getTime()) {
                    oldestMessage = topMessage;
                }
                // p is the index of the last visible row. For example, top row 5 with 8 visible
                // rows and no header gives 12.
                int p = topRowVerticalPosition + visibleItemCount - 1 - headerCount;
                // With a header attached or a short list, p can fall outside the adapter, so such
                // positions are skipped.
                if (p >= 0 && p < adapter.getCount()) {
                    ChatMessage bottomVisibleMessage = adapter.getItem(p);
                    if (newestMessage == null || newestMessage.getMessageDate().getTime() < bottomVisibleMessage.getMessageDate().getTime()) {
                        newestMessage = bottomVisibleMessage;
                    }
                }

            }
        }

        /**
         * All three conditions must pass: fewer rows than chatRoom.getCount(), the top within the
         * first 10 percent, and no header attached. For example, top 3 of 40 rows gives 7.5
         * percent, which is near enough when the count exceeds 40.
         */
        private boolean needToRefresh(int topRowVerticalPosition, int totalItemCount) {
            boolean needToRefresh = true;
            if (totalItemCount >= chatRoom.getCount()) {
                needToRefresh = false;
            }
            // the top counts as near only within the first 10 percent of the list
            float toppercent = topRowVerticalPosition * 100f / totalItemCount;
            // With totalItemCount 0 and top 0, toppercent is NaN. The negated <= test turns that
            // into false instead of true.
            if (!(toppercent <= 10f)) {
                needToRefresh = false;
            }
            if (listView.getHeaderViewsCount() > 0) {
                needToRefresh = false;
            }
            return needToRefresh;
        }
    }

    /**
     * Runs on a new thread, with newestMessage as one bound and oldestMessage or null as the
     * other. Nothing is sent until both have been tracked. Errors are only logged.
     */
    protected void makeChatRead(final boolean makeAllRead) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (oldestMessage != null && newestMessage != null) {
                        chatProvider.makeChatRead(chatRoom.getId(), newestMessage, makeAllRead ? null : oldestMessage);
                    }
                } catch (StatusException exception) {
                    log.toError(exception);
                }
            }
        }).start();
    }

    protected void updateList() {
        new ChatMessagesGetter().execute();
    }

    /**
     * doInBackground fetches the room again from the provider with the progress text shown.
     * onCompleted swaps in the result and rebuilds the adapter. onInterrupted reports the error in
     * a toast.
     */
    protected class ChatMessagesGetter extends ProgressTaskDialog {

        /**
         * Carries the room from doInBackground to onCompleted.
         */
        private ChatRoom refreshedRoom;

        public ChatMessagesGetter() {
            super(l10n.getStringFor(R.string.progress_updating_message_list));
        }

        @Override
        protected void doInBackground() throws StatusException {
            refreshedRoom = chatProvider.checkNewChatMessage(chatRoom.getId());
        }

        @Override
        public void onCompleted() {
            chatRoom = refreshedRoom;
            adapter.clear();
            for (ChatMessage m : chatRoom.getMessages()) {
                adapter.add(m);
            }
            adapter.notifyDataSetChanged();
            // Jumps to the last row, where the newest message sits.
            listView.setSelection(adapter.getCount() - 1);
        }

        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            toastProvider.showError(e.getMessage());
        }
    }

    final class OnSendListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String messageText = newMessage.getText().toString();
            // Only an empty string is rejected. Text made only of whitespace is still sent.
            if (!TextUtils.isEmpty(messageText)) {
                deviceManager.hideKeyboard(newMessage);
                sendMessage(messageText);
            }
        }
    }

    protected void sendMessage(final String message) {
        // The button stays disabled until the thread reports success or failure, which blocks
        // repeated sends of the same text.
        buttonSend.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ChatMessage chatMessage = chatProvider.createMessage(message, chatRoom.getId());
                    Activity activity = getActivity();
                    // getActivity() returns null once the fragment is detached, so the UI update
                    // is skipped.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.add(chatMessage);
                            adapter.notifyDataSetChanged();
                            listView.smoothScrollToPosition(adapter.getPosition(chatMessage));
                            newMessage.setText("");
                            buttonSend.setEnabled(true);
                        }
                    });
                } catch (final StatusException e) {
                    log.toError(e);
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastProvider.showError(e.getMessage());
                            buttonSend.setEnabled(true);
                        }
                    });
                }

            }
        }).start();

    }

    /**
     * Syncs messages for the room, then reloads it from the provider on a new thread. On the UI
     * thread it rebuilds the adapter and keeps the previously top message in place. On failure it
     * still removes the header, so a later scroll can start another pull.
     */
    protected void pullOldMessages() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    chatProvider.syncChatMessage(chatRoom.getId());
                    final ChatRoom syncedRoom = chatProvider.getChatRoom(chatRoom.getId());
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatRoom = syncedRoom;
                            int oldCount = adapter.getCount();
                            int newCount = chatRoom.getMessages().size();
                            // The header is still attached here, so it is subtracted. For example,
                            // first visible 3 with one header gives 2, and going from 20 to 30
                            // messages selects 12.
                            int selectedItem = Math.max(0, listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
                            int currentPositionOfMessage = selectedItem + newCount - oldCount;
                            adapter.clear();
                            for (ChatMessage message : chatRoom.getMessages()) {
                                adapter.add(message);
                            }
                            adapter.notifyDataSetChanged();
                            // Removing the header lets needToRefresh return true again.
                            listView.removeHeaderView(listHeader);
                            listView.setSelection(currentPositionOfMessage);
                        }
                    });
                } catch (StatusException e) {
                    log.toError(e);
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.removeHeaderView(listHeader);
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
