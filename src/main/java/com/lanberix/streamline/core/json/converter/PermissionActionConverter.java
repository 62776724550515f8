/*
 * Maps a permission action name from JSON to a PermissionAction by comparing it case-insensitively
 * against a fixed list of spellings. Anything unmatched returns UNKNOWN, so new or misspelled
 * names never fail parsing.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.ext.PermissionAction;

import java.lang.reflect.Type;

public class PermissionActionConverter implements JsonDeserializer<PermissionAction> {

	@Override
	public PermissionAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		// No two branches accept the same text, so their order does not change the result. A JSON
		// object or array has no string form and makes getAsString throw.
		if (json.getAsString().equalsIgnoreCase("create")) {
			return PermissionAction.CREATE;
		} else if (json.getAsString().equalsIgnoreCase("create_offline")) {
			return PermissionAction.CREATE_OFFLINE;
		} else if (json.getAsString().equalsIgnoreCase("update")) {
			return PermissionAction.UPDATE;
		} else if (json.getAsString().equalsIgnoreCase("update_offline")) {
			return PermissionAction.UPDATE_OFFLINE;
		} else if (json.getAsString().equalsIgnoreCase("delete") ) {
			return PermissionAction.DELETE;
		} else if (json.getAsString().equalsIgnoreCase("delete_offline") ) {
			return PermissionAction.DELETE_OFFLINE;
		} else if (json.getAsString().equalsIgnoreCase("delete_attachment")) {
			return PermissionAction.DELETE_ATTACHMENT;
		} else if (json.getAsString().equalsIgnoreCase("remove_attachment_offline") || 
				   json.getAsString().equalsIgnoreCase("DELETE_ATTACHMENT_OFFLINE")) {
			return PermissionAction.DELETE_ATTACHMENT_OFFLINE;
		} else if (json.getAsString().equalsIgnoreCase("create_attachment")) {
	    	return PermissionAction.CREATE_ATTACHMENT;
		} else if (json.getAsString().equalsIgnoreCase("add_attachment_offline")) {
	    	return PermissionAction.CREATE_ATTACHMENT_OFFLINE;
		} else if (json.getAsString().equalsIgnoreCase("view_attachment")) {
	    	return PermissionAction.VIEW_ATTACHMENT;
		} else if (json.getAsString().equalsIgnoreCase("access")) {
	    	return PermissionAction.ACCESS;
		} else if (json.getAsString().equalsIgnoreCase("create_photo")) {
	    	return PermissionAction.CREATE_PHOTO;
		} else if (json.getAsString().equalsIgnoreCase("update_attachment")) {
			return PermissionAction.UPDATE_ATTACHMENT;
		}
		
		// Reached for any unlisted text, for example "read".
		return PermissionAction.UNKNOWN;
	}

}
