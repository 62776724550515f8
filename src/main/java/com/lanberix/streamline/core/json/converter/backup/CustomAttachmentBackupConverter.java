/*
 * Converts a CustomAttachment to and from a JSON object for backup storage, using one fixed key
 * per field so that serialize writes what deserialize reads back. Plain fields are copied
 * directly. Dates, offline edits, parameter lists, statuses and locations are handed to the Gson
 * context, so the adapters registered on that Gson instance decide their format. Both directions
 * skip absent or null fields, except for a few flags that are always written and read. The
 * attachment's server path travels under the key "link".
 */
package com.lanberix.streamline.core.json.converter.backup;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.core.model.DeviceLocationPoint;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class CustomAttachmentBackupConverter implements JsonSerializer<CustomAttachment>, JsonDeserializer<CustomAttachment> {

    /**
     * These key names are shared by both directions; renaming one means older backups can no
     * longer be read back into that field.
     */
    public static final String KEY_ATTACHMENT_STATUS = "attachment_status";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_OFFLINE_EDIT = "offline_edit";
    public static final String KEY_CAN_CREATE_OFFLINE = "can_create_offline";
    public static final String KEY_PARENT_INSTANCE_PARAMS = "parent_instance_params";
    public static final String KEY_ATTACHMENT_PARAMS = "attachment_params";
    public static final String KEY_COPY_BEFORE_SEND = "copy_before_send";
    public static final String KEY_LOCAL_PATH = "local_absolute_path";

    /**
     * Builds a new CustomAttachment and fills only the fields whose keys are present, so an absent
     * key leaves that field at the object's own default.
     */
    @Override
    public CustomAttachment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        CustomAttachment customAttachment = new CustomAttachment();

        JsonObject jsonObj = json.getAsJsonObject();
        if (jsonObj.has("id")) {
            customAttachment.id = jsonObj.get("id").getAsInt();
        }

        if (jsonObj.has("field_id")) {
            customAttachment.fieldId = jsonObj.get("field_id").getAsInt();
        }
        if (jsonObj.has("link")) {
            customAttachment.serverRelativePath = jsonObj.get("link").getAsString();
        }
        if (jsonObj.has("thumb")) {
            customAttachment.thumb = jsonObj.get("thumb").getAsString();
        }
        if (jsonObj.has(KEY_LOCAL_PATH)) {
            customAttachment.localAbsolutePath = jsonObj.get(KEY_LOCAL_PATH).getAsString();
        }
        if (jsonObj.has("created_by")) {
            customAttachment.createdBy = jsonObj.get("created_by").getAsString();
        }
        if (jsonObj.has("created_at")) {
            // The date goes through the context so that the Date format configured on the Gson
            // instance is used, matching the context.serialize call in serialize.
            customAttachment.createdAt = context.<Date>deserialize(jsonObj.get("created_at"), Date.class);
        }
        if (jsonObj.has("text")) {
            customAttachment.text = jsonObj.get("text").getAsString();
        }
        if (jsonObj.has("file_field")) {
            customAttachment.asFileFieldValue = jsonObj.get("file_field").getAsBoolean();
        }

        if (jsonObj.has(KEY_OFFLINE_EDIT)) {
            customAttachment.offlineEdit = context.<OfflineEdit>deserialize(jsonObj.get(KEY_OFFLINE_EDIT), OfflineEdit.class);
        }
        if (jsonObj.has(KEY_PARENT_INSTANCE_PARAMS)) {
            // getAsJsonArray casts the member, so a value here that is not an array, JSON null
            // included, throws a ClassCastException.
            JsonArray array = jsonObj.getAsJsonArray(KEY_PARENT_INSTANCE_PARAMS);
            ArrayList<CustomFillParameter> parameters = new ArrayList<CustomFillParameter>(array.size());

            for (JsonElement element : array) {
                // Each element is deserialized separately through the context, so whichever
                // adapter is registered for CustomFillParameter decides its shape.
                CustomFillParameter param = context.<CustomFillParameter>deserialize(element, CustomFillParameter.class);
                parameters.add(param);
            }
            customAttachment.parentInstanceParameters = parameters;
        }

        if (jsonObj.has(KEY_ATTACHMENT_PARAMS)) {
            // Built the same way as the parent instance list: one context call per element, into a
            // list presized to the array length.
            JsonArray array = jsonObj.getAsJsonArray(KEY_ATTACHMENT_PARAMS);
            ArrayList<CustomFillParameter> parameters = new ArrayList<>(array.size());

            for (JsonElement element : array) {
                CustomFillParameter param = context.<CustomFillParameter>deserialize(element, CustomFillParameter.class);
                parameters.add(param);
            }

            customAttachment.attachmentParameters = parameters;
        }

        if (jsonObj.has(KEY_COPY_BEFORE_SEND)) {
            customAttachment.copyBeforeSend = jsonObj.get(KEY_COPY_BEFORE_SEND).getAsBoolean();
        }

        // Unlike the other keys, this one is required: get returns null when the key is absent, so
        // a backup without it makes getAsBoolean throw a NullPointerException.
        customAttachment.canCreateOffline = jsonObj.get(KEY_CAN_CREATE_OFFLINE).getAsBoolean();

        if (jsonObj.has(KEY_ATTACHMENT_STATUS)) {
            customAttachment.status = context.<AttachmentStatuses>deserialize(jsonObj.get(KEY_ATTACHMENT_STATUS), AttachmentStatuses.class);
        }

        if (jsonObj.has(KEY_LOCATION)) {
            customAttachment.locationPoint =
                    context.<DeviceLocationPoint>deserialize(jsonObj.get(KEY_LOCATION), DeviceLocationPoint.class);
        }

        return customAttachment;
    }

    /**
     * Writes id, file_field, copy_before_send and can_create_offline every time and every other
     * field only when non-null. This keeps every backup readable, because deserialize reads
     * can_create_offline unconditionally.
     */
    @Override
    public JsonElement serialize(CustomAttachment src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonCA = new JsonObject();
        // The id is always written, even though deserialize treats it as optional.
        jsonCA.addProperty("id", src.id);

        if (src.fieldId != null) {
            jsonCA.addProperty("field_id", src.fieldId);
        }
        if (src.serverRelativePath != null) {
            jsonCA.addProperty("link", src.serverRelativePath);
        }
        if (src.thumb != null) {
            jsonCA.addProperty("thumb", src.thumb);
        }

        if (src.localAbsolutePath != null) {
            jsonCA.addProperty(KEY_LOCAL_PATH, src.localAbsolutePath);
        }
        if (src.createdBy != null) {
            jsonCA.addProperty("created_by", src.createdBy);
        }
        if (src.createdAt != null) {
            jsonCA.add("created_at", context.serialize(src.createdAt));
        }
        if (src.text != null) {
            jsonCA.addProperty("text", src.text);
        }
        // Written even when false, so a round trip keeps the flag instead of falling back to the
        // object's default.
        jsonCA.addProperty("file_field", src.asFileFieldValue);

        if (src.offlineEdit != null) {
            jsonCA.add(KEY_OFFLINE_EDIT, context.serialize(src.offlineEdit));
        }

        if (src.parentInstanceParameters != null) {
            jsonCA.add(KEY_PARENT_INSTANCE_PARAMS, context.serialize(src.parentInstanceParameters));
        }

        if (src.attachmentParameters != null) {
            jsonCA.add(KEY_ATTACHMENT_PARAMS, context.serialize(src.attachmentParameters));
        }

        jsonCA.addProperty(KEY_COPY_BEFORE_SEND, src.copyBeforeSend);

        // Must stay unconditional, because deserialize reads this key without first checking that
        // it exists.
        jsonCA.addProperty(KEY_CAN_CREATE_OFFLINE, src.canCreateOffline);

        if (src.status != null) {
            jsonCA.add(KEY_ATTACHMENT_STATUS, context.serialize(src.status));
        }

        if (src.locationPoint != null) {
            jsonCA.add(KEY_LOCATION, context.serialize(src.locationPoint));
        }
        return jsonCA;
    }
}
