/*
 * Maps a JSON string to a SessionStatus for Gson, comparing it without regard to case against
 * "for_approval", "suspended" and "approved", in that order.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.core.model.SessionStatus;

import java.lang.reflect.Type;

public class SessionStatusConverter implements JsonDeserializer<SessionStatus> {
    @Override
    public SessionStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.getAsString().equalsIgnoreCase("for_approval")) {
            return SessionStatus.FOR_APPROVAL;
        } else if (json.getAsString().equalsIgnoreCase("suspended")) {
            return SessionStatus.SUSPENDED;
        } else if (json.getAsString().equalsIgnoreCase("approved")) {
            return SessionStatus.APPROVED;
        }

        // Any string that matches none of the three names also yields APPROVED, so an unknown
        // status never raises an error here.
        return SessionStatus.APPROVED;
    }
}
