package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's role as the login reply gives it ({"id": 2, "name": "Technician"}). Serializable,
 * because User keeps it in its "role" column as a serialized value.
 */
public class UserRole implements Serializable {

    public static final String KEY_ID = "id";

    public static final String KEY_NAME = "name";

    public static final String KEY_ADMIN = "admin";

    @Expose
    @SerializedName(KEY_ID)
    protected int id;

    @Expose
    @SerializedName(KEY_NAME)
    protected String name;

    @Expose
    @SerializedName(KEY_ADMIN)
    protected boolean admin;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAdmin() {
        return admin;
    }
}
