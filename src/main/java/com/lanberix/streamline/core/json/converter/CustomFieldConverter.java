/*
 * Turns one JSON object describing a custom field into the matching CFBase subclass. The class is
 * abstract and exposes its parse methods to subclasses. deserializeBase reads the "type" key and
 * either calls a type-specific parse method or uses a bare constructor. It then fills the
 * attributes every field shares through parseBaseField and sets the numeric id through
 * parseFieldID. Each parse method reads a key only when it is present and not JSON null, so an
 * absent key leaves the object's own default in place. Enum options are read recursively, and
 * global references and boolean display types are handed to the Gson context.
 */
package com.lanberix.streamline.core.json.converter;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co_core.field.CFArray;
import com.lanberix.streamline.co_core.field.CFArrayItem;
import com.lanberix.streamline.co_core.field.CFArrayItemInteger;
import com.lanberix.streamline.co_core.field.CFArrayItemString;
import com.lanberix.streamline.co_core.field.CFArrayType;
import com.lanberix.streamline.co_core.field.CFAutonumber;
import com.lanberix.streamline.co_core.field.CFBase;
import com.lanberix.streamline.co_core.field.CFBoolean;
import com.lanberix.streamline.co_core.field.CFBooleanType;
import com.lanberix.streamline.co_core.field.CFColor;
import com.lanberix.streamline.co_core.field.CFCondition;
import com.lanberix.streamline.co_core.field.CFConnectorGraph;
import com.lanberix.streamline.co_core.field.CFDataTemplate;
import com.lanberix.streamline.co_core.field.CFDataVisual;
import com.lanberix.streamline.co_core.field.CFDateTime;
import com.lanberix.streamline.co_core.field.CFFAIcon;
import com.lanberix.streamline.co_core.field.CFFile;
import com.lanberix.streamline.co_core.field.CFFloat;
import com.lanberix.streamline.co_core.field.CFFloatType;
import com.lanberix.streamline.co_core.field.CFFormattedText;
import com.lanberix.streamline.co_core.field.CFGeoGeometry;
import com.lanberix.streamline.co_core.field.CFGeoJson;
import com.lanberix.streamline.co_core.field.CFGeoLineString;
import com.lanberix.streamline.co_core.field.CFGeoPoint;
import com.lanberix.streamline.co_core.field.CFGeoPolygon;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem;
import com.lanberix.streamline.co_core.field.CFInteger;
import com.lanberix.streamline.co_core.field.CFIntegerType;
import com.lanberix.streamline.co_core.field.CFJournal;
import com.lanberix.streamline.co_core.field.CFPrimaryKey;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFSignature;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CFUnknown;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.field.ConnectorType;
import com.lanberix.streamline.domain.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state besides the logger; every method works only on the JSON object passed in and the
 * field object it builds.
 */
public abstract class CustomFieldConverter {
    /**
     * A base-field failure is logged twice. It is logged first with its original cause in
     * parseBaseField, then again as the rethrown IllegalStateException in deserializeBase.
     */
    private Logger log = LoggerFactory.getLogger(CustomFieldConverter.class);

    /**
     * Builds the field in two phases: the type branch creates the object, then the try block fills
     * the shared attributes and the id. Only the second phase is guarded. An exception from a
     * type-specific parser, such as an unknown integer sub_type, leaves this method and reaches
     * the caller. json must be a JSON object, otherwise getAsJsonObject throws before anything is
     * read.
     */
    protected CFBase deserializeBase (JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement jsonElement;

        CFBase cfBaseProperty;
        // A missing "type" key yields CFUnknown, while a JSON null there makes getAsString throw.
        if ((jsonElement = jsonObject.get("type")) != null) {
            String typeI = jsonElement.getAsString();

            CFType cfType;
            // The raw string is tested with CFType.contains, but an upper-cased copy is what gets
            // converted. Any value that contains rejects becomes UNKNOWN instead of reaching
            // valueOf.
            if(CFType.contains(typeI)){
                cfType = CFType.valueOf(typeI.toUpperCase(Locale.ROOT));
            } else {
                cfType = CFType.UNKNOWN;
            }
            
            // Types with no extra JSON attributes are built with a bare constructor, and the rest
            // go to a parse method for their specific keys. A type not matched below, including
            // UNKNOWN, falls through to CFUnknown.
            if (cfType == CFType.AUTONUMBER) {
                cfBaseProperty = new CFAutonumber();
            } else if (cfType == CFType.BOOLEAN) {
                cfBaseProperty = parseCFBoolean(jsonObject, context);
            } else if (cfType == CFType.INTEGER) {
                cfBaseProperty = parseCFInteger(jsonObject);
            } else if (cfType == CFType.FLOAT) {
                cfBaseProperty = parseCFFloat(jsonObject);
            } else if (cfType == CFType.DATETIME) {
                cfBaseProperty = parseCFDateTime(jsonObject);
            } else if(cfType == CFType.TEXT) {
                cfBaseProperty = parseCFText(jsonObject);
            } else if(cfType == CFType.ENUM) {
                cfBaseProperty = parseCFArray(jsonObject);
            } else if (cfType == CFType.JOURNAL) {
                cfBaseProperty = new CFJournal();
            }else if (cfType == CFType.FILE) {
                cfBaseProperty = parseCFFile(jsonObject);
            } else if(cfType == CFType.REFERENCE) {
                cfBaseProperty = parseCFReference(jsonObject);
            } else if(cfType == CFType.PRIMARY_KEY) {
                cfBaseProperty = new CFPrimaryKey();
            } else if(cfType == CFType.REFERENCE_TO_LIST) {
                cfBaseProperty = parseCFReferenceToList(jsonObject);
            } else if (cfType == CFType.CONNECTOR_GRAPH) {
                cfBaseProperty = parseCFConnectorGraph(jsonObject);
            } else if(cfType == CFType.DATA_TEMPLATE) {
                cfBaseProperty = new CFDataTemplate();
            } else if(cfType == CFType.DATA_VISUAL) {
                cfBaseProperty = new CFDataVisual();
            } else if(cfType == CFType.FORMATTED_TEXT) {
                cfBaseProperty = new CFFormattedText();
            } else if(cfType == CFType.GEOJSON) {
                cfBaseProperty = new CFGeoJson();
            } else if(cfType == CFType.SIGNATURE) {
                cfBaseProperty = new CFSignature();
            } else if(cfType == CFType.COLOR) {
                cfBaseProperty = new CFColor();
            } else if(cfType == CFType.FA_ICON) {
                cfBaseProperty = new CFFAIcon();
            } else if (cfType == CFType.GLOBAL_REFERENCE) {
                cfBaseProperty = parseCFGlobalReference(jsonObject, context);
            } else if (cfType == CFType.GEO_POINT) {
                cfBaseProperty = new CFGeoPoint();
            } else if (cfType == CFType.GEO_LINE_STRING) {
                cfBaseProperty = new CFGeoLineString();
            } else if (cfType == CFType.GEO_POLYGON) {
                cfBaseProperty = new CFGeoPolygon();
            } else if (cfType == CFType.GEO_GEOMETRY) {
                cfBaseProperty = new CFGeoGeometry();
            } else if (cfType == CFType.CONDITION) {
                cfBaseProperty = new CFCondition();
            } else {
                cfBaseProperty = new CFUnknown();
            }
        } else {
            cfBaseProperty = new CFUnknown();
        }

        // The id is parsed after the base fields. If parseBaseField throws, the id stays unset and
        // the partly filled object is still returned. If the object is not a CField, the cast
        // throws and is logged, so neither base fields nor id are set.
        try {
            CField field = (CField)cfBaseProperty;
            parseBaseField(field,jsonObject);
            parseFieldID(cfBaseProperty, jsonObject);
        } catch ( Exception e) {
            log.toError(e);
        }

        return cfBaseProperty;
    }

    private CFBase parseCFFile(JsonObject jsonObject) {
        // Only auto_delete_file is read. Gson's getAsBoolean on a string primitive uses
        // Boolean.parseBoolean, so "yes" becomes false.
        final CFFile field = new CFFile();
        JsonElement tempValue = jsonObject.get("auto_delete_file");
        if (tempValue != null && !tempValue.isJsonNull()) {
            field.setAutoDeleteFile(tempValue.getAsBoolean());
        }
        return field;
    }

    protected void parseFieldID(CFBase customField, JsonObject jsonObject) {
        // getAsInt throws on non-numeric text; that exception is caught and logged by
        // deserializeBase.
        JsonElement tempValue = jsonObject.get("id");
        if(tempValue != null && !tempValue.isJsonNull()) {
            customField.setId(tempValue.getAsInt());
        }
    }

    /**
     * Order matters here: sub_type is read first because it decides whether options become string
     * or integer items. When sub_type is absent, the choice falls to whatever getSubType returns
     * for a fresh CFArray.
     */
    protected CFArray parseCFArray (JsonObject jsonObject) {
        CFArray cfArray = new CFArray();
        JsonElement tempValue = jsonObject.get("sub_type");
        if(tempValue != null && !tempValue.isJsonNull()) {
            
            boolean isString = false;
            // Both spellings match case-insensitively, e.g. "String" or "string_value". Any other
            // value, such as "int" or "number", selects INT_VALUE.
            if(tempValue.getAsString().equalsIgnoreCase("string")  || tempValue.getAsString().equalsIgnoreCase("STRING_VALUE")) {
                isString = true;
            }
            
            if(isString) {
                cfArray.setSubtype(CFArrayType.STRING_VALUE);
            } else {
                cfArray.setSubtype(CFArrayType.INT_VALUE);
            }
        }

        tempValue = jsonObject.get("options");
        JsonArray jsonArray;
        if(tempValue != null && !tempValue.isJsonNull()) {
            // options must be a JSON array of objects, otherwise getAsJsonArray throws, and
            // deserializeBase does not catch that.
            jsonArray = tempValue.getAsJsonArray();
            List<CFArrayItem> items;
            if(cfArray.getSubType() == CFArrayType.STRING_VALUE) {
                items = parseArrayOptionStrings(jsonArray);
            } else {
                items = parseArrayOptionIntegers(jsonArray);
            }
            cfArray.setOptions(items);
        }

        tempValue = jsonObject.get("multiselect");
        if(tempValue != null && !tempValue.isJsonNull()) {
            cfArray.setMultiselect(tempValue.getAsBoolean());
        }

        return cfArray;
    }

    /**
     * co_id and the view id are stored together through setIDs, and only when both are present. If
     * either is missing, neither is set, while sync_view_id, display_format and qualifier are read
     * independently.
     */
    protected CFReference parseCFReference(JsonObject jsonObject) {
        CFReference reference = new CFReference();
        JsonElement jsonObjectCO_ID = jsonObject.get("co_id");
        JsonElement jsonObjectView_ID = jsonObject.get("view_mc");
        // view_mc takes precedence, and view_id is read only when view_mc is absent or JSON null.
        // Example: {"view_mc":7,"view_id":3} gives view 7.
        if(jsonObjectView_ID == null || jsonObjectView_ID.isJsonNull()){
            jsonObjectView_ID = jsonObject.get("view_id");
        }
        if(jsonObjectCO_ID != null && !jsonObjectCO_ID.isJsonNull() && jsonObjectView_ID != null
                && !jsonObjectView_ID.isJsonNull()){
            reference.setIDs(jsonObjectCO_ID.getAsInt(),jsonObjectView_ID.getAsInt());
        }

        JsonElement tempValue = jsonObject.get("sync_view_id");
        if(tempValue != null && !tempValue.isJsonNull()){
            reference.setSyncViewID(tempValue.getAsInt());
        }


        tempValue = jsonObject.get("display_format");
        if(tempValue != null && !tempValue.isJsonNull()) {
            reference.setDisplayFormat(tempValue.getAsString());
        }

        tempValue = jsonObject.get("qualifier");
        // A qualifier that is an object or array is skipped instead of failing in getAsString.
        if(tempValue != null && !tempValue.isJsonNull() && tempValue.isJsonPrimitive()) {
            reference.setQualifier(tempValue.getAsString());
        }

        return reference;
    }

    /**
     * The references array is deserialized by the Gson context, so how each CFGlobalReferenceItem
     * is mapped follows the adapter Gson uses for that class.
     */
    protected CFGlobalReference parseCFGlobalReference(JsonObject jsonObject, JsonDeserializationContext context) {
        CFGlobalReference reference = new CFGlobalReference();

        JsonElement tempValue = jsonObject.get("references");
        if (tempValue != null && !tempValue.isJsonNull()) {
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
            // the filter below removes entries. Example: items (coID 4, viewID 2) and (coID 4,
            // viewID 0) leave only the first.
            ArrayList<CFGlobalReferenceItem> items = new ArrayList<>(Arrays.asList((CFGlobalReferenceItem[]) context.deserialize(tempValue, CFGlobalReferenceItem[].class)));
            // keep only references that point to a real object and view
            CollectionUtils.filter(items, (Predicate<CFGlobalReferenceItem>) item -> item.getCoID() > 0 && item.getViewID() > 0);
            reference.setReferences(items);
        }

        return reference;
    }

    /**
     * Unlike parseCFReference, each id is stored on its own, so a co_id without any view key still
     * sets the object id.
     */
    protected CFReferenceToList parseCFReferenceToList(JsonObject jsonObject) {
        CFReferenceToList rtl = new CFReferenceToList();

        JsonElement tempValue = jsonObject.get("co_id");
        if (tempValue != null && !tempValue.isJsonNull()) {
            rtl.setCoID(tempValue.getAsInt());
        }

        // Same precedence as in parseCFReference: view_mc first, with view_id as the fallback.
        tempValue = jsonObject.get("view_mc");
        if (tempValue == null || tempValue.isJsonNull()) {
            tempValue = jsonObject.get("view_id");
        }
        if (tempValue != null && !tempValue.isJsonNull()) {
            rtl.setViewID(tempValue.getAsInt());
        }

        tempValue = jsonObject.get("view_name");
        if (tempValue != null && !tempValue.isJsonNull()) {
            rtl.setViewName(tempValue.getAsString());
        }

        tempValue = jsonObject.get("display_format");
        if (tempValue != null && !tempValue.isJsonNull()) {
            rtl.setDisplayFormat(tempValue.getAsString());
        }

        // There is no primitive check here, so an object qualifier makes getAsString throw, and
        // the exception leaves deserializeBase.
        tempValue = jsonObject.get("qualifier");
        if (tempValue != null && !tempValue.isJsonNull()) {
            rtl.setQualifier(tempValue.getAsString());
        }

        return rtl;
    }

    /**
     * Builds one CFArrayItemInteger per element, keeping array order. Each element must be a JSON
     * object or getAsJsonObject throws. name is optional, and value must be numeric when present.
     * A non-empty body array is parsed by this same method, so nested option trees keep integer
     * items at every depth and recursion goes as deep as the nesting.
     */
    protected List<CFArrayItem> parseArrayOptionIntegers (JsonArray jsonArray){
        List<CFArrayItem> items;
        items = new ArrayList<>(jsonArray.size());
        CFArrayItemInteger arrayItem;
        JsonObject jsonItem;
        JsonElement nameElement;
        for (int idx = 0; idx < jsonArray.size(); idx++){
            arrayItem = new CFArrayItemInteger();
            jsonItem = jsonArray.get(idx).getAsJsonObject();
            if(jsonItem.has("name")){
                nameElement = jsonItem.get("name");
                if (nameElement != null && !nameElement.isJsonNull()){
                    arrayItem.setName(nameElement.getAsString());
                }

            }
            // has() is true for a key holding JSON null, so a null value reaches getAsInt and
            // throws.
            if(jsonItem.has("value") ){
                arrayItem.setId(jsonItem.get("value").getAsInt());
            }

            JsonElement jsonElement = jsonItem.get("body");
            // An empty body array leaves setBody uncalled, so such items look the same as items
            // with no body key.
            if(jsonElement != null && !jsonElement.isJsonNull()) {
                JsonArray bodyJsonArray = jsonElement.getAsJsonArray();
                if(bodyJsonArray != null && !bodyJsonArray.isJsonNull() && bodyJsonArray.size() > 0) {
                    List<CFArrayItem> cfArrayItems = parseArrayOptionIntegers(bodyJsonArray);
                    arrayItem.setBody(cfArrayItems);
                }
            }
            items.add(arrayItem);
        }

        return items;
    }

    /**
     * String counterpart of parseArrayOptionIntegers, except that name is required here. An
     * element without it fails with NullPointerException, and a JSON-null name makes getAsString
     * throw.
     */
    protected List<CFArrayItem> parseArrayOptionStrings(JsonArray jsonArray) {
        List<CFArrayItem> items;
        items = new ArrayList<>(jsonArray.size());
        CFArrayItemString arrayItem;
        JsonObject jsonItem;
        for (int idx = 0; idx < jsonArray.size(); idx++){
            arrayItem = new CFArrayItemString();
            jsonItem = jsonArray.get(idx).getAsJsonObject();
            arrayItem.setName(jsonItem.get("name").getAsString());
            if(jsonItem.has("value") ){
                // value is read as text, so a numeric 5 is stored as "5".
                arrayItem.setId(jsonItem.get("value").getAsString());
            }

            JsonElement jsonElement = jsonItem.get("body");
            if(jsonElement != null && !jsonElement.isJsonNull()) {
                JsonArray bodyJsonArray = jsonElement.getAsJsonArray();
                if(bodyJsonArray != null && !bodyJsonArray.isJsonNull() && bodyJsonArray.size() > 0) {
                    // Nested bodies are always parsed as strings too, matching the parent's
                    // subtype.
                    List<CFArrayItem> cfArrayItems = parseArrayOptionStrings(bodyJsonArray);
                    arrayItem.setBody(cfArrayItems);
                }
            }
            items.add(arrayItem);
        }
        return items;
    }

    /**
     * Reads an optional sub_type and then min and max as doubles. Each key is applied only when
     * present.
     */
    protected CFFloat parseCFFloat(JsonObject jsonObject) {
        CFFloat cfFloat = new CFFloat();
        JsonElement tempValue = jsonObject.get("sub_type");
        if (tempValue != null && !tempValue.isJsonNull()) {
            // The name is upper-cased with Locale.ROOT before lookup, so "abc" is looked up as
            // ABC. An unmatched name makes valueOf throw IllegalArgumentException, which is not
            // caught in deserializeBase.
            CFFloatType cfFloatType = CFFloatType.valueOf(tempValue.getAsString().toUpperCase(Locale.ROOT));
            cfFloat.setSubType(cfFloatType);
        }
        tempValue = jsonObject.get("min");
        if (tempValue != null && !tempValue.isJsonNull()) {
            cfFloat.setMinValue(tempValue.getAsDouble());
        }
        tempValue =  jsonObject.get("max");
        if (tempValue != null && !tempValue.isJsonNull()) {
            cfFloat.setMaxValue(tempValue.getAsDouble());
        }
        return cfFloat;
    }

    /**
     * Same shape as parseCFFloat, but min and max are read as longs, and an unknown sub_type
     * likewise throws from valueOf.
     */
    protected CFInteger parseCFInteger (JsonObject jsonObject) {
        CFInteger cfInteger = new CFInteger();
        JsonElement tempValue = jsonObject.get("sub_type");
        if(tempValue != null && !tempValue.isJsonNull()) {
            CFIntegerType cfIntegerType = CFIntegerType.valueOf(tempValue.getAsString().toUpperCase(Locale.ROOT));
            cfInteger.setSubType(cfIntegerType);
        }
        tempValue = jsonObject.get("min");
        if(tempValue != null && !tempValue.isJsonNull()) {
            cfInteger.setMinValue(tempValue.getAsLong());
        }
        tempValue =  jsonObject.get("max");
        if(tempValue != null && !tempValue.isJsonNull()) {
            cfInteger.setMaxValue(tempValue.getAsLong());
        }
        return cfInteger;
    }

    /**
     * show_as is mapped by the Gson context, so its accepted values follow the adapter Gson uses
     * for CFBooleanType. The context parameter is needed only for this.
     */
    protected CFBoolean parseCFBoolean(JsonObject jsonObject, JsonDeserializationContext context) {
        CFBoolean cfBoolean = new CFBoolean();
        JsonElement tempValue = jsonObject.get("show_as");
        if(tempValue != null && !tempValue.isJsonNull()) {
            CFBooleanType cfBooleanType = context.deserialize(tempValue, CFBooleanType.class);
            cfBoolean.setDisplayType(cfBooleanType);
        }
        return cfBoolean;
    }

    /**
     * max_length accepts either a number or a string. signature, barcode and geosearch are
     * booleans, and geosearch_result is text.
     */
    protected CFText parseCFText(JsonObject jsonObject){
        CFText cfText = new CFText();
        JsonElement tempValue = jsonObject.get("max_length");
        // An object or array under max_length is ignored, leaving the default length.
        if(tempValue != null && !tempValue.isJsonNull() && tempValue.isJsonPrimitive()) {
            JsonPrimitive valueAsPrimitive = tempValue.getAsJsonPrimitive();
            if(valueAsPrimitive.isNumber()){
                // A numeric primitive goes straight through getAsInt, e.g. 120 gives 120.
                cfText.setMaxLength(tempValue.getAsInt());
            } else {
                // strip surrounding quotes; non-numeric values mean unlimited length
                String value = tempValue.getAsString().replaceAll("^\"|\"$", "");
                // Only plain digit strings become a length: "\"250\"" becomes 250 after quote
                // stripping, while "none", "-5" or true fall to Integer.MAX_VALUE. A digit string
                // too large for an int, such as "99999999999", passes the match and makes parseInt
                // throw NumberFormatException out of deserializeBase.
                if(value.matches("^[0-9]+$")){
                    cfText.setMaxLength(Integer.parseInt(value));
                } else {
                    cfText.setMaxLength(Integer.MAX_VALUE);
                }
            }
        }
        
        tempValue =  jsonObject.get("signature");
        if (tempValue != null && !tempValue.isJsonNull()) {
            cfText.setSignature(tempValue.getAsBoolean());
        }
        tempValue =  jsonObject.get("barcode");
        if (tempValue != null && !tempValue.isJsonNull()) {
            cfText.setBarcode(tempValue.getAsBoolean());
        }
        tempValue =  jsonObject.get("geosearch");
        if (tempValue != null && !tempValue.isJsonNull()) {
            cfText.setGeoSearch(tempValue.getAsBoolean());
        }
        tempValue = jsonObject.get("geosearch_result");
        if (tempValue != null && !tempValue.isJsonNull()) {
            cfText.setGeoSearchResult(tempValue.getAsString());
        }
        return cfText;
    }

    /**
     * Only only_date is read; without it the field keeps CFDateTime's default.
     */
    protected CFDateTime parseCFDateTime(JsonObject jsonObject){
        final CFDateTime cfDateTime = new CFDateTime();
        JsonElement tempValue = jsonObject.get("only_date");
        if (tempValue != null && !tempValue.isJsonNull()) {
            cfDateTime.setOnlyDate(tempValue.getAsBoolean());
        }
        return cfDateTime;
    }

    /**
     * Any sub_type other than "Flowchart", in any letter case, selects STRAIGHT, e.g. "straight"
     * or "curved". An absent sub_type sets nothing.
     */
    protected CFConnectorGraph parseCFConnectorGraph(JsonObject jsonObject) {
        final CFConnectorGraph field = new CFConnectorGraph();
        JsonElement tempValue = jsonObject.get("sub_type");
        if (tempValue != null && !tempValue.isJsonNull()) {
            if(tempValue.getAsString().equalsIgnoreCase("Flowchart")){
                field.setConnectorType(ConnectorType.FLOWCHART);
            } else {
                field.setConnectorType(ConnectorType.STRAIGHT);
            }
        }
        return field;
    }

    /**
     * Fills the attributes shared by all field types. Any failure, such as a non-array
     * dependent_from or a non-numeric entry in it, is logged and rethrown as
     * IllegalStateException. Its message holds the whole JSON object, and the original exception
     * is only logged, not attached as the cause.
     */
    protected void parseBaseField(CField customField, JsonObject jsonObject){
        JsonElement tempValue;
        try {
            tempValue = jsonObject.get("name");
            if(tempValue != null && !tempValue.isJsonNull()) {
                customField.setName(tempValue.getAsString());
            }

            tempValue = jsonObject.get("alias");
            if(tempValue != null && !tempValue.isJsonNull()) {
                customField.setAlias(tempValue.getAsString());
            }

            tempValue = jsonObject.get("dependent_from");
            if(tempValue != null && !tempValue.isJsonNull()) {
                JsonArray array = tempValue.getAsJsonArray();
                // An empty array leaves setDependentFrom uncalled, so [] and a missing key look
                // the same to the field; action_ids below follows the same rule.
                if(array.size() > 0) {
                    List<Integer> dependentFrom = new ArrayList<>(array.size());
                    for (JsonElement element: array) {
                        dependentFrom.add(element.getAsInt());
                    }
                    customField.setDependentFrom(dependentFrom);
                }
            }

            tempValue = jsonObject.get("action_ids");
            if(tempValue != null && !tempValue.isJsonNull()) {
                JsonArray array = tempValue.getAsJsonArray();
                if(array.size() > 0) {
                    List<Integer> actionIds = new ArrayList<>(array.size());
                    for (JsonElement element: array) {
                        actionIds.add(element.getAsInt());
                    }
                    customField.setActionIds(actionIds);
                }
            }

            // These five setters run on every call. An absent or JSON-null key sets the default:
            // "false" for the four flags and an empty string for the default value script.
            customField.setReadOnlyScript(tryParseScript(jsonObject, "read_only", "false"));
            customField.setRequiredScript(tryParseScript(jsonObject, "required", "false"));
            customField.setHiddenScript(tryParseScript(jsonObject, "hidden", "false"));
            customField.setCellEditScript(tryParseScript(jsonObject, "cell_edit", "false"));
            customField.setDefaultValueScript(tryParseScript(jsonObject, "default_value_script", ""));

            tempValue = jsonObject.get("comment");
            if(tempValue != null && !tempValue.isJsonNull()) {
                customField.setComment(tempValue.getAsBoolean());
            }

            tempValue = jsonObject.get("photo");
            if(tempValue != null && !tempValue.isJsonNull()) {
                customField.setPhoto(tempValue.getAsBoolean());
            }

            tempValue = jsonObject.get("auto_delete_photo");
            if (tempValue != null && !tempValue.isJsonNull()) {
                customField.setAutoDeletePhoto(tempValue.getAsBoolean());
            }

            tempValue = jsonObject.get("video");
            if(tempValue != null && !tempValue.isJsonNull()) {
                customField.setVideo(tempValue.getAsBoolean());
            }

            tempValue = jsonObject.get("audit");
            if(tempValue != null && !tempValue.isJsonNull()) {
                customField.setAudit(tempValue.getAsBoolean());
            }

            tempValue = jsonObject.get("hint");
            // hint and field_options below are stored only when their text is non-empty, so ""
            // leaves them unset.
            if(tempValue != null && !tempValue.isJsonNull() && !TextUtils.isEmpty(tempValue.getAsString())){
                customField.setHint(tempValue.getAsString());
            }

            tempValue = jsonObject.get("system");
            if(tempValue != null && !tempValue.isJsonNull()) {
                customField.setSystem(tempValue.getAsBoolean());
            }

            tempValue = jsonObject.get("field_options");
            if(tempValue != null && !tempValue.isJsonNull() && !TextUtils.isEmpty(tempValue.getAsString())){
                customField.setFieldOptions(tempValue.getAsString());
            }

        } catch (Exception exc){
            log.toError(exc);
            throw new IllegalStateException("Try parse base fields for flex object: " + jsonObject.toString());
        }
    }


    /**
     * Returns the element's text, or defValue when key is missing or JSON null. Non-string
     * primitives are turned into text, e.g. "hidden": true gives "true" and 1 gives "1", while an
     * object makes getAsString throw.
     */
    protected String tryParseScript(JsonObject jsonObject, String key, String defValue){
        JsonElement value = jsonObject.get(key);
        if (value != null && !value.isJsonNull()){
            return value.getAsString();
        } else {
            return defValue;
        }
    }
}
