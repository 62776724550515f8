/*
 * Converts a CustomInstance to and from a flat backup JSON object, acting as both the Gson
 * serializer and the deserializer. serialize always writes the ids, server, time, last_sync and
 * the two attachment flags. It adds each list, date, offline edit, parent, status and
 * attachment-name list only when that value is non-null. deserialize reads each key only if it is
 * present, so a key absent from the JSON leaves that part of the new instance unset. Nested values
 * go through the Gson context, so their JSON shape comes from whatever adapters that Gson instance
 * has registered for their classes.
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
import com.lanberix.streamline.co_core.CustomFlexibleDynamicCount;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomRelatedDynamicCount;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ReferenceToListDynamicCount;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomInstanceBackupConverter implements JsonSerializer<CustomInstance>, JsonDeserializer<CustomInstance> {

	// Constant keys
	public static final String KEY_OFFLINE_EDIT = "offline_edit";
	public static final String KEY_HAS_EDITED_OFFLINE_ATTACH = "edit_offline_attach";
	public static final String KEY_ATTACH_CHANGED = "attach_changed";
	public static final String KEY_PARENT = "parent";
	public static final String KEY_STATUS = "status";
	public static final String KEY_OLD_ATTACH = "old_attach";
	public static final String KEY_NEW_ATTACH = "new_attach";


	@Override
	public CustomInstance deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		CustomInstance instance = new CustomInstance();

		// Obtain the generic fields
		int coId = 0, ciId = 0;
		// Missing keys keep these fallbacks. For example, {"co_id":5} alone gives setIDs("", 0,
		// 5), because setIDs takes the server first, then the instance id, then the object id.
		String server = "";
		JsonObject jsonObj = json.getAsJsonObject();
		// A key that is present but holds JSON null or a non-numeric value makes getAsInt throw
		// instead of keeping 0.
		if (jsonObj.has("co_id")) {
			coId = jsonObj.get("co_id").getAsInt();
		}
		if (jsonObj.has("id")) {
			ciId = jsonObj.get("id").getAsInt();
		}
		if (jsonObj.has("server")) {
			server = jsonObj.get("server").getAsString();
		}
		// setIDs is called even when none of the three keys exist, so the instance always gets
		// ids, defaults included.
		instance.setIDs(server, ciId, coId);

		if (jsonObj.has("time")) {
			instance.setTime(jsonObj.get("time").getAsLong());
		}
		// Obtain the attachments
		if (jsonObj.has("attachments")) {
			// getAsJsonArray throws if the key holds a non-array value. The list is presized to
			// the array length, so adding elements never regrows it.
			JsonArray array = jsonObj.getAsJsonArray("attachments");
			ArrayList<CustomAttachment> attachments = new ArrayList<>(array.size());
			for (JsonElement element : array) {
				// Each element is handed to the context, so it is decoded by the adapter that Gson
				// has for CustomAttachment.
				CustomAttachment attachment = context.deserialize(element, CustomAttachment.class);
				attachments.add(attachment);
			}
			instance.setAttachments(attachments);
		}
		if (jsonObj.has("comments")) {
			JsonArray array = jsonObj.getAsJsonArray("comments");
			ArrayList<CustomAttachment> comments = new ArrayList<>(array.size());
			for (JsonElement element : array) {
				// Comments are stored as CustomAttachment objects too and are decoded exactly like
				// the attachments above.
				CustomAttachment comment = context.deserialize(element, CustomAttachment.class);
				comments.add(comment);
			}
			instance.setComments(comments);
		}
		// Obtain the fields
		if (jsonObj.has("flexible")) {
			JsonArray array = jsonObj.getAsJsonArray("flexible");
			List<CustomFlexibleDynamicCount> params = new ArrayList<>(array.size());
			for (JsonElement element : array) {
				CustomFlexibleDynamicCount dynamicCount = context.deserialize(element, CustomFlexibleDynamicCount.class);
				params.add(dynamicCount);
			}
			instance.setFlexibleParameters(params);
		}
		if (jsonObj.has("related")) {
			JsonArray array = jsonObj.getAsJsonArray("related");
			ArrayList<CustomRelatedDynamicCount> params = new ArrayList<>(array.size());
			for (JsonElement element : array) {
				CustomRelatedDynamicCount dynamicCount = context.deserialize(element, CustomRelatedDynamicCount.class);
				params.add(dynamicCount);
			}
			instance.setRelatedParameters(params);
		}
		if (jsonObj.has("reference_to_list")) {
			JsonArray array = jsonObj.getAsJsonArray("reference_to_list");
			ArrayList<ReferenceToListDynamicCount> params = new ArrayList<>(array.size());
			for (JsonElement element : array) {
				ReferenceToListDynamicCount dynamicCount = context.deserialize(element, ReferenceToListDynamicCount.class);
				params.add(dynamicCount);
			}
			instance.setReferenceToList(params);
		}
		if (jsonObj.has("dynamic")) {
			JsonArray array = jsonObj.getAsJsonArray("dynamic");
			// The "dynamic" key carries the fill parameters, not a dynamic-count list like the
			// three keys before it.
			ArrayList<CustomFillParameter> params = new ArrayList<>(array.size());
			for (JsonElement element : array) {
				CustomFillParameter parameter = context.deserialize(element, CustomFillParameter.class);
				params.add(parameter);
			}
			instance.setFillParameters(params);
		}

		if (jsonObj.has("last_sync")) {
			instance.setLastSyncTime(jsonObj.get("last_sync").getAsLong());
		}
		if (jsonObj.has("last_mod")) {
			// The date is decoded through the context, the same way serialize encodes it, so the
			// format read matches the format written.
			Date date = context.deserialize(jsonObj.get("last_mod"), Date.class);
			instance.setLastMod(date);
		}
		if (jsonObj.has("inserted")) {
			instance.setInserted(jsonObj.get("inserted").getAsBoolean());
		}
		if (jsonObj.has(KEY_OFFLINE_EDIT)) {
			// The offline edit is decoded by the context's OfflineEdit adapter, which can in turn
			// decode a nested StatusException.
			OfflineEdit edit = context.deserialize(jsonObj.get(KEY_OFFLINE_EDIT), OfflineEdit.class);
			instance.setOfflineEdit(edit);
		}
		if (jsonObj.has(KEY_ATTACH_CHANGED)) {
			instance.setAttachmentChanged(jsonObj.get(KEY_ATTACH_CHANGED).getAsBoolean());
		}
		if (jsonObj.has(KEY_PARENT)) {
			// If this converter is the adapter registered for CustomInstance, the parent is read
			// by a nested call to this same method, so a chain of parents is rebuilt level by
			// level.
			CustomInstance parent = context.deserialize(jsonObj.get(KEY_PARENT), CustomInstance.class);
			instance.setParentInstance(parent);
		}
		if(jsonObj.has(KEY_STATUS)){
			// The status is decoded by the context as an InstanceStatuses value, matching how
			// serialize writes it.
			InstanceStatuses status = context.deserialize(jsonObj.get(KEY_STATUS), InstanceStatuses.class);
			instance.setStatus(status);
		}
		if(jsonObj.has(KEY_OLD_ATTACH)){
			JsonArray array = jsonObj.getAsJsonArray(KEY_OLD_ATTACH);
			ArrayList<String> attachments = new ArrayList<>(array.size());
			for (JsonElement element : array) {
				// Every element must be a JSON primitive, since getAsString throws on an object or
				// array element.
				attachments.add(element.getAsString());
			}
			instance.setOldAttachmentsNames(attachments);
		}
		if(jsonObj.has(KEY_NEW_ATTACH)){
			JsonArray array = jsonObj.getAsJsonArray(KEY_NEW_ATTACH);
			ArrayList<String> attachments = new ArrayList<>(array.size());
			for (JsonElement element : array) {
				attachments.add(element.getAsString());
			}
			instance.setNewAttachmentsNames(attachments);
		}
		return instance;
	}

	@Override
	public JsonElement serialize(CustomInstance src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject element = new JsonObject();

		element.addProperty("co_id", src.getCoID());
		element.addProperty("id", src.getCiID());
		element.addProperty("server", src.getServer());

		// time and last_sync are always written as plain numbers, so a round trip restores them
		// even when they are zero.
		element.addProperty("time", src.getTime());
		if (src.getAttachments() != null) {
			// Each list goes through the context, which writes a JSON array that deserialize then
			// walks element by element.
			element.add("attachments", context.serialize(src.getAttachments()));
		}
		if (src.getComments() != null) {
			element.add("comments", context.serialize(src.getComments()));
		}
		if (src.getFlexibleParameters() != null) {
			element.add("flexible", context.serialize(src.getFlexibleParameters()));
		}
		if (src.getRelatedParameters() != null) {
			element.add("related", context.serialize(src.getRelatedParameters()));
		}
		if (src.getReferenceToList() != null) {
			element.add("reference_to_list", context.serialize(src.getReferenceToList()));
		}
		if (src.getFillParameters() != null) {
			element.add("dynamic", context.serialize(src.getFillParameters()));
		}
		element.addProperty("last_sync", src.getLastSyncTime());
		if (src.getLastMod() != null) {
			element.add("last_mod", context.serialize(src.getLastMod()));
		}
		if (src.getOfflineEdit() != null) {
			element.add(KEY_OFFLINE_EDIT, context.serialize(src.getOfflineEdit()));
		}
		element.addProperty(KEY_HAS_EDITED_OFFLINE_ATTACH, src.hasEditedOfflineAttachments());

		// The flag is always written, so deserialize always finds the key and calls
		// setAttachmentChanged on a round trip.
		element.addProperty(KEY_ATTACH_CHANGED, src.isAttachmentChanged());

		if (src.getParentInstance() != null) {
			// The parent is nested as a full object under "parent", so serialize recurses once for
			// each level of the parent chain.
			element.add(KEY_PARENT, context.serialize(src.getParentInstance()));
		}
		if(src.getStatus() != null){
			element.add(KEY_STATUS, context.serialize(src.getStatus()));
		}
		if(src.getOldAttachments() != null){
			// The old and new attachment-name lists are read back with getAsString on each
			// element, so their elements must serialize as JSON strings.
			element.add(KEY_OLD_ATTACH, context.serialize(src.getOldAttachments()));
		}
		if(src.getNewAttachments() != null){
			element.add(KEY_NEW_ATTACH, context.serialize(src.getNewAttachments()));
		}
		return element;
	}

}
