/*
 * Keeps chat rooms in an in-memory map keyed by room id, filled from the database the first time a
 * lookup finds the map empty, and keeps that map, the database and the server in step. A server
 * sync fetches the room list, saves unknown rooms, queues message syncs for new rooms and for
 * rooms whose message count changed, and raises a notification with the summed unread count before
 * forcing the queued requests out. Each message sync carries a ChatSyncListener, which merges the
 * received messages into the local room, re-sorts them by date, posts an update event, stores the
 * new counters and queues another forward sync if the count had moved. Creating messages or rooms
 * and marking messages read each go to the server first and then update the map and the database.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.util.SparseArray;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.streamline.core.controller.ChatProvider;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.IDParameters;
import com.lanberix.streamline.core.json.parameters.chat.ChatCreateMessageParameters;
import com.lanberix.streamline.core.json.parameters.chat.ChatMakeReadMessageParameters;
import com.lanberix.streamline.core.json.parameters.chat.ChatRoomCreateParameters;
import com.lanberix.streamline.core.json.parameters.chat.ChatRoomSyncParameters;
import com.lanberix.streamline.core.json.parameters.chat.ChatRoomSyncParameters.Direction;
import com.lanberix.streamline.core.model.ChatMessage;
import com.lanberix.streamline.core.model.ChatRoom;
import com.lanberix.streamline.core.model.ChatUserGroup;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.events.ChatRoomsUpdatedEvent;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.fragments.ChatRoomsFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import static com.lanberix.streamline.core.controller.ChatProvider.ChatType.GROUP;
import static com.lanberix.streamline.core.json.parameters.chat.ChatRoomSyncParameters.Direction.BACK;
import static com.lanberix.streamline.core.json.parameters.chat.ChatRoomSyncParameters.Direction.FORWARD;

@Global
public class ChatProviderImpl extends SyncStateProviderImpl implements ChatProvider {

    /**
     * Config key read by updateConfiguration to get the message page size used for backward syncs.
     */
    private static final String KEY_SETTING_CHAT_SYNC_LIMIT = "settingChatSyncLimit";

    /**
     * Static, so every instance shares one lock; in the code shown only ChatSyncListener.completed
     * takes it, around merging messages and saving counters.
     */
    static final Object monitor = new Object();

    /**
     * Orders messages by ascending message date, so the oldest message sorts first.
     */
    private static class ChatMessageComparator implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage lhs, ChatMessage rhs) {
            return lhs.getMessageDate().compareTo(rhs.getMessageDate());
        }
    }

    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;
    @Dependency
    protected Context context;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider multiServerProvider;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    @Dependency(type = ToastProviderImpl.class)
    protected ToastProvider toastProvider;
    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;
    @Dependency
    private NotificationManager notificationManager;
    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    /**
     * Used both when rooms are restored and after each sync merge, so message lists keep the same
     * date order throughout.
     */
    protected final Comparator<ChatMessage> messageDateComparator = new ChatMessageComparator();

    /**
     * Keyed by room id. Filled lazily by restoreState on first access while it is
     * empty.
     */
    protected SparseArray<ChatRoom> chatRooms;

    /**
     * Stays at the int default 0 until updateConfiguration has run; it is the limit for the
     * backward sync of newly found rooms and for syncChatMessage.
     */
    private int messageSyncLimit;

    /**
     * Passes this class to SyncStateProviderImpl and starts with an empty map; the map is filled
     * by the first lookup that finds it empty.
     */
    public ChatProviderImpl() {
        super(ChatProviderImpl.class);
        chatRooms = new SparseArray<ChatRoom>();
    }

    @Override
    public void updateConfiguration() {
        messageSyncLimit = configProvider.getIntBy(KEY_SETTING_CHAT_SYNC_LIMIT);
    }

    @Override
    public List<ChatRoom> getResourceChatRooms() {
        return getGroupChatRooms(ChatType.RESOURCE);
    }

    @Override
    public List<ChatRoom> getGroupChatRooms() {
        return getGroupChatRooms(ChatType.GROUP);
    }

    /**
     * Returns a snapshot of the rooms whose type equals chatType; later changes to the map do not
     * show in a list already returned.
     */
    protected List<ChatRoom> getGroupChatRooms(final ChatType chatType) {
        ArrayList<ChatRoom> groupChatRooms = new ArrayList<ChatRoom>(3);
        // An empty map triggers a database restore, so a database with no rooms is queried again
        // on every call.
        if (chatRooms.size() == 0) {
            restoreState();
        }
        for (int i = 0; i < chatRooms.size(); i++) {
            ChatRoom chatRoom = chatRooms.get(chatRooms.keyAt(i));
            if (chatRoom.getType() == chatType)
                groupChatRooms.add(chatRoom);
        }
        // Callers get a read-only view and cannot change the snapshot.
        return Collections.unmodifiableList(groupChatRooms);
    }

    /**
     * A StatusException from execute propagates and skips lookForChanges, so nothing local changes
     * when the list request fails.
     */
    @Override
    public void syncStateFromServer() throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.CHAT_LIST_SYNC)
                .setResponseType(ChatRoom[].class)
                .build();

        ChatRoom[] responseChatRooms = networkManager.execute(request);

        // Arrays.asList wraps the server array as a fixed-size list without copying it.
        lookForChanges(Arrays.asList(responseChatRooms));
    }

    /**
     * Order matters: rooms are saved and their syncs queued first, then the notification goes out,
     * and only then are the queued requests forced to send.
     */
    protected void lookForChanges(List<ChatRoom> responseChatRooms) {
        syncNewOrChangedChats(responseChatRooms);

        int countNotification = calculateUnreadMessage(responseChatRooms);
        notifyAboutNewMessages(countNotification);

        // Sends the requests queued by syncChatRoomLater during syncNewOrChangedChats instead of
        // leaving them waiting in the queue.
        networkManager.forceTransmitRequestsAsync();
    }

    /**
     * For rooms already held locally, only a change in message count leads to a sync; a room whose
     * count matches is left alone even if other fields differ.
     */
    protected void syncNewOrChangedChats(List<ChatRoom> responseChatRooms) {
        if (chatRooms.size() == 0) {
            restoreState();
        }
        for (ChatRoom serverChatRoom : responseChatRooms) {
            // Rooms not found in the map after the restore above are treated as new and saved.
            if (!existRoomID(serverChatRoom.getId())) {
                // we didn't have this chat room local
                log.toTrace(String.format("Chat room not exists, saving, id= %d", serverChatRoom.getId()));
                saveNewChat(serverChatRoom);

                // sync it chat room later: back
                syncChatRoomLater(serverChatRoom.getId(), serverChatRoom.getLastMsgID(), messageSyncLimit, BACK);
            } else {
                // we already have this chat room, just check on changes
                log.toTrace("Chat room exists, check for changes");

                ChatRoom localChatRoom = getChatRoom(serverChatRoom.getId());

                if (serverChatRoom.getCount() != localChatRoom.getCount()) {
                    // we have changes to this chat, let see, if we have some unread messages
                    int n = serverChatRoom.getCount() - localChatRoom.getCount();

                    // The difference becomes the forward sync limit; for example, a server count
                    // of 12 against a local count of 9 queues a sync for 3 messages.
                    syncUnreadChatRoom(serverChatRoom, n);
                }
            }
        }
    }

    /**
     * Only a positive total produces a notification; zero falls through to a trace log.
     */
    protected void notifyAboutNewMessages(int countNotification) {
        // notify
        if (countNotification > 0) {
            log.toTrace(String.format("Notify about new messages, count: %d", countNotification));
            ChatRoomsFragment.Notification notification = new ChatRoomsFragment.Notification(countNotification);
            notificationManager.notify(notification);
        } else {
            log.toTrace("No one new message to notify");
        }
    }

    /**
     * Adds the server's unread counts over all rooms in the response, new or old, so rooms with 2,
     * 0 and 5 unread give 7; it is a total, not only messages that arrived since the last sync.
     */
    protected int calculateUnreadMessage(List<ChatRoom> responseChatRooms) {
        // sum up unread messages over all chats
        int countUnread = 0;
        for (ChatRoom serverChat : responseChatRooms) {
            countUnread += serverChat.getUnread();
        }
        return countUnread;
    }

    /**
     * Scans the map values by room id instead of looking up the key; since rooms are put under
     * their own id, this gives the same answer as a key lookup.
     */
    protected boolean existRoomID(int chatId) {
        for (int i = 0; i < chatRooms.size(); i++) {
            ChatRoom localChat = chatRooms.get(chatRooms.keyAt(i));
            if (localChat.getId() == chatId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The forward sync is only queued here, while the local counters are overwritten with the
     * server's values right away, so by the time ChatSyncListener runs, the local count already
     * matches this list response.
     */
    protected void syncUnreadChatRoom(ChatRoom serverRoom, int n) {
        syncChatRoomLater(serverRoom.getId(), serverRoom.getLastMsgID(), n, FORWARD);

        try {
            log.toTrace("Save local chat room with server changes to DB");
            // Uses the room without a null check; syncNewOrChangedChats only calls this for ids
            // that existRoomID found.
            ChatRoom localChatRoom = getChatRoom(serverRoom.getId());

            // save sync data
            localChatRoom.setCount(serverRoom.getCount());
            localChatRoom.setUnread(serverRoom.getUnread());
            localChatRoom.setLastMsgID(serverRoom.getLastMsgID());

            // A failed update is only logged, so the in-memory room keeps the new counters even
            // when the database does not.
            getChatRoomDao().update(localChatRoom);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    /**
     * Returns null when the id is still absent after a restore; checkNewChatMessage,
     * syncChatMessage and makeChatRead dereference the result, so they need a known room id.
     */
    @Override
    public ChatRoom getChatRoom(int roomID) {
        if (chatRooms.size() == 0) {
            restoreState();
        }
        return chatRooms.get(roomID);
    }

    /**
     * Syncs forward from the local last message id with no limit, runs the request in the calling
     * thread, and returns the map entry read again afterwards.
     */
    @Override
    public ChatRoom checkNewChatMessage(int roomID) throws StatusException {
        ChatRoom localRoom = getChatRoom(roomID);

        RequestTransmissionHolder requestTransmissionHolder = makeChatSyncTransmission(
                roomID, localRoom.getLastMsgID(), null, FORWARD);

        networkManager.execute(requestTransmissionHolder);

        return getChatRoom(roomID);
    }

    /**
     * Same as checkNewChatMessage but backward and capped at messageSyncLimit, which is 0 if
     * updateConfiguration has not run.
     */
    @Override
    public ChatRoom syncChatMessage(int roomID) throws StatusException {
        ChatRoom localRoom = getChatRoom(roomID);

        RequestTransmissionHolder requestTransmissionHolder = makeChatSyncTransmission(
                roomID, localRoom.getLastMsgID(), messageSyncLimit, BACK);

        networkManager.execute(requestTransmissionHolder);

        return getChatRoom(roomID);
    }

    /**
     * Builds the same request as the immediate syncs but hands it to executeLater; lookForChanges
     * later forces these queued requests to send.
     */
    protected void syncChatRoomLater(int chatroomID, int messageID, int limit, Direction direction) {
        RequestTransmissionHolder requestTransmissionHolder =
                makeChatSyncTransmission(chatroomID, messageID, limit, direction);

        networkManager.executeLater(requestTransmissionHolder);
    }

    /**
     * limit is boxed so checkNewChatMessage can pass null; all other callers pass an int.
     */
    protected RequestTransmissionHolder makeChatSyncTransmission(int chatroomID, int messageID,
                                                                 Integer limit, Direction direction) {
        ChatRoomSyncParameters chatRoomSyncParameters = new ChatRoomSyncParameters();
        chatRoomSyncParameters.id = chatroomID;
        chatRoomSyncParameters.limit = limit;
        chatRoomSyncParameters.lastMsgID = messageID;
        chatRoomSyncParameters.direction = direction;

        RequestTransmissionHolder request =
                networkManager.getDefaultHostRequestBuilder()
                        .setCommand(NetCommands.CHAT_SHOW)
                        .setRequestParameters(chatRoomSyncParameters)
                        .setResponseType(ChatRoom.class)
                        .build();

        // Every chat sync request, immediate or queued, gets its own listener holding these
        // parameters, which is how the response finds its room id.
        request.addTransmissionFinishedListener(new ChatSyncListener(chatRoomSyncParameters));

        return request;
    }

    /**
     * Sends the message first and builds the local copy only from the id the server returns, so a
     * StatusException leaves nothing stored locally.
     */
    @Override
    public ChatMessage createMessage(String message, int roomID) throws StatusException {
        ChatCreateMessageParameters createMessageParameters = new ChatCreateMessageParameters();
        createMessageParameters.id = roomID;
        // The local message keeps this same date, which is the date the comparator and
        // makeReadChatMessage use for it.
        createMessageParameters.date = deviceManager.getCurrentRealDate();
        createMessageParameters.message = message;

        RequestTransmissionHolder request =
                networkManager.getDefaultHostRequestBuilder()
                        .setCommand(NetCommands.CHAT_CREATE_MESSAGE)
                        .setRequestParameters(createMessageParameters)
                        .setResponseType(IDParameters.class)
                        .build();

        IDParameters idParameters = networkManager.execute(request);

        // The author is set to the default host's current user, and addMessageToChat then replaces
        // it through updateUser.
        ChatMessage newMessage = makeChatMessage(idParameters.id, createMessageParameters);

        addMessageToChat(roomID, newMessage);

        return newMessage;
    }

    protected ChatMessage makeChatMessage(int messageID, ChatCreateMessageParameters createMessageParameters) {
        ChatMessage newMessage = new ChatMessage();
        newMessage.setId(messageID);
        newMessage.setMessage(createMessageParameters.message);
        newMessage.setMessageDate(createMessageParameters.date);

        User user = userProvider.getCurrentUser(multiServerProvider.getDefaultHost());
        newMessage.setUser(user);
        return newMessage;
    }

    /**
     * Also used by ChatSyncListener for messages received from the server, not only for messages
     * created here.
     */
    protected void addMessageToChat(int roomID, ChatMessage newMessage) {
        try {
            ChatRoom chatRoom = getChatRoom(roomID);
            newMessage.setChatRoom(chatRoom);

            // The message joins the in-memory room before the database insert, so if create
            // throws, it stays in memory but is not saved.
            chatRoom.addChatMessage(newMessage);
            updateUser(newMessage);

            getChatMessageDao().create(newMessage);
        } catch (SQLException e) {
            log.toError(String.format("During create new message appear some exception: %s", e));
        }
    }

    /**
     * Replaces the message's user with the resource provider's user of the same id; if none is
     * found, the error is logged and the original user stays.
     */
    protected void updateUser(ChatMessage chatMessage) {
        User storedUser = chatMessage.getUser();
        if (storedUser != null) {
            try {
                User user = resourceProvider.getUserBy(multiServerProvider.getDefaultHost(), storedUser.getId());
                chatMessage.setUser(user);
            } catch (NoSuchElementException ex) {
                log.toError(ex);
            }
        }
    }

    /**
     * Only the id comes from the server; name, group and GROUP type are set locally before
     * saveNewChat stores the room.
     */
    @Override
    public void createChatRoom(ChatUserGroup chatGroup, String title) throws StatusException {
        ChatRoomCreateParameters roomParameters = new ChatRoomCreateParameters();
        roomParameters.groupID = chatGroup.getId();
        roomParameters.title = title;

        RequestTransmissionHolder request =
                networkManager.getDefaultHostRequestBuilder()
                        .setCommand(NetCommands.CHAT_ROOM_CREATE)
                        .setRequestParameters(roomParameters)
                        .setResponseType(IDParameters.class)
                        .build();

        IDParameters idParameters = networkManager.execute(request);

        ChatRoom room = new ChatRoom();
        room.setId(idParameters.id);
        room.setName(title);
        room.setUserGroup(chatGroup);
        room.setType(GROUP);

        saveNewChat(room);
    }

    /**
     * Copies the listed fields into a fresh ChatRoom, so the caller's object and its message list
     * are not what ends up in the map.
     */
    private void saveNewChat(ChatRoom room) {
        ChatRoom newChatRoom = new ChatRoom();
        newChatRoom.setId(room.getId());
        newChatRoom.setName(room.getName());
        newChatRoom.setUserGroup(room.getUserGroup());
        newChatRoom.setType(room.getType());
        newChatRoom.setCount(room.getCount());
        newChatRoom.setUnread(room.getUnread());
        newChatRoom.setLastMsgID(room.getLastMsgID());
        try {
            log.toTrace(String.format("Try to save to DB chat room, id= %d", room.getId()));
            // The map entry is added before the database insert, so a failed insert still leaves
            // the room visible in memory.
            chatRooms.put(newChatRoom.getId(), newChatRoom);
            getChatRoomDao().create(newChatRoom);
        } catch (SQLException e) {
            log.toError(String.format("During create new chat room appear some exception: %s", e));
        }
    }

    @Override
    public void makeChatRead(int roomID, ChatMessage topChatMsg) throws StatusException {
        makeChatRead(roomID, topChatMsg, null);
    }

    /**
     * Returns without any request when the room reports no unread messages; otherwise it marks on
     * the server first and updates local messages only after execute returns without error.
     */
    @Override
    public void makeChatRead(int roomID, ChatMessage topChatMsg, ChatMessage bottomChatMsg)
            throws StatusException {
        ChatRoom room = getChatRoom(roomID);
        // nothing to do
        if (!room.hasUnread())
            return;

        ChatMakeReadMessageParameters makeReadMessageParameters = new ChatMakeReadMessageParameters();
        makeReadMessageParameters.id = roomID;
        // toDate is always set from topChatMsg; fromDate stays unset when there is no bottom
        // message, which leaves the range open toward older messages.
        makeReadMessageParameters.toDate = topChatMsg.getMessageDate();

        if (bottomChatMsg != null)
            makeReadMessageParameters.fromDate = bottomChatMsg.getMessageDate();

        RequestTransmissionHolder request =
                networkManager.getDefaultHostRequestBuilder()
                        .setCommand(NetCommands.CHAT_MARK)
                        .setRequestParameters(makeReadMessageParameters)
                        .build();

        // No response type is set because only success or a StatusException matters here.
        networkManager.execute(request);

        // at this moment we already read all messages between topMsg and bottomMsg
        makeReadChatMessage(topChatMsg, bottomChatMsg, room);
    }

    /**
     * Marks messages read one at a time; the room's own unread counter is not changed here.
     */
    protected void makeReadChatMessage(ChatMessage topChatMsg, ChatMessage bottomChatMsg, ChatRoom room) {
        GeneralDao chatMessageDao = getChatMessageDao();
        for (ChatMessage message : room.getMessages()) {
            try {
                // A message counts when its date equals the top date, or is earlier than it and
                // strictly later than the bottom date when one is given; with top 10:05 and bottom
                // 10:00, messages at 10:05 and 10:03 match, while 10:00 and 10:06 do not.
                boolean condition = message.getMessageDate().equals(topChatMsg.getMessageDate())                /* messages with same date */
                        || (message.getMessageDate().before(topChatMsg.getMessageDate())    /* messages with less date */
                        && ((bottomChatMsg != null)                                         /* and bigger then from arguments */
                        ? message.getMessageDate().after(bottomChatMsg.getMessageDate())
                        : true));

                if (condition) {
                    message.setRead(true);
                    chatMessageDao.update(message);
                }
            } catch (SQLException e) {
                log.toError(e);
            }
        }
    }

    /**
     * Inner class, so it reads the outer instance's room map, DAOs and event bus when a sync
     * transmission finishes.
     */
    class ChatSyncListener implements Transmission.TransmissionFinishedListener {
        ChatRoomSyncParameters parameters;

        ChatSyncListener(ChatRoomSyncParameters parameters) {
            this.parameters = parameters;
        }

        /**
         * The result is cast to ChatRoom, which matches the response type set in
         * makeChatSyncTransmission.
         */
        @Override
        public void completed(Object result) {
            ChatRoom receivedChat = (ChatRoom) result;
            ChatRoom localChatRoom = getChatRoom(parameters.id);

            boolean alreadyHasNewMessage = false;
            if (localChatRoom.getCount() != receivedChat.getCount()) {
                // insist to sync chat room again
                alreadyHasNewMessage = true;
            }
            // Worked out before merging, so it compares against the counter held locally when the
            // response arrives; for example, 15 received against 12 local gives 3.
            int countNewMsg = receivedChat.getCount() - localChatRoom.getCount();

            // The membership check, insert and sort run under the shared lock so two finishing
            // syncs cannot interleave on the same room's message list.
            synchronized (monitor) {

                // setup chatroom with new data from network sync
                for (ChatMessage chatMessage : receivedChat.getMessages()) {
                    // Duplicate detection relies on ChatMessage's contains/equals; messages
                    // already present are skipped and not written again.
                    if (!localChatRoom.getMessages().contains(chatMessage)) {
                        addMessageToChat(parameters.id, chatMessage);
                    }
                }
                // sort all messages
                Collections.sort((List<ChatMessage>) localChatRoom.getMessages(), messageDateComparator);

                // Posted after the merge and sort but before the counters below are updated and
                // saved.
                eventBus.post(ChatRoomsUpdatedEvent.getInstance());

                // save other chat parameters
                try {
                    // The received counters replace the local ones even if the database update
                    // fails, because the failure is only logged.
                    localChatRoom.setCount(receivedChat.getCount());
                    localChatRoom.setUnread(receivedChat.getUnread());
                    localChatRoom.setLastMsgID(receivedChat.getLastMsgID());

                    getChatRoomDao().update(localChatRoom);
                } catch (SQLException e) {
                    log.toError(e);
                }
            }

            // When the counts differed, another forward sync for countNewMsg messages is queued
            // from the received last message id, outside the lock.
            if (alreadyHasNewMessage) {
                // insist to sync chat room again
                syncChatRoomLater(parameters.id, receivedChat.getLastMsgID(), countNewMsg, FORWARD);
            }
        }

        /**
         * Failures are only logged; no retry is queued, and the room keeps whatever state it had.
         */
        @Override
        public void interrupted(StatusException exception) {
            log.toError(exception);
        }
    }

    /**
     * Nothing is written here; the methods shown save each room and message change through the
     * DAOs as it happens.
     */
    @Override
    public void saveState() {
    }

    /**
     * Loads every room from the database into the map; a SQLException is logged and leaves any
     * rooms already put in place.
     */
    @Override
    public void restoreState() {
        try {
            log.toTrace("Try to restore from DB all chat rooms");
            List<ChatRoom> restoredRooms = getChatRoomDao().queryForAll();
            for (ChatRoom restoredRoom : restoredRooms) {

                // copy messages into a modifiable list so they can be sorted
                restoredRoom.setMessages(new ArrayList<ChatMessage>(restoredRoom.getMessages()));

                // The sort needs the modifiable copy made on the line above, and the later cast in
                // ChatSyncListener needs the list to be a List.
                Collections.sort((List<ChatMessage>) restoredRoom.getMessages(), messageDateComparator);

                // update user
                for (ChatMessage message : restoredRoom.getMessages()) {
                    updateUser(message);
                }

                // put replaces any entry already held under the same id.
                chatRooms.put(restoredRoom.getId(), restoredRoom);
            }
            log.toTrace(String.format("Restored chat rooms: %d", restoredRooms.size()));
        } catch (SQLException ex) {
            log.toError(ex);
        }
    }

    protected GeneralDao getChatMessageDao() {
        return dbManager.getDao(ChatMessage.class);
    }

    protected GeneralDao getChatRoomDao() {
        return dbManager.getDao(ChatRoom.class);
    }

    /**
     * Returns one fixed value for every instance, so the hash does not depend on any field.
     */
    @Override
    public int hashCode() {
        return 657813248;
    }
}
