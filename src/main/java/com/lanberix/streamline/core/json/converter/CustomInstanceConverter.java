/*
 * Builds a CustomInstance from a server JSON object and marks it as just received from the server.
 * Each known member is read only when present and not JSON null; every other case leaves the
 * instance's default. Scalars and nested arrays are decoded through the Gson context, so
 * attachments, comments, flexible, related, reference_to_list and dynamic entries use whatever
 * adapters that context has for their types. The two ids are merged through setIDs, keeping the
 * server already on the instance.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFlexibleDynamicCount;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomRelatedDynamicCount;
import com.lanberix.streamline.co_core.ReferenceToListDynamicCount;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class CustomInstanceConverter implements JsonDeserializer<CustomInstance> {
    @Override
    public CustomInstance deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
    ) throws JsonParseException {
        CustomInstance instance = new CustomInstance();
        // Set before any member is read, so the flag is true for every instance this converter
        // returns.
        instance.setJustFromServer(true);

        JsonObject obj = json.getAsJsonObject();
        JsonElement element = null;

        if (obj.has("co_id")) {
            element = obj.get("co_id");
            if (!element.isJsonNull()) {
                // setIDs takes server, ciID and coID together, so each id is set by passing the
                // current values of the other two. With co_id 7 and id 42 the result has coID 7
                // and ciID 42.
                int coID = (Integer) context.deserialize(element, Integer.class);
                instance.setIDs(instance.getServer(), instance.getCiID(), coID);
            }
        }
        if (obj.has("id")) {
            element = obj.get("id");
            if (!element.isJsonNull()) {
                int ciID = (Integer) context.deserialize(element, Integer.class);
                instance.setIDs(instance.getServer(), ciID, instance.getCoID());
            }
        }
        if (obj.has("time")) {
            element = obj.get("time");
            if (!element.isJsonNull()) {
                // time and last_sync are decoded as Long, while last_mod is decoded as a Date, so
                // its accepted text follows the context's Gson date settings.
                long time = (Long) context.deserialize(element, Long.class);
                instance.setTime(time);
            }
        }
        if (obj.has("attachments")) {
            element = obj.get("attachments");
            if (!element.isJsonNull()) {
                CustomAttachment[] attachments = (CustomAttachment[]) context.deserialize(element, CustomAttachment[].class);
                // attachments and comments both decode to CustomAttachment[] and are copied into
                // ArrayLists, so the stored lists can grow later.
                instance.setAttachments(new ArrayList<>(Arrays.asList(attachments)));
            }
        }
        if (obj.has("comments")) {
            element = obj.get("comments");
            if (!element.isJsonNull()) {
                CustomAttachment[] comments = (CustomAttachment[]) context.deserialize(element, CustomAttachment[].class);
                instance.setComments(new ArrayList<>(Arrays.asList(comments)));
            }
        }
        if (obj.has("flexible")) {
            element = obj.get("flexible");
            if (!element.isJsonNull()) {
                CustomFlexibleDynamicCount[] related = (CustomFlexibleDynamicCount[]) context.deserialize(element, CustomFlexibleDynamicCount[].class);
                // Unlike the other arrays, flexible parameters are stored as the fixed-size
                // Arrays.asList view, so adding to that list throws UnsupportedOperationException.
                instance.setFlexibleParameters(Arrays.asList(related));
            }
        }
        if (obj.has("related")) {
            element = obj.get("related");
            if (!element.isJsonNull()) {
                CustomRelatedDynamicCount[] related = (CustomRelatedDynamicCount[]) context.deserialize(element, CustomRelatedDynamicCount[].class);
                instance.setRelatedParameters(new ArrayList<>(Arrays.asList(related)));
            }
        }
        if (obj.has("reference_to_list")) {
            element = obj.get("reference_to_list");
            if (!element.isJsonNull()) {
                ReferenceToListDynamicCount[] rtl = (ReferenceToListDynamicCount[]) context.deserialize(element, ReferenceToListDynamicCount[].class);
                instance.setReferenceToList(new ArrayList<>(Arrays.asList(rtl)));
            }
        }
        if (obj.has("dynamic")) {
            element = obj.get("dynamic");
            if (!element.isJsonNull()) {
                // Each "dynamic" entry is decoded by the context's adapter for
                // CustomFillParameter; the array is then copied into a growable list.
                CustomFillParameter[] parameters = (CustomFillParameter[]) context.deserialize(element, CustomFillParameter[].class);
                instance.setFillParameters(new ArrayList<>(Arrays.asList(parameters)));
            }
        }
        if (obj.has("last_sync")) {
            element = obj.get("last_sync");
            if (!element.isJsonNull()) {
                long time = (Long) context.deserialize(element, Long.class);
                instance.setLastSyncTime(time);
            }
        }
        if (obj.has("last_mod")) {
            element = obj.get("last_mod");
            if (!element.isJsonNull()) {
                Date time = (Date) context.deserialize(element, Date.class);
                instance.setLastMod(time);
            }
        }
        if (obj.has("inserted")) {
            element = obj.get("inserted");
            if (!element.isJsonNull()) {
                boolean inserted = (Boolean) context.deserialize(element, Boolean.class);
                instance.setInserted(inserted);
            }
        }

        return instance;
    }
}
