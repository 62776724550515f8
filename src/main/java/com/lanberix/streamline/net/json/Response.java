package com.lanberix.streamline.net.json;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;

/**
 * The server's reply to one request: the request's id, the status code (0 = success), a message
 * and the payload.
 */
public class Response {

    public static final String KEY_ID = "id";
    public static final String KEY_STATUS = "status";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_RESPONSE = "response";

    @Expose
    @SerializedName(KEY_ID)
    protected int id;

    @Expose
    @SerializedName(KEY_STATUS)
    protected int status;

    @Expose
    @SerializedName(KEY_MESSAGE)
    protected String message;

    @Expose
    @SerializedName(KEY_RESPONSE)
    protected JsonElement response;

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return status == ResponseStatusProvider.CODE_SUCCESS;
    }

    /**
     * The server has the packet but its reply is not built yet.
     */
    public boolean isProcessing() {
        return status == ResponseStatusProvider.CODE_RESPONSE_NOT_READY;
    }

    public boolean isUndefined() {
        return status == ResponseStatusProvider.CODE_UNDEFINED_ERROR;
    }

    public boolean hasResponse() {
        return response != null && !response.isJsonNull();
    }

    @Override
    public String toString() {
        return String.format("Response{id: %d, status: %d, message: %s}", id, status, message);
    }
}
