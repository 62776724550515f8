/*
 * Turns a JSON tree into a FlexFolder model and can also write such models back to JSON objects
 * with the same short keys. Reading always starts at the root folder. parseFlexObject reads each
 * child's "t" key and dispatches to one per-type parser. Every parser first fills the shared base
 * fields (id, name, flags, value) through setDefaultFlexBaseField, then reads its own keys.
 * Failures of single items or children are logged and skipped where the code catches
 * FlexObjectWrongParseException. The restoreBrokenObjects flag decides whether other per-type
 * failures throw or return a partly filled object. The serialize methods walk the model
 * recursively and write the matching keys.
 */
package com.lanberix.streamline.core.json.converter;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.exception.FlexObjectNotFoundException;
import com.lanberix.streamline.core.exception.FlexObjectWrongParseException;
import com.lanberix.streamline.core.model.flex.ATPRestriction;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexCheck;
import com.lanberix.streamline.core.model.flex.FlexComments;
import com.lanberix.streamline.core.model.flex.FlexContainer;
import com.lanberix.streamline.core.model.flex.FlexDate;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexInventoryVariant;
import com.lanberix.streamline.core.model.flex.FlexMedia;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.core.model.flex.FlexNumeric;
import com.lanberix.streamline.core.model.flex.FlexObjectType;
import com.lanberix.streamline.core.model.flex.FlexPriority;
import com.lanberix.streamline.core.model.flex.FlexSubSystem;
import com.lanberix.streamline.core.model.flex.FlexText;
import com.lanberix.streamline.core.model.flex.FlexTime;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.FlexVariant;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryBase;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventorySlot;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryType;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryUnit;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Gson deserializer for the folder tree. It also carries serialize helpers that a caller can use
 * to build the reverse JSON, since it does not implement JsonSerializer itself.
 */
public class InventoryOldFlexFolderConverter implements JsonDeserializer<FlexFolder> {

    private static final Logger log = LoggerFactory.getLogger(InventoryOldFlexFolderConverter.class);
    /**
     * Setting key name; nothing in these methods reads it, so restoreBrokenObjects is the value
     * that actually controls behaviour here.
     */
    protected static final String KEY_RESTORE_BROKEN_OBJECTS = "settingRestoreBrokenFlexObjects";
    /**
     * When true, a runtime failure after the base fields inside the variant, subsystem,
     * inventory-variant, numeric, text, time and media parsers is only logged, and the object is
     * returned with whatever was set before the failure. parseFolder ignores this flag and always
     * throws.
     */
    protected boolean restoreBrokenObjects;


    @Override
    public FlexFolder deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // The root is read as a folder whatever its "t" value is. A non-object root makes
        // getAsJsonObject throw before any parsing starts.
        JsonObject object = json.getAsJsonObject();
        return parseFolder(object);
    }

    /**
     * Central dispatcher used for folder children, unit children and a slot's nested unit. Several
     * JSON types share one parser, for example CHECK and ASSIGN both become FlexCheck, and SET and
     * TEMPLATE both become nested folders.
     */
    protected FlexBase parseFlexObject(JsonObject unknownFlexObject) {
        JsonElement jsonTypeFlexObject = unknownFlexObject.get("t" /* type*/);
        if (jsonTypeFlexObject == null) {
            throw new FlexObjectNotFoundException("Attempt parse '" + unknownFlexObject.toString() + "' failed, type not found");
        }
        // The name is upper-cased with Locale.ROOT, so "numeric" and "NUMERIC" both match. A name
        // that is not an enum constant makes valueOf throw IllegalArgumentException here, so the
        // final else only sees enum constants that this chain leaves out.
        String nameFlexType = jsonTypeFlexObject.getAsString();
        FlexType typeFLexObject = FlexType.valueOf(nameFlexType.toUpperCase(Locale.ROOT));
        FlexBase flexBase;
        if (typeFLexObject == FlexType.CHECK
                || typeFLexObject == FlexType.ASSIGN) {
            flexBase = parseCheck(unknownFlexObject);
        } else if (typeFLexObject == FlexType.ENUM
                || typeFLexObject == FlexType.STATUS
                || typeFLexObject == FlexType.PRIORITY) {
            flexBase = parseVariantGroup(unknownFlexObject, typeFLexObject);
        } else if (typeFLexObject == FlexType.INVENTORY_ENUM) {
            flexBase = parseInventoryVariantGroup(unknownFlexObject);
        } else if (typeFLexObject == FlexType.SUBSYSTEM) {
            flexBase = parseSubsystemGroup(unknownFlexObject);
        } else if (typeFLexObject == FlexType.SET
                || typeFLexObject == FlexType.TEMPLATE) {
            flexBase = parseFolder(unknownFlexObject);
        }  else if (typeFLexObject == FlexType.NUMERIC
                || typeFLexObject == FlexType.RANGE) {
            flexBase = parseNumeric(unknownFlexObject);
        } else if (typeFLexObject == FlexType.TEXT) {
            flexBase = parseText(unknownFlexObject);
        } else if (typeFLexObject == FlexType.COMMENTS) {
            flexBase = parseComments(unknownFlexObject);
        } else if (typeFLexObject == FlexType.TIME) {
            flexBase = parseTime(unknownFlexObject);
        } else if (typeFLexObject == FlexType.DATE) {
            flexBase = parseDate(unknownFlexObject);
        } else if (typeFLexObject == FlexType.MEDIA
                || typeFLexObject == FlexType.PHOTO) {
            flexBase = parseMedia(unknownFlexObject);
        } else if (typeFLexObject == FlexType.INVENTORY) {
            flexBase = parseInventory(unknownFlexObject);
        } else {
            throw new FlexObjectNotFoundException(String.format("Type %s not supported for current version", nameFlexType));
        }
        return flexBase;
    }

    /**
     * PRIORITY gets the FlexPriority subclass, while ENUM and STATUS share plain FlexVariant. Base
     * fields are set outside the try, so their failure is never softened by restoreBrokenObjects.
     */
    protected FlexVariant parseVariantGroup(JsonObject jsonObject, FlexType flexType) {
        FlexVariant listFlex;
        if (flexType == FlexType.PRIORITY) {
            listFlex = new FlexPriority();
        } else {
            listFlex = new FlexVariant();
        }
        setDefaultFlexBaseField(listFlex, jsonObject);
        try {
            // A missing "options" key gives a null element here, and the resulting exception is
            // handled by the outer catch like any other broken group.
            JsonArray contentItems = jsonObject.get("options").getAsJsonArray();
            List<FlexVariant.VariantItemValue> listItems = new ArrayList<>(contentItems.size());
            for (JsonElement arrayElement : contentItems) {
                JsonObject unknownFlexObject = arrayElement.getAsJsonObject();
                try {
                    FlexVariant.VariantItemValue item = parseItemVariant(unknownFlexObject);
                    listItems.add(item);
                } catch (FlexObjectWrongParseException e) {
                    log.toError(e);
                }
            }
            listFlex.setVariantGroup(listItems);
        } catch (RuntimeException e) {
            log.toError(e);
            // When restoring, setVariantGroup is never reached after a failure, so the returned
            // object has no options list set by this parser.
            if (!restoreBrokenObjects) {
                throw new FlexObjectWrongParseException("Variant group parse error, json: " + jsonObject.toString());
            }
        }
        return listFlex;
    }

    /**
     * Options are recursive: "id" and "v" are required, and "body" is an optional array of the
     * same shape. A failure at any depth propagates up, so the caller drops the whole top-level
     * option and not just the broken sub-option.
     */
    protected FlexVariant.VariantItemValue parseItemVariant(JsonObject jsonObject) {
        FlexVariant.VariantItemValue item = new FlexVariant.VariantItemValue();

        JsonElement tempValue;
        tempValue = jsonObject.get("id");
        if (tempValue == null) {
            throw new FlexObjectWrongParseException();
        }
        String id = tempValue.getAsString();
        item.setId(id);

        tempValue = jsonObject.get("v");
        if (tempValue == null) {
            throw new FlexObjectWrongParseException();
        }
        item.setValue(tempValue.getAsString());

        JsonArray variantsArray = jsonObject.getAsJsonArray("body");
        if (variantsArray != null) {
            List<FlexVariant.VariantItemValue> variantsList = new ArrayList<>();
            for (JsonElement element : variantsArray) {
                JsonObject object = element.getAsJsonObject();
                variantsList.add(parseItemVariant(object));
            }
            item.setBody(variantsList);
        }

        return item;
    }

    /**
     * Same structure as parseVariantGroup but for subsystem options, which have no nested body.
     */
    protected FlexSubSystem parseSubsystemGroup(JsonObject jsonObject) {
        FlexSubSystem listFlex = new FlexSubSystem();
        setDefaultFlexBaseField(listFlex, jsonObject);
        try {
            JsonArray contentItems = jsonObject.get("options").getAsJsonArray();
            List<FlexSubSystem.SubSystemItemValue> listItems = new ArrayList<>(contentItems.size());
            for (JsonElement arrayElement : contentItems) {
                JsonObject unknownFlexObject = arrayElement.getAsJsonObject();
                try {
                    FlexSubSystem.SubSystemItemValue item = parseSubsystemItem(unknownFlexObject);
                    listItems.add(item);
                } catch (FlexObjectWrongParseException e) {
                    log.toError(e);
                }
            }
            listFlex.setSubsystemGroup(listItems);
        } catch (RuntimeException e) {
            log.toError(e);
            if (!restoreBrokenObjects) {
                throw new FlexObjectWrongParseException("Subsystem group parse error, json: " + jsonObject.toString());
            }
        }
        return listFlex;
    }

    protected FlexSubSystem.SubSystemItemValue parseSubsystemItem(JsonObject jsonObject) {
        FlexSubSystem.SubSystemItemValue item = new FlexSubSystem.SubSystemItemValue();

        JsonElement tempValue;
        tempValue = jsonObject.get("id");
        if (tempValue == null) {
            throw new FlexObjectWrongParseException();
        }
        // The id must be numeric. getAsInt throws NumberFormatException for text like "a1", and
        // that is not the exception type the group loop catches, so one such id aborts the whole
        // group.
        int id = tempValue.getAsInt();
        item.setId(id);

        tempValue = jsonObject.get("v");
        if (tempValue == null) {
            throw new FlexObjectWrongParseException();
        }
        item.setValue(tempValue.getAsString());

        return item;
    }

    /**
     * Options here are bare strings and not objects. Each one gets its array index as id, so
     * ["Red","Blue"] becomes items 0 "Red" and 1 "Blue". Reordering the array therefore changes
     * the ids.
     */
    protected FlexInventoryVariant parseInventoryVariantGroup(JsonObject jsonObject) {
        FlexInventoryVariant flexInventoryVariant = new FlexInventoryVariant();
        setDefaultFlexBaseField(flexInventoryVariant, jsonObject);
        try {
            JsonArray contentItems = jsonObject.get("options").getAsJsonArray();
            List<FlexInventoryVariant.InventoryVariantItem> listItems = new ArrayList<>(contentItems.size());
            for (int i = 0; i < contentItems.size(); i++) {
                FlexInventoryVariant.InventoryVariantItem inventoryVariantItem = new FlexInventoryVariant.InventoryVariantItem();
                inventoryVariantItem.setId(i);
                inventoryVariantItem.setValue(contentItems.get(i).getAsString());
                listItems.add(inventoryVariantItem);
            }
            flexInventoryVariant.setVariantGroup(listItems);
        } catch (RuntimeException e) {
            log.toError(e);
            if (!restoreBrokenObjects) {
                throw new FlexObjectWrongParseException("Inventory variant group parse error, json: " + jsonObject.toString());
            }
        }
        return flexInventoryVariant;
    }

    /**
     * Shared by the root, SET and TEMPLATE nodes, so folders nest to any depth through
     * parseFlexObject.
     */
    protected FlexFolder parseFolder(JsonObject jsonObject) {
        FlexFolder folderFlex = new FlexFolder();
        setDefaultFlexBaseField(folderFlex, jsonObject);

        // "k" selects at most one inventory role. Missing "k" falls back to "default", which
        // matches none of the roles.
        String kindType;
        JsonElement tempValue = jsonObject.get("k");
        if (tempValue != null) {
            kindType = tempValue.getAsString();
        } else {
            kindType = "default";
        }
        // The checks cascade and stop at the first match, so at most one flag is set true. For
        // "property", slot and object are set false, property is set true, and setInventoryGroup
        // is never called. For "default", all four setters run and all four are set false.
        folderFlex.setInventorySlot(kindType.equals("connected"));
        if (!folderFlex.isInventorySlot()) {
            folderFlex.setInventoryObject(kindType.equals("object"));
            if (!folderFlex.isInventoryObject()) {
                folderFlex.setInventoryProperty(kindType.equals("property"));
                if (!folderFlex.isInventoryProperty()) {
                    folderFlex.setInventoryGroup(kindType.equals("group"));
                }
            }
        }

        try {
            // поиск дочерних объектов
            List<FlexBase> folderContent = Collections.emptyList();
            if (jsonObject.has("objects")) {
                JsonArray contentUnknownObject = jsonObject.get("objects").getAsJsonArray();
                folderContent = new ArrayList<>(contentUnknownObject.size());
                for (JsonElement arrayElement : contentUnknownObject) {
                    // A child that throws FlexObjectWrongParseException is logged and left out,
                    // which keeps its siblings. A nested folder that fails is rethrown as that
                    // type by the catch below, so its parent skips only that one folder.
                    try {
                        JsonObject unknownFlexObject = arrayElement.getAsJsonObject();
                        FlexBase baseFlex = parseFlexObject(unknownFlexObject);
                        folderContent.add(baseFlex);
                    } catch (FlexObjectWrongParseException e) {
                        log.toError(e);
                    }
                }
            }
            folderFlex.setContent(folderContent);
        } catch (RuntimeException e) {
            log.toError(e);
            throw new FlexObjectWrongParseException("Folder parse error, json: " + jsonObject.toString());
        }
        return folderFlex;
    }

    /**
     * setDefaultFlexBaseField parses "v" first, using whatever isFloatPoint held at construction,
     * and "fp" is read only afterwards.
     */
    protected FlexNumeric parseNumeric(JsonObject jsonObject) {
        FlexNumeric numericFlex = new FlexNumeric();
        setDefaultFlexBaseField(numericFlex, jsonObject);
        try {
            JsonElement tempValue;
            tempValue = jsonObject.get("fp");
            if(tempValue != null) {
                numericFlex.isFloatPoint = tempValue.getAsBoolean();
                // The value was converted before the float flag was known, so convert it again.
                JsonElement value = jsonObject.get("v");
                if (value != null) {
                    // Example: with "v":"2.5" and "fp":true, the first pass only yields a
                    // BigDecimal if isFloatPoint already held true; otherwise BigInteger rejects
                    // "2.5" and the value is null. This second pass yields BigDecimal 2.5. Without
                    // "fp" there is no second pass.
                    numericFlex.setValue(getValueByType(value.getAsString(), numericFlex));
                }
            }

            tempValue = jsonObject.get("min_value");
            if(tempValue != null) {
                // Bounds are read as float, so large integer bounds lose precision beyond float's
                // roughly seven significant digits.
                numericFlex.minimum = tempValue.getAsFloat();
            }
            tempValue = jsonObject.get("max_value");
            if(tempValue != null) {
                numericFlex.maximum = tempValue.getAsFloat();
            }

            tempValue = jsonObject.get("atp_restriction");
            if(tempValue != null) {
                JsonObject object = tempValue.getAsJsonObject();
                numericFlex.atpRestriction = parseATPRestriction(object);
            }

        } catch (RuntimeException e) {
            log.toError(e);
            if (!restoreBrokenObjects) {
                throw new FlexObjectWrongParseException("Numeric parse error, json: " + jsonObject.toString());
            }
        }
        return numericFlex;
    }

    /**
     * Every key is optional. A missing "conditions" leaves the conditions unset rather than empty,
     * and each condition keeps its defaults for any absent "value" or "sign".
     */
    protected ATPRestriction parseATPRestriction(JsonObject jsonObject) {
        ATPRestriction atpRestriction = new ATPRestriction();
        JsonElement tempValue;
        tempValue = jsonObject.get("value");
        if (tempValue != null) {
            atpRestriction.setValue(tempValue.getAsFloat());
        }
        tempValue = jsonObject.get("conditions");
        if (tempValue != null) {
            JsonArray jsonArray = tempValue.getAsJsonArray();
            ArrayList<ATPRestriction.Condition> conditions = new ArrayList<>(jsonArray.size());
            for (JsonElement element : jsonArray) {
                ATPRestriction.Condition condition = new ATPRestriction.Condition();
                // tempValue is reused inside the loop, so the restriction's own "type" is read
                // into a separate variable afterwards.
                tempValue = element.getAsJsonObject().get("value");
                if(tempValue!=null) {
                    condition.setValue(tempValue.getAsFloat());
                }
                tempValue = element.getAsJsonObject().get("sign");
                if(tempValue!=null) {
                    condition.setSign(tempValue.getAsString());
                }
                conditions.add(condition);
            }
            atpRestriction.setConditions(conditions);
        }
        JsonElement typeValue = jsonObject.get("type");
        if(typeValue != null) {
            atpRestriction.setType(typeValue.getAsString());
        }
        return atpRestriction;
    }

    /**
     * "pattern" and "maxLength" are independent and optional. A non-numeric maxLength throws
     * inside the try and is handled by restoreBrokenObjects.
     */
    protected FlexValue parseText(JsonObject jsonObject) {
        FlexText textFlex = new FlexText();
        setDefaultFlexBaseField(textFlex, jsonObject);
        try {
            JsonElement tempValue;
            tempValue = jsonObject.get("pattern");
            if (tempValue != null) {
                textFlex.setPattern(tempValue.getAsString());
            }

            tempValue = jsonObject.get("maxLength");
            if (tempValue != null) {
                textFlex.setMax(tempValue.getAsInt());
            }
        } catch (RuntimeException e) {
            log.toError(e);
            if (!restoreBrokenObjects) {
                throw new FlexObjectWrongParseException("Text flex parse error, json: " + jsonObject.toString());
            }
        }
        return textFlex;
    }

    /**
     * Comment, check and date objects carry only base fields. Their value, when present, is
     * already converted by getValueByType inside setDefaultFlexBaseField.
     */
    protected FlexComments parseComments(JsonObject jsonObject) {
        FlexComments flexComments = new FlexComments();
        setDefaultFlexBaseField(flexComments, jsonObject);
        return flexComments;
    }

    protected FlexValue parseCheck(JsonObject jsonObject) {
        FlexValue checkFlex = new FlexCheck();
        setDefaultFlexBaseField(checkFlex, jsonObject);
        return checkFlex;
    }

    /**
     * Unlike the other parsers, the base-field call sits inside this try and the catch is on
     * Exception. A missing id or name is therefore swallowed when restoring, and the time object
     * is returned with those fields unset.
     */
    protected FlexValue parseTime(JsonObject jsonObject) {
        FlexTime timeFlex = new FlexTime();
        try {
            setDefaultFlexBaseField(timeFlex, jsonObject);

            JsonElement tempValue;
            tempValue = jsonObject.get("ts");
            if (tempValue != null) {
                timeFlex.setTimestamp(tempValue.getAsBoolean());
            }
        } catch (Exception e) {
            log.toError(e);
            if (!restoreBrokenObjects) {
                throw new FlexObjectWrongParseException("Time flex parse error, json: " + jsonObject.toString());
            }
        }
        return timeFlex;
    }

    protected FlexValue parseDate(JsonObject jsonObject) {
        FlexValue dateFlex = new FlexDate();
        setDefaultFlexBaseField(dateFlex, jsonObject);
        return dateFlex;
    }

    protected FlexValue parseMedia(JsonObject jsonObject) {
        FlexMedia flexMedia = new FlexMedia();
        setDefaultFlexBaseField(flexMedia, jsonObject);
        try {
            JsonElement tempValue = jsonObject.get("media_type");
            // A missing "media_type" defaults to PHOTO, so both MEDIA and PHOTO entries without
            // the key become photo media.
            FlexMediaType type = FlexMediaType.PHOTO;
            if (tempValue != null) {
                type = FlexMediaType.getTypeByString(tempValue.getAsString());
            }
            flexMedia.setMediaType(type);
        } catch (RuntimeException e) {
            log.toError(e);
            if (!restoreBrokenObjects) {
                throw new FlexObjectWrongParseException("Media flex parse error, json: " + jsonObject.toString());
            }
        }
        return flexMedia;
    }

    /**
     * "inv_type" must be present, because getAsString is called on the result without a null
     * check. It is compared case-insensitively against the SLOT and UNIT enum names.
     */
    protected FlexInventoryBase parseInventory(JsonObject jsonObject) {
        JsonElement tempValue;
        tempValue = jsonObject.get("inv_type");
        String nameType = tempValue.getAsString();
        FlexInventoryBase flexInventoryBase;
        if (FlexInventoryType.SLOT.name().equalsIgnoreCase(nameType)) {
            flexInventoryBase = new FlexInventorySlot();
            setInventorySlotFields((FlexInventorySlot) flexInventoryBase, jsonObject);
        } else if (FlexInventoryType.UNIT.name().equalsIgnoreCase(nameType)) {
            flexInventoryBase = new FlexInventoryUnit();
            setInventoryUnitFields((FlexInventoryUnit) flexInventoryBase, jsonObject);
        } else {
            throw new FlexObjectNotFoundException(String.format("Type inventory %s not support for current version", nameType));
        }
        return flexInventoryBase;
    }

    /**
     * A slot holds at most one connected unit. The nested "unit" object goes through the full
     * dispatcher and must come out as a FlexInventoryUnit, meaning "t" INVENTORY with inv_type
     * unit, or the cast fails.
     */
    void setInventorySlotFields(FlexInventorySlot inventorySlot, JsonObject jsonObject) {
        setDefaultFlexBaseField(inventorySlot, jsonObject);

        JsonElement tempValue;
        tempValue = jsonObject.get("unit");
        if (tempValue != null) {
            JsonObject unknownFlexObject = tempValue.getAsJsonObject();
            FlexInventoryUnit inventoryUnit = (FlexInventoryUnit) parseFlexObject(unknownFlexObject);
            inventorySlot.setConnectedUnit(inventoryUnit);
        }
    }

    /**
     * Unit children are parsed without a per-child catch. One bad child propagates out of the
     * unit, and then out of the enclosing folder's item loop unless it is a
     * FlexObjectWrongParseException.
     */
    void setInventoryUnitFields(FlexInventoryUnit inventoryUnit, JsonObject jsonObject) {
        setDefaultFlexBaseField(inventoryUnit, jsonObject);

        JsonElement tempValue;
        tempValue = jsonObject.get("name_edit");
        if (tempValue != null) {
            inventoryUnit.setEditNameAvailable(tempValue.getAsBoolean());
        }

        // Same empty-immutable default as in parseFolder when "objects" is absent.
        List<FlexBase> contentUnit = Collections.emptyList();
        if (jsonObject.has("objects")) {
            JsonArray contentUnknownObject = jsonObject.get("objects").getAsJsonArray();
            contentUnit = new ArrayList<>(contentUnknownObject.size());
            for (JsonElement arrayElement : contentUnknownObject) {
                JsonObject unknownFlexObject = arrayElement.getAsJsonObject();
                FlexBase baseFlex = parseFlexObject(unknownFlexObject);
                contentUnit.add(baseFlex);
            }
        }
        inventoryUnit.setContent(contentUnit);
    }

    /**
     * Callers create the concrete model first, so object.getType() below reflects the model class
     * and not the JSON "t". Subtype fields such as isFloatPoint are not yet read when the value is
     * converted.
     */
    void setDefaultFlexBaseField(FlexBase object, JsonObject jsonObject) {
        try {
            JsonElement tempValue;
            tempValue = jsonObject.get("id");
            // "id" and "n" are required. A missing one gives a null element whose getAsString
            // throws, and that surfaces as the IllegalStateException below.
            object.setId(tempValue.getAsString());

            tempValue = jsonObject.get("n" /*name*/);
            object.setName(tempValue.getAsString());

            tempValue = jsonObject.get("m" /*mandatory*/);
            if(tempValue != null) {
                object.setMandatory(tempValue.getAsBoolean());
            }

            tempValue = jsonObject.get("object_type");
            // A JSON null object_type is skipped like an absent one, so the model keeps its
            // default object type.
            if(tempValue != null
                    && !tempValue.isJsonNull()) {

                object.setObjectType(FlexObjectType.getType(tempValue.getAsString()));
            }

            tempValue = jsonObject.get("l");
            if(tempValue != null) {
                object.setLock(tempValue.getAsBoolean());
            }

            tempValue = jsonObject.get("state");
            if(tempValue != null) {
                object.setState(tempValue.getAsInt());
            }

            tempValue = jsonObject.get("v");
            // SET folders never take a value. Every other type reaching this point is cast to
            // FlexValue, so a non-SET model that is not a FlexValue would fail the cast and be
            // reported as a base-field error.
            if(tempValue != null
                    && object.getType() != FlexType.SET) {
                ((FlexValue) object).setValue(getValueByType(tempValue.getAsString(), object));
            }
        } catch (Exception exc) {
            log.toError(exc);
            // Every failure is rethrown as IllegalStateException, not
            // FlexObjectWrongParseException. Folder and variant item loops therefore do not skip
            // it; it aborts the enclosing parse step instead.
            throw new IllegalStateException("Try parse base fields for flex object: " + jsonObject.toString());
        }
    }

    /**
     * Converts the raw "v" string by the model's type. Null or empty input returns null. Types
     * with no case here, such as SET, TEMPLATE, COMMENTS or INVENTORY, also return null.
     */
    private Object getValueByType(String strValue, FlexBase flexBase) {
        Object value = null;
        if (TextUtils.isEmpty(strValue)) {
            return value;
        }
        switch (flexBase.getType()) {
            case TEXT:
            case ENUM:
                value = strValue;
                break;
            case TIME:
                try {
                    // Locale.UK fixes the parsing rules independent of the device locale, which
                    // matters for the day and month names in the last fallback pattern.
                    value = new SimpleDateFormat("HH:mm", Locale.UK).parse(strValue);
                } catch (ParseException e) {
                    log.toError(e);
                    try {
                        value = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(strValue);
                    } catch (ParseException e1) {
                        log.toError(e1);
                    }
                }
                // без break: далее разбор как для даты
            case DATE:
                try {
                    // For TIME this runs after the fall-through and overwrites any earlier result
                    // when it succeeds. With "14:30", HH:mm gives a Date carrying 14:30, both
                    // yyyy-MM-dd attempts here fail and are logged, and the Date.toString pattern
                    // fails too, so the HH:mm result survives.
                    value = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(strValue);
                } catch (ParseException e) {
                    log.toError(e);
                    try {
                        value = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(strValue);
                    } catch (ParseException e1) {
                        log.toError(e1);
                        try {
                            // формат Date.toString()
                            value = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.UK).parse(strValue);
                        } catch (ParseException e2) {
                            log.toError(e2);
                        }
                    }
                }
                break;
            case CHECK:
                // Boolean.valueOf is true only for "true" in any letter case. Any other text,
                // including "1" or "yes", becomes false.
                value = Boolean.valueOf(strValue);
                break;
            case NUMERIC:
                try {
                    // A malformed number, such as "abc" or "2.5" when not float-point, is
                    // swallowed and leaves the value null.
                    if (((FlexNumeric) flexBase).isFloatPoint) {
                        value = new BigDecimal(strValue);
                    } else {
                        value = new BigInteger(strValue);
                    }
                } catch (NumberFormatException ignored) {

                }
                break;
            case INVENTORY_ENUM:
                // Unlike NUMERIC, a non-integer here throws NumberFormatException.
                // setDefaultFlexBaseField turns that into an IllegalStateException.
                value = Integer.valueOf(strValue);
                break;
            case SUBSYSTEM:
                value = strValue;
                break;
            case MEDIA:
                value = strValue;
                break;
            case PRIORITY:
                value = strValue;
                break;
        }
        return value;
    }

    /**
     * Writes children in list order, recursing through serializeFlexObject, so nested containers
     * produce nested "objects" arrays.
     */
    protected JsonArray serializeFlexList(List<FlexBase> content, JsonSerializationContext jsonSerializationContext) {
        JsonArray array = new JsonArray();
        for (FlexBase flexBase : content) {
            array.add(serializeFlexObject(flexBase, jsonSerializationContext));
        }
        return array;
    }

    /**
     * Output keys mirror what the parsers read: "inv_type", "unit", "name_edit", "objects", the
     * base fields and "t".
     */
    protected JsonElement serializeFlexObject(FlexBase flexBase, JsonSerializationContext jsonSerializationContext) {
        JsonObject serialize = new JsonObject();

        if (flexBase.getType() == FlexType.INVENTORY) {
            FlexInventoryType inventoryType = ((FlexInventoryBase) flexBase).getInventoryType();
            serialize.getAsJsonObject().addProperty("inv_type", inventoryType.toString());
            // Any inventory type other than SLOT is cast to FlexInventoryUnit. A slot without a
            // connected unit simply omits "unit".
            if (inventoryType == FlexInventoryType.SLOT) {
                FlexInventoryUnit inventoryUnit = ((FlexInventorySlot) flexBase).getInventoryUnit();
                if (inventoryUnit != null) {
                    serialize.getAsJsonObject().add("unit", serializeFlexObject(inventoryUnit, jsonSerializationContext));
                }
            } else {
                serialize.getAsJsonObject().addProperty("name_edit", ((FlexInventoryUnit) flexBase).isEditNameAvailable());
            }
        }

        if (flexBase instanceof FlexContainer) {
            serialize.add("objects", serializeFlexList(((FlexContainer) flexBase).getContent(), jsonSerializationContext));
        }

        fillBaseFields(serialize, flexBase);
        // The type name is written as toString(). The reader upper-cases it with Locale.ROOT
        // before valueOf, so a lower-case name still reads back.
        serialize.getAsJsonObject().addProperty("t", flexBase.getType().toString());
        return serialize;
    }

    protected void fillBaseFields(JsonObject serializeObject, FlexBase flexBase) {
        serializeObject.addProperty("id", flexBase.getId());
        serializeObject.addProperty("l", flexBase.isLock());
        serializeObject.addProperty("m", flexBase.isMandatory());
        // getObjectType() must be non-null here, since toString is called on it. The lower-cased
        // name is what setDefaultFlexBaseField passes back to FlexObjectType.getType.
        serializeObject.addProperty("object_type", flexBase.getObjectType().toString().toLowerCase());
        serializeObject.addProperty("n", flexBase.getName());
        // Adds the type-specific keys. Types not listed, such as CHECK, DATE or COMMENTS, get only
        // the base keys.
        if (flexBase.getType() == FlexType.MEDIA) {
            serializeObject.addProperty("media_type", (((FlexMedia) flexBase).getMediaType().name()));
        } else if (flexBase.getType() == FlexType.NUMERIC) {
            serializeFlexNumeric(serializeObject, flexBase);
        } else if (flexBase.getType() == FlexType.TEXT) {
            parseFlexText(serializeObject, flexBase);
        } else if (flexBase.getType() == FlexType.TIME) {
            serializeObject.addProperty("ts", ((FlexTime) flexBase).isTimestamp());
        } else if (flexBase.getType() == FlexType.ENUM
                || flexBase.getType() == FlexType.PRIORITY) {
            parseFlexVariant(serializeObject, flexBase);
        } else if (flexBase.getType() == FlexType.INVENTORY_ENUM) {
            parseFlexInventoryVariant(serializeObject, flexBase);
        } else if(flexBase.getType() == FlexType.SUBSYSTEM) {
            parseFlexSubsystem(serializeObject, flexBase);
        }
    }

    protected void serializeFlexNumeric(JsonObject serializeObject, FlexBase flexBase) {
        FlexNumeric flexNumeric = (FlexNumeric) flexBase;
        // The same "fp", "min_value" and "max_value" keys are read back by parseNumeric. The
        // bounds are always written, even when they were absent on input.
        serializeObject.addProperty("fp", flexNumeric.isFloatPoint);
        serializeObject.addProperty("min_value", flexNumeric.minimum);
        serializeObject.addProperty("max_value", flexNumeric.maximum);
        if (flexNumeric.atpRestriction != null) {
            JsonObject jsonObject = makeATPRestrictionObject(flexNumeric.atpRestriction);
            serializeObject.add("atp_restriction", jsonObject);
        }
    }

    protected JsonObject makeATPRestrictionObject(ATPRestriction atpRestriction) {
        JsonObject jObject = new JsonObject();
        // Gson's addProperty stores a Java null as JSON null, so a missing value or type still
        // produces the key.
        jObject.addProperty("value", atpRestriction.getValue());
        jObject.addProperty("type", atpRestriction.getType());
        ArrayList<ATPRestriction.Condition> conditions = atpRestriction.getConditions();
        if (conditions != null) {
            jObject.add("conditions", makeATPConditionsArray(conditions));
        }
        return jObject;
    }

    protected JsonArray makeATPConditionsArray(List<ATPRestriction.Condition> conditions) {
        JsonArray jsonArray = new JsonArray();
        for (ATPRestriction.Condition condition : conditions) {
            jsonArray.add(makeConditionObject(condition));
        }
        return jsonArray;
    }

    protected JsonObject makeConditionObject(ATPRestriction.Condition condition) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("value", condition.getValue());
        jsonObject.addProperty("sign", condition.getSign());
        return jsonObject;
    }

    /**
     * Despite the name, this writes: it emits "maxLength" and "pattern" for a text object.
     */
    protected void parseFlexText(JsonObject serializeObject, FlexBase flexBase) {
        FlexText flexText = (FlexText) flexBase;
        serializeObject.addProperty("maxLength", flexText.getMax());
        serializeObject.addProperty("pattern", flexText.getPattern());
    }

    /**
     * Used for both ENUM and PRIORITY. Each variant is written recursively, so the nested shape
     * parseItemVariant reads is preserved.
     */
    protected void parseFlexVariant(JsonObject serializeObject, FlexBase flexBase) {
        FlexVariant flexVariant = (FlexVariant) flexBase;
        JsonArray jArray = new JsonArray();
        for (VariantDialogFragment.VariantGroup.VariantItem variantItem : flexVariant.getVariants()) {
            jArray.add(makeFlexVariantItemObject(variantItem));
        }
        serializeObject.add("options", jArray);
    }

    protected void parseFlexSubsystem(JsonObject serializeObject, FlexBase flexBase) {
        FlexSubSystem flexSubSystem = (FlexSubSystem) flexBase;
        JsonArray jArray = new JsonArray();
        for (VariantDialogFragment.VariantGroup.VariantItem variantItem : flexSubSystem.getVariants()) {
            jArray.add(makeSubsystemItemObject(variantItem));
        }
        serializeObject.add("options", jArray);
    }

    /**
     * The id comes from a cast to FlexVariant.VariantItemValue, so every variant and sub-variant
     * must be that type. "body" is written only when sub-variants exist, matching its optional
     * read.
     */
    protected JsonObject makeFlexVariantItemObject(VariantDialogFragment.VariantGroup.VariantItem variantItem) {
        JsonObject jObject = new JsonObject();
        jObject.addProperty("id", ((FlexVariant.VariantItemValue) variantItem).getId());
        jObject.addProperty("v", variantItem.getValueFromString());
        if (!variantItem.getSubVariants().isEmpty()) {
            JsonArray subArray = new JsonArray();
            for (VariantDialogFragment.VariantGroup.VariantItem subVariantItem : variantItem.getSubVariants()) {
                subArray.add(makeFlexVariantItemObject(subVariantItem));
            }
            jObject.add("body", subArray);
        }
        return jObject;
    }

    /**
     * The id is taken from getVariantId, the value that parseSubsystemItem later reads back with
     * getAsInt.
     */
    protected JsonObject makeSubsystemItemObject(VariantDialogFragment.VariantGroup.VariantItem variantItem) {
        JsonObject jObject = new JsonObject();
        jObject.addProperty("id", variantItem.getVariantId());
        jObject.addProperty("v", variantItem.getValueFromString());
        return jObject;
    }

    /**
     * Writes each inventory option as an object with "id" and "v", using getVariantId and
     * getValueFromString like the subsystem writer.
     */
    protected void parseFlexInventoryVariant(JsonObject serializeObject, FlexBase flexBase) {
        FlexInventoryVariant flexInventoryVariant = (FlexInventoryVariant) flexBase;
        JsonArray jArray = new JsonArray();
        for (VariantDialogFragment.VariantGroup.VariantItem variantItem : flexInventoryVariant.getVariants()) {
            jArray.add(makeFlexInventoryVariantItemObject(variantItem));
        }
        serializeObject.add("options", jArray);
    }

    protected JsonObject makeFlexInventoryVariantItemObject(VariantDialogFragment.VariantGroup.VariantItem variantItem) {
        JsonObject jObject = new JsonObject();
        jObject.addProperty("id", variantItem.getVariantId());
        jObject.addProperty("v", variantItem.getValueFromString());

        return jObject;
    }

}
