package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.ChatMessage;
import com.lanberix.streamline.core.model.ChatRoom;
import com.lanberix.streamline.core.model.ChatUserGroup;

import java.util.List;

/**
 * Through SyncStateProvider this also declares saveState and restoreState. Chats are addressed by
 * int id throughout.
 */
public interface ChatProvider extends SyncStateProvider {

    /**
     * Adding or reordering constants changes ordinal() values and the order that values() returns.
     */
    enum ChatType {
        UNKNOWN,

        /**
         * Chat type that associated with server Chat and contains users messages
         */
        GROUP,

        /**
         * Chat type that associated with server Chat and contains events on the server's resources
         */
        RESOURCE
    }

    /**
     * Updates chat configuration
     */
    void updateConfiguration();

    /**
     * Creates Chat with provided ChatUserGroup and Title
     */
    void createChatRoom(ChatUserGroup groupId, String title) throws StatusException;

    /**
     * Gets chat from internal storage by id.
     *
     * @param chatId ChatId
     * @return ChatRoom
     */
    ChatRoom getChatRoom(int chatId);

    /**
     * Gets ChatRoom from DB, syncs it with server and updates unread messages count
     *
     * @param chatId int
     * @return ChatRoom
     */
    ChatRoom syncChatMessage(int chatId) throws StatusException;

    /**
     * Marks ChatMessage as READ
     *
     * @param chatId      int
     * @param fromMessage ChatMessage
     * @param toMessage   ChatMessage
     */
    void makeChatRead(int chatId, ChatMessage fromMessage, ChatMessage toMessage) throws StatusException;

    /**
     * Marks ChatMessage as READ
     *
     * @param chatId  int
     * @param message ChatMessage
     */
    void makeChatRead(int chatId, ChatMessage message) throws StatusException;

    /**
     * Creates(locally) ChatMessage, DB: insert
     *
     * @param message String
     * @param chatId  int
     */
    ChatMessage createMessage(String message, int chatId) throws StatusException;

    /**
     * Syncs chat messages with server
     *
     * @return ChatRoom
     */
    ChatRoom checkNewChatMessage(int chatId) throws StatusException;

    /**
     * Returns a list of GROUP ChatRooms
     */
    List<ChatRoom> getGroupChatRooms();

    /**
     * Returns a list of RESOURCE ChatRooms
     */
    List<ChatRoom> getResourceChatRooms();
}
