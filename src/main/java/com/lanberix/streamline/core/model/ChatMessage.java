/*
 * A chat message stored in the ORMLite table "chatmessage" and read from JSON: server id, body
 * text, sender, read flag and date. It also links to its owning ChatRoom, and that link is kept
 * only in the database. Equality and hashing use the id alone, and BY_DATE orders messages by
 * date.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;
import java.util.Date;

@DatabaseTable (tableName = "chatmessage")
public class ChatMessage {

    public static final String KEY_ID = "id";

    public static final String KEY_READ = "read";

    public static final String KEY_USER = "user";

    public static final String KEY_MESSAGE = "body";

    public static final String KEY_DATE = "date";

    public static final String KEY_OWN_CHAT = "own_chat";

    // The server id is also the database primary key, so it must be unique across stored messages.
    @Expose
    @DatabaseField (columnName = KEY_ID, id = true)
    @SerializedName (value = KEY_ID)
    protected int id;

    @Expose
    @DatabaseField (columnName = KEY_MESSAGE)
    @SerializedName (value = KEY_MESSAGE)
    protected String message;

    // This is packed id. Key is "user"
    @Expose
    @DatabaseField (columnName = KEY_USER, foreign = true)
    @SerializedName (value = KEY_USER)
    protected User user;

    @Expose
    @DatabaseField (columnName = KEY_READ)
    @SerializedName (value = KEY_READ)
    protected boolean read;

    @Expose
    @DatabaseField (columnName = KEY_DATE)
    @SerializedName (value = KEY_DATE)
    protected Date messageDate;

    // Sets the parent room. The room's eager messages collection is loaded through this foreign
    // field.
    public void setChatRoom (ChatRoom chatRoom)
    {
        this.chatRoom = chatRoom;
    }

    // It has no Expose or SerializedName, so the room link stays out of JSON and lives only in the
    // table column.
    @DatabaseField (columnName = KEY_OWN_CHAT, foreign = true)
    private ChatRoom chatRoom;

    public int getId ()
    {
        return id;
    }

    public String getMessage ()
    {
        return message;
    }

    public User getUser ()
    {
        return user;
    }

    public Date getMessageDate ()
    {
        return messageDate;
    }

    public void setId (int id)
    {
        this.id = id;
    }

    public boolean isRead ()
    {
        return read;
    }

    public void setRead (boolean read)
    {
        this.read = read;
    }

    public void setMessage (String message)
    {
        this.message = message;
    }

    public void setUser (User user)
    {
        this.user = user;
    }

    public void setMessageDate (Date messageDate)
    {
        this.messageDate = messageDate;
    }

    @Override
    public boolean equals (Object object)
    {
        // Only the id is compared, so two copies of one message with different text or read flags
        // are equal. Null or a non-ChatMessage gives false.
        boolean sameSame = false;

        if (object != null && object instanceof ChatMessage) {
            if (object == this || this.getId () == ((ChatMessage) object).getId ()) {
                sameSame = true;
            }
        }

        return sameSame;
    }

    @Override
    public int hashCode ()
    {
        // Hashing by id matches equals, so a hash set keeps one entry per message id.
        return getId ();
    }

    @Override
    public String toString ()
    {
        // The user part prints through User's own toString.
        return "ChatMessage{" +
                "id=" + id +
                ", message='" + message + '\'' +
                ", user=" + user +
                ", read=" + read +
                ", messageDate=" + messageDate +
                '}';
    }

    // Package-private and held per instance; its order is described on the comparator below.
    Comparator<ChatMessage> BY_DATE = new ChatMessageComparator ();

    // Sorts by date ascending; on equal dates the higher id comes first. For example, ids 5 and 7
    // with the same date give 7 before 5. It returns 0 only when both date and id are equal.
    // Both dates must be non-null.
    private static class ChatMessageComparator implements Comparator<ChatMessage> {

        @Override
        public int compare (ChatMessage msg1, ChatMessage msg2)
        {
            if (msg1.getMessageDate ().before (msg2.getMessageDate ())) {
                return -1;
            } else if (msg1.getMessageDate ().after (msg2.getMessageDate ())) {
                return 1;
            } else if (msg1.getId () > msg2.getId ()) {
                return -1;
            } else if (msg1.getId () < msg2.getId ()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
