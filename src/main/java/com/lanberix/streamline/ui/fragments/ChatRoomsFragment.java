/*
 * Lists chat rooms under two tabs, reports and groups. Each tab has its own adapter, and mode
 * picks which adapter the ListView shows. ChatRoomsGetter syncs state from the server, then
 * reloads the current tab's rooms from the provider. A ChatRoomsUpdatedEvent only redraws the
 * visible list, and tapping a room opens ChatRoomFragment with the room id as the "id" argument.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ChatProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.provider.ChatProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.ChatRoom;
import com.lanberix.streamline.events.ChatRoomsUpdatedEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.adapter.ChatRoomsAdapter;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

public class ChatRoomsFragment extends AboveFragment implements LanberixEventSubscriber {

    public ChatRoomsFragment() {
        super(ChatRoomsFragment.class);
    }

    @Dependency
    NavigationManager navigationManager;

    @Dependency(type = ChatProviderImpl.class)
    protected ChatProvider chatProvider;

    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    public enum Mode {
        REPORT, GROUP
    }

    /**
     * Each run is a new instance. Only the current mode's list is fetched, so the other tab's list
     * stays empty here.
     */
    final class ChatRoomsGetter extends ProgressTaskDialog {

        /**
         * Both lists start empty, so in updateList the tab not being loaded fails the isEmpty
         * check and its adapter is left as it was.
         */
        List<ChatRoom> groupChatRooms = Collections.emptyList();

        List<ChatRoom> reportChatRooms = Collections.emptyList();

        public ChatRoomsGetter() {
            super(l10n.getStringFor(R.string.progress_updating_chat_rooms));
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Only syncs. The rooms are read afterwards in updateList.
            chatProvider.syncStateFromServer();
        }

        @Override
        public void onCompleted() {
            updateList();
        }

        void updateAdapter(ChatRoomsAdapter adapter, List<ChatRoom> roomList) {

            adapter.clear();
            for (ChatRoom r : roomList) {
                adapter.add(r);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            toastProvider.showError(e.getMessage());
            // After a failed sync, this still shows whatever rooms the provider already holds.
            updateList();
        }

        /**
         * Example: in GROUP mode with no group rooms, the group adapter is cleared and a warning
         * is shown. The report list was never loaded, and the mode is not REPORT, so the report
         * adapter is untouched.
         */
        protected void updateList() {
            if (mode == Mode.REPORT) {
                reportChatRooms = chatProvider.getResourceChatRooms();
            } else {
                groupChatRooms = chatProvider.getGroupChatRooms();
            }
            if (!groupChatRooms.isEmpty()) {
                updateAdapter(groupChatRoomsAdapter, groupChatRooms);
            } else if (mode == Mode.GROUP) {
                updateAdapter(groupChatRoomsAdapter, groupChatRooms);
                toastProvider.showWarning(l10n.getStringFor(R.string.no_rooms));
            }
            if (!reportChatRooms.isEmpty()) {
                updateAdapter(reportChatRoomsAdapter, reportChatRooms);
            } else if (mode == Mode.REPORT) {
                updateAdapter(reportChatRoomsAdapter, reportChatRooms);
                toastProvider.showWarning(l10n.getStringFor(R.string.no_rooms));
            }
        }
    }

    protected Mode mode = Mode.REPORT;

    protected Tabs tabs = new Tabs();

    protected ListView listView;

    /**
     * Both adapters are created in onViewCreated and kept across tab switches, so returning to a
     * tab shows its cached rooms.
     */
    protected ChatRoomsAdapter reportChatRoomsAdapter;

    protected ChatRoomsAdapter groupChatRoomsAdapter;

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.chats);
    }

    @Override
    public Class getSubscriberClass() {
        return ChatRoomsFragment.class;
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.refresh;
    }

    @Override
    public void onMenuItemSelected(MenuItem menuItem) {
        updateList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_rooms_fragment, null);
        listView = ViewUtils.getListView(view, R.id.listView);
        listView.setOnItemClickListener(new ItemClickListener());

        ViewUtils.getSimpleView(view, R.id.tabReports).setOnClickListener(new TabClickListener(Mode.REPORT));
        ViewUtils.getSimpleView(view, R.id.tabGroup).setOnClickListener(new TabClickListener(Mode.GROUP));

        tabs.reportTitle = ViewUtils.getTextView(view, R.id.tabReportsTitle);
        tabs.reportIndicator = ViewUtils.getSimpleView(view, R.id.tabReportsIndicator);
        tabs.groupTitle = ViewUtils.getTextView(view, R.id.tabGroupTitle);
        tabs.groupIndicator = ViewUtils.getSimpleView(view, R.id.tabGroupIndicator);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reportChatRoomsAdapter = new ChatRoomsAdapter(getActivity());
        groupChatRoomsAdapter = new ChatRoomsAdapter(getActivity());
        showList();
        // Registered after showList. onDetach unregisters it.
        eventBus.listenEvent(this, ChatRoomsUpdatedEvent.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        eventBus.unregister(this);
    }

    @Override
    public void onEvent(LanberixEvent event) {
        //Just redraw list
        ((ChatRoomsAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * A sync starts only when the selected tab's adapter is empty. The first visit to each tab
     * loads it, and a tab with no rooms syncs again on every switch.
     */
    protected void showList() {
        ChatRoomsAdapter chatRoomsAdapter = getAdapter();
        listView.setAdapter(chatRoomsAdapter);
        if (chatRoomsAdapter.isEmpty()) {
            updateList();
        }
    }

    protected void updateList() {
        new ChatRoomsGetter().execute();
    }

    protected ChatRoomsAdapter getAdapter() {
        return mode == Mode.REPORT ? reportChatRoomsAdapter : groupChatRoomsAdapter;
    }

    final class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            ChatRoom chatRoom = (ChatRoom) listView.getItemAtPosition(pos);
            Bundle data = new Bundle(1);
            // The "id" key is the first one ChatRoomFragment.onCreateView reads.
            data.putInt("id", chatRoom.getId());
            NavigationPage page = new NavigationPage.Builder().setArguments(data).buildForClass(ChatRoomFragment.class);
            navigationManager.navigateTo(page);
        }
    }

    final class TabClickListener implements View.OnClickListener {

        /**
         * Read when the listener is built in onCreateView, where getResources() is available.
         */
        final int colorActive = getResources().getColor(R.color.blue);

        final int colorInactive = getResources().getColor(R.color.disabled);

        Mode newMode;

        TabClickListener(Mode newMode) {
            this.newMode = newMode;
        }

        @Override
        public void onClick(View v) {
            // Clicking the tab that is already selected does nothing.
            if (mode == newMode) {
                return;
            }
            mode = newMode;
            int newColor = 0;
            int oldColors = 0;

            // newColor always goes to the report tab's views and oldColors to the group tab's.
            // REPORT makes reports active, and GROUP reverses the two colors.
            switch (mode) {
                case REPORT:
                    newColor = colorActive;
                    oldColors = colorInactive;

                    break;
                case GROUP:
                    newColor = colorInactive;
                    oldColors = colorActive;

                    break;
            }
            tabs.reportTitle.setTextColor(newColor);
            tabs.reportIndicator.setBackgroundColor(newColor);
            tabs.groupTitle.setTextColor(oldColors);
            tabs.groupIndicator.setBackgroundColor(oldColors);
            showList();
        }
    }


    final static class Tabs {
        TextView reportTitle;

        View reportIndicator;

        TextView groupTitle;

        View groupIndicator;
    }

    /**
     * Reports a chat count as "label: count". It gets L10NProvider through DependencyInjector
     * directly rather than from an injected field.
     */
    public static class Notification extends ScreenNotification {

        private int messageCount;

        public Notification(int messageCount) {
            this.messageCount = messageCount;
        }

        @Override
        public String getMessage() {
            final L10NProvider l10nProvider = (L10NProvider) DependencyInjector.getInstance(L10NProviderImpl.class);
            String message = l10nProvider.getStringFor(R.string.notification_line_chat);
            return String.format("%s: %s", message, messageCount);
        }

        @Override
        public Class<? extends AboveFragment> getResponsibleScreenClass() {
            return ChatRoomsFragment.class;
        }

        @Override
        public int getCount() {
            return messageCount;
        }
    }

}
