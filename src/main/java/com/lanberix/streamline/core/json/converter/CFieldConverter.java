/*
 * Converts field definitions (CField and its subclasses) to and from Gson JSON. Reading is handed
 * entirely to deserializeBase, inherited from CustomFieldConverter. Writing happens here:
 * serialize first writes the properties every field shares, then switches on the field's type,
 * casts it to the matching subclass and passes the same JsonObject to one add…Params helper that
 * appends type-specific keys. Helpers build the nested lists (dependencies, action ids, enum
 * options, global references) as JsonArrays, and enum options recurse into their child items.
 * Boolean display types and global reference items are handed back to the Gson context, so
 * whatever adapters it holds decide their form.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.co_core.field.CFArray;
import com.lanberix.streamline.co_core.field.CFArrayItem;
import com.lanberix.streamline.co_core.field.CFArrayType;
import com.lanberix.streamline.co_core.field.CFBoolean;
import com.lanberix.streamline.co_core.field.CFConnectorGraph;
import com.lanberix.streamline.co_core.field.CFDateTime;
import com.lanberix.streamline.co_core.field.CFFile;
import com.lanberix.streamline.co_core.field.CFFloat;
import com.lanberix.streamline.co_core.field.CFFloatType;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem;
import com.lanberix.streamline.co_core.field.CFInteger;
import com.lanberix.streamline.co_core.field.CFIntegerType;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.field.ConnectorType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CFieldConverter extends CustomFieldConverter implements JsonDeserializer<CField>, JsonSerializer<CField> {
    @Override
    public CField deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The base-class result is cast, so it must be a CField instance; any other object makes
        // this line throw ClassCastException.
        return (CField) deserializeBase(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(CField src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();

        // Gson's addProperty stores a JSON null when the value is null, so nullable getters
        // produce explicit null keys rather than omitted ones.
        jsonObject.addProperty("id", src.getId());

        jsonObject.addProperty("name", src.getName());
        jsonObject.addProperty("default", src.getDefaultValue());
        jsonObject.addProperty("initial_default", src.getInitialDefaultValue());
        jsonObject.addProperty("alias", src.getAlias());
        // The type's toString is lower-cased, so a constant whose toString is REFERENCE_TO_LIST is
        // written as "reference_to_list".
        jsonObject.addProperty("type", src.getType().toString().toLowerCase());
        jsonObject.addProperty("required", src.getRequiredScript());
        jsonObject.addProperty("read_only", src.getReadOnlyScript());
        jsonObject.addProperty("hidden", src.getHiddenScript());
        jsonObject.addProperty("cell_edit", src.getCellEditScript());
        // The short keys "l" and "h" carry the lock and hide flags.
        jsonObject.addProperty("l", src.isLock());
        jsonObject.addProperty("h", src.isHide());
        jsonObject.addProperty("default_value_script", src.getDefaultValueScript());
        // A null list and an empty list are treated alike here: in both cases the key is left out
        // entirely rather than written as null or [].
        if (src.getDependentFrom() != null && !src.getDependentFrom().isEmpty()) {
            jsonObject.add("dependent_from", serializeDependentFrom(src.getDependentFrom()));
        }
        if (src.getActionIds() != null && !src.getActionIds().isEmpty()) {
            jsonObject.add("action_ids", serializeActionIds(src.getActionIds()));
        }
        jsonObject.addProperty("comment", src.isComment());
        jsonObject.addProperty("photo", src.isPhoto());
        jsonObject.addProperty("auto_delete_photo", src.isAutoDeletePhoto());
        jsonObject.addProperty("video", src.isVideo());
        jsonObject.addProperty("audit", src.isAudit());
        jsonObject.addProperty("hint", src.getHint());
        jsonObject.addProperty("system", src.isSystem());
        jsonObject.addProperty("field_options", src.getFieldOptions());

        // Each branch casts to the subclass for that type, so a field whose getType disagrees with
        // its class throws ClassCastException; types with no case keep only the common keys.
        switch (src.getType()) {
            case TEXT:
                addCFTextParams(jsonObject, (CFText) src);
                break;
            case INTEGER:
                addCFIntegerParams(jsonObject, (CFInteger) src, context);
                break;
            case FLOAT:
                addCFFloatParams(jsonObject, (CFFloat) src, context);
                break;
            case DATETIME:
                addCFDateTimeParams(jsonObject, (CFDateTime) src, context);
                break;
            case BOOLEAN:
                addCFBooleanParams(jsonObject, (CFBoolean) src, context);
                break;
            case REFERENCE:
                addCFReferenceParams(jsonObject, (CFReference) src, context);
                break;
            case REFERENCE_TO_LIST:
                addRTLParams(jsonObject, (CFReferenceToList) src, context);
                break;
            case GLOBAL_REFERENCE:
                addCFGlobalReferenceParams(jsonObject, (CFGlobalReference) src, context);
                break;
            case ENUM:
                addCFArrayParams(jsonObject, (CFArray) src);
                break;
            case FILE:
                addCFFileParams(jsonObject, (CFFile) src, context);
                break;
            case CONNECTOR_GRAPH:
                addCFConnectorGraphParams(jsonObject, (CFConnectorGraph) src, context);
            default:
                break;

        }

        return jsonObject;
    }

    /**
     * Unlike a plain reference, this writes view_name and has no sync_view_id key.
     */
    private void addRTLParams(JsonObject jsonObject, CFReferenceToList src, JsonSerializationContext context) {
        jsonObject.addProperty("co_id", src.getCoID());
        jsonObject.addProperty("view_id", src.getViewID());
        jsonObject.addProperty("view_name", src.getViewName());
        jsonObject.addProperty("display_format", src.getDisplayFormat());
        jsonObject.addProperty("qualifier", src.getQualifier());
    }

    private void addCFReferenceParams(JsonObject jsonObject, CFReference src, JsonSerializationContext context) {
        jsonObject.addProperty("co_id", src.getCoID());
        jsonObject.addProperty("view_id", src.getViewID());
        jsonObject.addProperty("sync_view_id", src.getSyncViewID());
        jsonObject.addProperty("display_format", src.getDisplayFormat());
        jsonObject.addProperty("qualifier", src.getQualifier());
    }

    /**
     * When no subtype is set, "long" is written, so integer fields always carry a sub_type; min
     * and max appear only when set.
     */
    private void addCFIntegerParams(JsonObject jsonObject, CFInteger src, JsonSerializationContext context) {
        final CFIntegerType type;
        if (src.getSubType() != null) {
            type = src.getSubType();
        } else {
            type = CFIntegerType.LONG;
        }

        jsonObject.addProperty("sub_type", type.toString().toLowerCase());
        if (src.getMinValue() != null) {
            jsonObject.addProperty("min", src.getMinValue());
        }
        if (src.getMaxValue() != null) {
            jsonObject.addProperty("max", src.getMaxValue());
        }
    }

    /**
     * A missing subtype is written as "decimal"; min and max appear only when present.
     */
    private void addCFFloatParams(JsonObject jsonObject, CFFloat src, JsonSerializationContext context) {
        final CFFloatType type;
        if (src.getSubType() != null) {
            type = src.getSubType();
        } else {
            type = CFFloatType.DECIMAL;
        }

        jsonObject.addProperty("sub_type", type.toString().toLowerCase());
        if (src.getMinValue() != null) {
            jsonObject.addProperty("min", src.getMinValue());
        }
        if (src.getMaxValue() != null) {
            jsonObject.addProperty("max", src.getMaxValue());
        }
    }

    private void addCFFileParams(JsonObject jsonObject, CFFile src, JsonSerializationContext context) {
        jsonObject.addProperty("auto_delete_file", src.isAutoDeleteFile());
    }

    private void addCFDateTimeParams(JsonObject jsonObject, CFDateTime src, JsonSerializationContext context) {
        jsonObject.addProperty("only_date", src.isOnlyDate());
    }

    private void addCFConnectorGraphParams(JsonObject jsonObject, CFConnectorGraph src, JsonSerializationContext context) {
        if (src.getConnectorType() != null) {
            // Any non-null connector type other than FLOWCHART is written as "Straight"; these
            // values are capitalised, unlike the lower-case sub_type of other types.
            jsonObject.addProperty("sub_type", src.getConnectorType().equals(ConnectorType.FLOWCHART) ? "Flowchart" : "Straight");
        }
    }

    private void addCFBooleanParams(JsonObject jsonObject, CFBoolean src, JsonSerializationContext context) {
        if (src.getDisplayType() != null) {
            // The display type goes through the Gson context, so the adapter registered for its
            // class decides the JSON form of show_as.
            jsonObject.add("show_as", context.serialize(src.getDisplayType()));
        }
    }

    private void addCFArrayParams(JsonObject jsonObject, CFArray src) {
        // Only STRING_VALUE gives "string"; every other subtype, null included, is written as
        // "number".
        jsonObject.addProperty("sub_type", src.getSubType() == CFArrayType.STRING_VALUE ? "string" : "number");
        // Null options leave the key out, while an empty list is written as [].
        if (src.getOptions() != null)
            jsonObject.add("options", serializeOptions(src.getOptions(), src.getSubType()));
        jsonObject.addProperty("multiselect", src.getMultiselect());
    }

    /**
     * Builds one object per item with its name, an optional nested "body" of child items built by
     * recursion with the same subtype, and an optional "value" taken from the item's ID.
     */
    private JsonElement serializeOptions(List<CFArrayItem> options, CFArrayType subType) {
        final JsonArray ret = new JsonArray(options.size());

        for (CFArrayItem option : options) {
            final JsonObject obj = new JsonObject();
            obj.addProperty("name", option.getName());
            if (option.getBody() != null)
                obj.add("body", serializeOptions(new ArrayList<CFArrayItem>(option.getBody()), subType));
            if (option.getID() != null) {
                // For INT_VALUE an ID whose text is "42" becomes the number 42, and text that is
                // not an integer makes Integer.parseInt throw NumberFormatException; every other
                // subtype keeps "42" as a string.
                switch (subType) {
                    case INT_VALUE:
                        obj.addProperty("value", Integer.parseInt(option.getID().toString()));
                        break;
                    default:
                        obj.addProperty("value", option.getID().toString());
                }
            }
            ret.add(obj);
        }

        return ret;
    }

    private void addCFGlobalReferenceParams(JsonObject jsonObject, CFGlobalReference src, JsonSerializationContext context) {
        if (src.getReferences() != null) {
            jsonObject.add("references", serializeReferences(src.getReferences(), context));
        }
    }

    /**
     * Each item is serialized through the Gson context, one array element per item, in list order.
     */
    private JsonElement serializeReferences(ArrayList<CFGlobalReferenceItem> references, JsonSerializationContext context) {
        final JsonArray jsonArray = new JsonArray(references.size());

        for (CFGlobalReferenceItem item : references) {
            jsonArray.add(context.serialize(item));
        }

        return jsonArray;
    }

    /**
     * Copies the ids in order into a JSON array of numbers.
     */
    private JsonElement serializeDependentFrom(List<Integer> dependentFrom) {
        final JsonArray array = new JsonArray(dependentFrom.size());
        for (Integer id : dependentFrom) {
            array.add(id);
        }
        return array;
    }

    private JsonElement serializeActionIds(List<Integer> actionIds) {
        final JsonArray array = new JsonArray(actionIds.size());
        for (Integer id : actionIds) {
            array.add(id);
        }
        return array;
    }

    /**
     * All five text properties are written unconditionally, whatever their values.
     */
    private void addCFTextParams(JsonObject jsonObject, CFText cfText) {
        jsonObject.addProperty("max_length", cfText.getMaxLength());
        jsonObject.addProperty("signature", cfText.isSignature());
        jsonObject.addProperty("barcode", cfText.isBarcode());
        jsonObject.addProperty("geosearch", cfText.isGeoSearch());
        jsonObject.addProperty("geosearch_result", cfText.getGeoSearchResult());
    }
}
