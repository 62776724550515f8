/*
 * A named group of user ids kept in the ORMLite table "chatusergroup" and read from JSON; a
 * ChatRoom may point to it. The ids are held as a set, so each user appears at most once.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;
import java.util.Set;

@DatabaseTable (tableName = "chatusergroup")
public class ChatUserGroup extends UserDependency {

    public static final String KEY_ID = "id";

    public static final String KEY_USERS = "users";

    public static final String KEY_NAME = "name";

    @Expose
    @DatabaseField (columnName = KEY_ID, id = true)
    @SerializedName (value = KEY_ID)
    protected int id;

    @Expose
    @DatabaseField (columnName = KEY_NAME)
    @SerializedName (value = KEY_NAME)
    protected String name;

    // DataType.SERIALIZABLE stores the whole HashSet as one serialized column value, so individual
    // user ids cannot be matched in SQL.
    @Expose
    @DatabaseField (columnName = KEY_USERS, dataType = DataType.SERIALIZABLE)
    @SerializedName (value = KEY_USERS)
    protected HashSet<Integer> users;

    public int getId ()
    {
        return id;
    }

    public void setId (int id)
    {
        this.id = id;
    }

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    // Returns the live set, which is null if none was ever set or loaded.
    public HashSet<Integer> getUsers ()
    {
        return users;
    }

    public void setUsers (Set<Integer> users)
    {
        // A null or empty argument leaves the current set unchanged, so this cannot clear the
        // group. Otherwise the ids are copied, so {3, 5} becomes a fresh set that is independent
        // of the caller's.
        if (users != null && !users.isEmpty ()) {
            this.users = new HashSet<> (users);
        }
    }

    @Override
    public String toString ()
    {
        return "ChatUserGroup{" +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", users=" + users +
                '}';
    }


}
