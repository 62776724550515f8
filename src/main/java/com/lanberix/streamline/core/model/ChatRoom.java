/*
 * A chat room stored in the ORMLite table "chatroom" and read from JSON: id, name, type, last
 * message id, the server's total and unread counts, an optional user group and its messages. The
 * counts are kept as the server sent them, separate from how many messages are held locally.
 * markMessage lowers the unread count one message at a time. ORMLite loads the messages with the
 * room through the ChatMessage rows that point back to it.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.controller.ChatProvider;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable (tableName = "chatroom")
public class ChatRoom extends UserDependency {

    public static final String KEY_ID = "id";

    public static final String KEY_NAME = "name";

    public static final String KEY_COUNT = "count";

    public static final String KEY_UNREAD = "unread";

    public static final String KEY_TYPE = "type";

    public static final String KEY_USER_GROUP = "user_group";

    public static final String KEY_MESSAGES = "messages";

    public static final String KEY_LAST_MESSAGE = "last_msg_id";

    @Expose
    @DatabaseField (columnName = KEY_ID, id = true)
    @SerializedName (value = KEY_ID)
    protected int id;

    @Expose
    @DatabaseField (columnName = KEY_LAST_MESSAGE)
    @SerializedName (value = KEY_LAST_MESSAGE)
    protected int lastMsgID;

    // The total as the server reported it. getCountSaved instead counts the messages held locally.
    @Expose
    @DatabaseField (columnName = KEY_COUNT)
    @SerializedName (value = KEY_COUNT)
    protected int originalCount;

    @Expose
    @DatabaseField (columnName = KEY_UNREAD)
    @SerializedName (value = KEY_UNREAD)
    protected int originalUnread;

    // Stored as a foreign key to the chatusergroup table; may be null.
    @Expose
    @DatabaseField (columnName = KEY_USER_GROUP, foreign = true)
    @SerializedName (value = KEY_USER_GROUP)
    protected ChatUserGroup userGroup;

    @Expose
    @DatabaseField (columnName = KEY_NAME)
    @SerializedName (value = KEY_NAME)
    protected String name;

    @Expose
    @DatabaseField (columnName = KEY_TYPE)
    @SerializedName (value = KEY_TYPE)
    protected ChatProvider.ChatType type;

    // Eager, so ORMLite fills it whenever the room is queried, and Gson fills it from "messages".
    // A room built by hand starts with an empty list.
    @Expose
    @SerializedName (KEY_MESSAGES)
    @ForeignCollectionField (columnName = KEY_MESSAGES, eager = true)
    protected Collection<ChatMessage> messages = new ArrayList<> ();

    public void setId (int id)
    {
        this.id = id;
    }

    public void setLastMsgID (int lastMsgID)
    {
        this.lastMsgID = lastMsgID;
    }

    public void setCount (int count)
    {
        this.originalCount = count;
    }

    public void setUnread (int unread)
    {
        this.originalUnread = unread;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public void setType (ChatProvider.ChatType type)
    {
        this.type = type;
    }

    public void setMessages (Collection<ChatMessage> messages)
    {
        // Copies the argument into a new list, replacing whatever collection ORMLite loaded, so
        // later changes to the caller's collection do not reach the room. A null argument throws.
        this.messages = new ArrayList<> (messages);
    }

    public int getId ()
    {
        return id;
    }

    public int getCount ()
    {
        return originalCount;
    }

    // Counts the messages held in memory, unlike getCount. For example, a count of 120 with 20
    // messages loaded gives 20 here.
    public int getCountSaved ()
    {
        return messages.size ();
    }

    public int getUnread ()
    {
        return originalUnread;
    }

    public String getName ()
    {
        return name;
    }

    public ChatProvider.ChatType getType ()
    {
        return type;
    }

    public int getLastMsgID ()
    {
        return lastMsgID;
    }

    public boolean hasUnread ()
    {
        return originalUnread > 0;
    }

    // Lowers unread by one per call with no lower bound. For example, unread 2 and two calls leave
    // 0, after which hasUnread returns false.
    public void markMessage ()
    {
        this.originalUnread--;
    }

    public Collection<ChatMessage> getMessages ()
    {
        return messages;
    }

    // Adds to whichever collection is current: the one ORMLite or Gson filled, or the list set by
    // setMessages.
    public void addChatMessage (ChatMessage msg)
    {
        this.messages.add (msg);
    }

    public ChatUserGroup getUserGroup ()
    {
        return userGroup;
    }

    public void setUserGroup (ChatUserGroup userGroup)
    {
        this.userGroup = userGroup;
    }

    @Override
    public String toString ()
    {
        // A missing group prints as "null", and the messages print through each ChatMessage's
        // toString.
        return "ChatRoom{" +
                "id=" + id +
                ", lastMsgID=" + lastMsgID +
                ", originalCount=" + originalCount +
                ", originalUnread=" + originalUnread +
                ", userGroup=" + (userGroup == null ? "null" : userGroup.toString ()) +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", messages=" + messages +
                '}';
    }
}
