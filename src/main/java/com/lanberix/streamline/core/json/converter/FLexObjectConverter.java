/*
 * Converts templates between Gson JSON trees and an in-memory model of flex objects, in both
 * directions. Deserializing first checks the template header. It then hands each entry of
 * "objects" to a dispatcher that picks a per-type parser from the "t" field. Folders and inventory
 * units call back into that dispatcher for their children, so the tree is parsed recursively, and
 * an optional "rules" array becomes template rules. Each per-type parser fills the shared base
 * fields, then its own fields, and uses the restore flag set at the start of each deserialize call
 * to choose between rethrowing a failure and returning a partly filled object. Serializing walks
 * the tree back, writing inventory fields, children, base fields and the type tag for each object.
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
import com.google.gson.JsonSerializer;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.exception.FlexObjectNotFoundException;
import com.lanberix.streamline.core.exception.FlexObjectWrongParseException;
import com.lanberix.streamline.core.model.Template;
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
import com.lanberix.streamline.core.model.template.TemplateRule;
import com.lanberix.streamline.core.model.template.TemplateRuleAction;
import com.lanberix.streamline.core.model.template.TemplateRuleFilter;
import com.lanberix.streamline.core.model.template.TemplateRuleOperator;
import com.lanberix.streamline.core.model.template.TemplateRuleResult;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An instance keeps restoreBrokenObjects between calls, so parse methods called outside
 * deserialize see whatever value the last deserialize read, or false before the first.
 */
public class FLexObjectConverter implements JsonDeserializer<Template>, JsonSerializer<Template> {

  private static final String KEY_RESTORE_BROKEN_OBJECTS = "settingRestoreBrokenFlexObjects";

  private static final Logger log = LoggerFactory.getLogger(FLexObjectConverter.class);
  /**
   * When true, the variant, subsystem, numeric, text, time and media parsers log a failure in
   * their own fields and return the partly filled object; when false they throw
   * FlexObjectWrongParseException. Failures in the base fields are outside this flag everywhere
   * except parseTime.
   */
  protected boolean restoreBrokenObjects = false;

  @Override
  public Template deserialize(JsonElement element, Type t, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
    // Read again on every call, so a changed setting applies to the next template parsed without
    // recreating the converter.
    restoreBrokenObjects = ((ConfigProvider) DependencyInjector.getInstance(ConfigProviderImpl.class))
        .getBoolBy(KEY_RESTORE_BROKEN_OBJECTS);
    JsonObject jsonObject = element.getAsJsonObject();
    // "hash" and "id" must be present and non-null. "type" may be absent or null, in which case it
    // becomes "Unknown".
    if (!jsonObject.has("hash") || !jsonObject.has("id")) {
      // A missing key fails the whole template with an exception that is not caught here, rather
      // than producing a partial template.
      throw new IllegalArgumentException("Try to parse template failed: hash, id or type can not be empty");
    }
    JsonElement elementHash = jsonObject.get("hash");
    JsonElement elementID = jsonObject.get("id");
    JsonElement elementType = jsonObject.get("type");

    // A key present with JSON null also fails; has alone would let it through because Gson stores
    // an explicit null as JsonNull.
    if (elementHash.isJsonNull() || elementID.isJsonNull()) {
      throw new IllegalArgumentException("Try to parse template failed: hash, id or type can not be empty");
    }

    // Stays null, not empty, when the template has no "objects" key, and is passed to Template
    // that way.
    Collection<FlexBase> flexObjectContent = null;
    if (jsonObject.has("objects")) {
      // getAsJsonArray throws if "objects" is not an array; that is not caught here and aborts the
      // whole template.
      JsonArray array = jsonObject.get("objects").getAsJsonArray();
      flexObjectContent = new ArrayList<>(array.size());

      for (JsonElement arrayElement : array) {
        // Each top-level entry is isolated: any RuntimeException from it, such as a type name with
        // no FlexType constant or a failed base field, is logged and only that entry is left out
        // of the list.
        try {
          JsonObject unknownFlexObject = arrayElement.getAsJsonObject();
          FlexBase baseFlex = parseFlexObject(unknownFlexObject);
          flexObjectContent.add(baseFlex);
        } catch (RuntimeException e) {
          log.toError(e);
        }
      }
    }

    String type;
    if (elementType == null || elementType.isJsonNull()) {
        type = "Unknown";
    } else {
        type = elementType.getAsString();
    }
    Template template = new Template(elementID.getAsString(), elementHash.getAsString(), type, flexObjectContent);

    // Rules are optional; without the key setRules is never called.
    if (jsonObject.has("rules")) {
      template.setRules(parseTemplateRules(jsonObject));
    }

    return template;
  }

  /**
   * Dispatches on "t" to a per-type parser, and is reentered by parseFolder,
   * setInventorySlotFields and setInventoryUnitFields for nested objects. Several names share a
   * parser: CHECK and ASSIGN, SET and TEMPLATE, NUMERIC and RANGE, MEDIA and PHOTO.
   */
  FlexBase parseFlexObject(JsonObject unknownFlexObject) {
    JsonElement jsonTypeFlexObject = unknownFlexObject.get("t");
    // Only a missing key is checked here; a "t" given as JSON null fails at getAsString below.
    if (jsonTypeFlexObject == null) {
      throw new FlexObjectNotFoundException("Attempt parse '" + unknownFlexObject.toString() + "' failed, type not found");
    }
    String nameFlexType = jsonTypeFlexObject.getAsString();
    // Uppercasing with Locale.ROOT makes the match case-insensitive regardless of the device
    // language, e.g. "numeric" becomes NUMERIC. A name with no constant makes valueOf throw
    // IllegalArgumentException, which reaches the caller unchecked.
    FlexType typeFLexObject = FlexType.valueOf(nameFlexType.toUpperCase(Locale.ROOT));

    FlexBase flexBase;

    if (typeFLexObject == FlexType.CHECK || typeFLexObject == FlexType.ASSIGN) {
      flexBase = parseCheck(unknownFlexObject);

    } else if (typeFLexObject == FlexType.ENUM
        || typeFLexObject == FlexType.STATUS
        || typeFLexObject == FlexType.PRIORITY) {
      // ENUM, STATUS and PRIORITY share one parser, which uses the type only to build a
      // FlexPriority for PRIORITY.
      flexBase = parseVariantGroup(unknownFlexObject, typeFLexObject);

    } else if (typeFLexObject == FlexType.INVENTORY_ENUM) {
      flexBase = parseInventoryVariantGroup(unknownFlexObject);
    } else if (typeFLexObject == FlexType.SUBSYSTEM) {
      flexBase =  parseSubsystemGroup(unknownFlexObject);
    } else if (typeFLexObject == FlexType.SET || typeFLexObject == FlexType.TEMPLATE) {
      flexBase =  parseFolder(unknownFlexObject);

    } else if (typeFLexObject == FlexType.NUMERIC
               || typeFLexObject == FlexType.RANGE) {
      flexBase = parseNumeric(unknownFlexObject);
    } else if (typeFLexObject == FlexType.TEXT) {
      flexBase =  parseText(unknownFlexObject);

    } else if (typeFLexObject == FlexType.COMMENTS) {
      flexBase = parseComments(unknownFlexObject);

    } else if (typeFLexObject == FlexType.TIME) {
      flexBase = parseTime(unknownFlexObject);

    } else if (typeFLexObject == FlexType.DATE) {
      flexBase = parseDate(unknownFlexObject);

    } else if (typeFLexObject == FlexType.MEDIA || typeFLexObject == FlexType.PHOTO) {
      flexBase = parseMedia(unknownFlexObject);

    } else if (typeFLexObject == FlexType.INVENTORY) {
      flexBase = parseInventory(unknownFlexObject);
    } else {
        // Reached by FlexType constants that have no parser here, as opposed to names that match
        // no constant at all.
        throw new FlexObjectNotFoundException(
                String.format("Type %s not supported for current version", nameFlexType));
    }

    return flexBase;
  }

  /**
   * Base fields are set outside the try, so their failure escapes as IllegalStateException
   * whatever restoreBrokenObjects says. Inside, an option missing "id" or "v" is skipped alone,
   * while a missing or non-array "options" aborts the group: it is rethrown, or with
   * restoreBrokenObjects the object is returned without setVariantGroup having been called.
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
      JsonArray contentItems = jsonObject.get("options").getAsJsonArray();

      List<FlexVariant.VariantItemValue> listItems = new ArrayList<>(contentItems.size());
      for (JsonElement arrayElement : contentItems) {
        JsonObject unknownFlexObject = arrayElement.getAsJsonObject();
        // Only FlexObjectWrongParseException is skipped per option; a non-object element already
        // fails at getAsJsonObject above and aborts the group through the outer catch.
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
      if (!restoreBrokenObjects) {
        throw new FlexObjectWrongParseException("Variant group parse error, json: " + jsonObject.toString());
      } else {
        return listFlex;
      }
    }
    return listFlex;
  }

  /**
   * Reads one option and, recursively, its optional "body" of sub-options to any depth. "id" and
   * "v" are required at every level, so a bad sub-option throws out of its parent too, and
   * parseVariantGroup then drops the whole top-level option; e.g. an option with two body
   * children, one lacking "v", is dropped entirely.
   */
  FlexVariant.VariantItemValue parseItemVariant(JsonObject jsonObject) {

    FlexVariant.VariantItemValue item = new FlexVariant.VariantItemValue();
    JsonElement tempValue = jsonObject.get("id");
    if (tempValue == null || tempValue.isJsonNull()) throw new FlexObjectWrongParseException();
    String id = tempValue.getAsString();
    item.setId(id);

    tempValue = jsonObject.get("v");
    if (tempValue == null || tempValue.isJsonNull()) throw new FlexObjectWrongParseException();
    item.setValue(tempValue.getAsString());

    // getAsJsonArray returns null when "body" is absent, leaving the body unset; a "body" that is
    // JSON null or not an array throws ClassCastException.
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
   * Options here are plain strings, and each item's id is its position in the array. Example:
   * options ["small","large"] give item 0 "small" and item 1 "large", so reordering the array
   * changes the ids. An object element makes getAsString throw, which fails the whole group, not
   * just one item.
   */
  protected FlexInventoryVariant parseInventoryVariantGroup(JsonObject jsonObject) {
    FlexInventoryVariant flexInventoryVariant = new FlexInventoryVariant();
    setDefaultFlexBaseField(flexInventoryVariant, jsonObject);

    try {
      JsonArray contentItems = jsonObject.get("options").getAsJsonArray();
      List<FlexInventoryVariant.InventoryVariantItem> listItems = new ArrayList<>(contentItems.size());
      for (int i = 0; i < contentItems.size(); i++) {
        FlexInventoryVariant.InventoryVariantItem item = new FlexInventoryVariant.InventoryVariantItem();
        item.setId(i);
        item.setValue(contentItems.get(i).getAsString());
        listItems.add(item);
      }
      flexInventoryVariant.setVariantGroup(listItems);
    } catch (RuntimeException e) {
      log.toError(e);
      if (!restoreBrokenObjects) {
        throw new FlexObjectWrongParseException("Inventory variant group parse error, json: " + jsonObject.toString());
      } else {
        return flexInventoryVariant;
      }
    }
    return flexInventoryVariant;
  }

  /**
   * Same structure and failure rules as parseVariantGroup, except that items are flat and their
   * ids are integers.
   */
  protected FlexSubSystem parseSubsystemGroup(JsonObject jsonObject) {
    FlexSubSystem listFlex;
    listFlex = new FlexSubSystem();
    setDefaultFlexBaseField(listFlex, jsonObject);

    try {
      JsonArray contentItems = jsonObject.get("options").getAsJsonArray();
      List<FlexSubSystem.SubSystemItemValue> listItems = new ArrayList<>(contentItems.size());
      for (JsonElement arrayElement : contentItems) {
        JsonObject unknownFlexObject = arrayElement.getAsJsonObject();
        // A non-numeric "id" throws NumberFormatException from getAsInt, which this catch does not
        // take, so it aborts the whole group rather than skipping the item.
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
      } else {
        return listFlex;
      }
    }
    return listFlex;
  }

  protected FlexSubSystem.SubSystemItemValue parseSubsystemItem(JsonObject jsonObject) {
    FlexSubSystem.SubSystemItemValue item = new FlexSubSystem.SubSystemItemValue();
    JsonElement tempValue = jsonObject.get("id");
    if (tempValue == null || tempValue.isJsonNull()) throw new FlexObjectWrongParseException();
    int id = tempValue.getAsInt();
    item.setId(id);

    tempValue = jsonObject.get("v");
    if (tempValue == null || tempValue.isJsonNull()) throw new FlexObjectWrongParseException();
    item.setValue(tempValue.getAsString());

    return item;
  }

  /**
   * Parses SET and TEMPLATE containers: base fields, a kind flag from "k", then children through
   * parseFlexObject. A failure in the content is always rethrown, whatever restoreBrokenObjects
   * says.
   */
  FlexFolder parseFolder(JsonObject jsonObject) {
    FlexFolder folderFlex = new FlexFolder();
    setDefaultFlexBaseField(folderFlex, jsonObject);

    JsonElement tempValue = jsonObject.get("k");
    String kindType = (tempValue != null && !tempValue.isJsonNull()
            ? tempValue.getAsString() : "default");
    // At most one kind flag is set, tested in the order connected, object, property, group, and
    // later setters are not called once one matches. A missing or null "k" becomes "default",
    // which matches none. Example: "property" sets slot false, object false, property true and
    // never calls setInventoryGroup.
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
      // The shared empty list is only the value for folders without "objects"; a new ArrayList
      // replaces it before any add, since the shared empty list does not accept additions.
      List<FlexBase> folderContent = Collections.EMPTY_LIST;
      if (jsonObject.has("objects")) {
        JsonArray contentUnknownObject = jsonObject.get("objects").getAsJsonArray();
        folderContent = new ArrayList<>(contentUnknownObject.size());
        for (JsonElement arrayElement : contentUnknownObject) {
          // Only FlexObjectWrongParseException skips a child. Other failures, such as an unknown
          // type name or a base-field IllegalStateException, reach the outer catch and fail this
          // folder, which an enclosing folder then skips as a FlexObjectWrongParseException.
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

  FlexNumeric parseNumeric(JsonObject jsonObject) {
    FlexNumeric numericFlex = new FlexNumeric();
    setDefaultFlexBaseField(numericFlex, jsonObject);
    try {
      JsonElement tempValue = jsonObject.get("fp");
      if (tempValue != null && !tempValue.isJsonNull()) {
        numericFlex.isFloatPoint = tempValue.getAsBoolean();
        // The value was converted before the float flag was known, so convert it again.
        JsonElement value = jsonObject.get("v");
        if (value != null && !value.isJsonNull())
          numericFlex.setValue(getValueByType(value.getAsString(), numericFlex));
      }
      tempValue = jsonObject.get("min_value");
      // Minimum and maximum are stored as floats whatever "fp" says.
      if (tempValue != null && !tempValue.isJsonNull())
        numericFlex.minimum = tempValue.getAsFloat();
      tempValue = jsonObject.get("max_value");
      if (tempValue != null && !tempValue.isJsonNull())
        numericFlex.maximum = tempValue.getAsFloat();
      tempValue = jsonObject.get("atp_restriction");
      if( tempValue != null && !tempValue.isJsonNull())
        numericFlex.atpRestriction = parseATPRestriction(tempValue.getAsJsonObject());
    } catch (RuntimeException e) {
      // With restoreBrokenObjects, fields read before the failure keep their values and later ones
      // stay unset, e.g. a malformed "max_value" still leaves "min_value" applied.
      log.toError(e);
      if (!restoreBrokenObjects) {
        throw new FlexObjectWrongParseException("Numeric parse error, json: " + jsonObject.toString());
      }
    }
    return numericFlex;
  }

  /**
   * Every key is optional and a missing one leaves its setter uncalled; an empty "conditions"
   * array still sets an empty list. Nothing is caught here, so a malformed condition propagates to
   * the catch in parseNumeric.
   */
  ATPRestriction parseATPRestriction(JsonObject jsonObject) {
      ATPRestriction atpRestriction = new ATPRestriction();
      JsonElement tempValue = jsonObject.get("value");
      if ( tempValue != null  && !tempValue.isJsonNull())
          atpRestriction.setValue(tempValue.getAsFloat());

      tempValue = jsonObject.get("conditions");
      if ( tempValue != null && !tempValue.isJsonNull() ) {
        JsonArray jsonArray = tempValue.getAsJsonArray();
        ArrayList<ATPRestriction.Condition> conditions = new ArrayList<>(jsonArray.size());
        for (JsonElement element : jsonArray) {
            ATPRestriction.Condition condition = new ATPRestriction.Condition();
            // tempValue is reassigned before each check, so a key missing from one condition does
            // not pick up the previous condition's value.
            tempValue = element.getAsJsonObject().get("value");
            if (tempValue != null && !tempValue.isJsonNull())
                condition.setValue(tempValue.getAsFloat());
            tempValue = element.getAsJsonObject().get("sign");
            if (tempValue != null && !tempValue.isJsonNull())
                condition.setSign(tempValue.getAsString());
            conditions.add(condition);
        }
        atpRestriction.setConditions(conditions);
      }

      JsonElement typeValue = jsonObject.get("type");
      if (typeValue != null && !typeValue.isJsonNull())
          atpRestriction.setType(typeValue.getAsString());

      return atpRestriction;
  }

  /**
   * Reads the optional "pattern" and integer "maxLength"; a non-numeric "maxLength" throws and is
   * handled by restoreBrokenObjects, with any pattern already set kept.
   */
  FlexValue parseText(JsonObject jsonObject) {
    FlexText textFlex = new FlexText();
    setDefaultFlexBaseField(textFlex, jsonObject);
    try {
      JsonElement tempValue = jsonObject.get("pattern");
      if (tempValue != null && !tempValue.isJsonNull())
        textFlex.setPattern(tempValue.getAsString());
      tempValue = jsonObject.get("maxLength");
      if (tempValue != null && !tempValue.isJsonNull())
        textFlex.setMax(tempValue.getAsInt());
    } catch (RuntimeException e) {
      log.toError(e);
      if (!restoreBrokenObjects) {
        throw new FlexObjectWrongParseException("Text flex parse error, json: " + jsonObject.toString());
      }
    }
    return textFlex;
  }

  /**
   * Comments, check and date objects carry only the base fields.
   */
  protected FlexComments parseComments(JsonObject jsonObject) {
      FlexComments flexComments = new FlexComments();
      setDefaultFlexBaseField(flexComments, jsonObject);
      return flexComments;
  }

  /**
   * CHECK and ASSIGN both become FlexCheck; when its type is CHECK, "v" becomes a Boolean in
   * getValueByType.
   */
  FlexValue parseCheck(JsonObject jsonObject) {
    FlexValue checkFlex = new FlexCheck();
    setDefaultFlexBaseField(checkFlex, jsonObject);
    return checkFlex;
  }

  /**
   * Unlike the other parsers, the base fields are inside the try and the catch takes any
   * Exception, so with restoreBrokenObjects a FlexTime is returned even when its id or name failed
   * to parse.
   */
  FlexValue parseTime(JsonObject jsonObject) {
    FlexTime timeFlex = new FlexTime();
    try {
      setDefaultFlexBaseField(timeFlex, jsonObject);
      JsonElement tempValue = jsonObject.get("ts");
      if (tempValue != null && !tempValue.isJsonNull()) {
        timeFlex.setTimestamp(tempValue.getAsBoolean());
      }
    } catch ( Exception e ) {
      log.toError(e);
      if (!restoreBrokenObjects) {
        throw new FlexObjectWrongParseException("Time flex parse error, json: " + jsonObject.toString());
      }
    }
    return timeFlex;
  }

  FlexValue parseDate(JsonObject jsonObject) {
    FlexValue dateFlex = new FlexDate();
    setDefaultFlexBaseField(dateFlex, jsonObject);
    return dateFlex;
  }

  FlexValue parseMedia(JsonObject jsonObject) {
    FlexMedia flexMedia = new FlexMedia();
    setDefaultFlexBaseField(flexMedia, jsonObject);
    try {
      JsonElement tempValue = jsonObject.get("media_type");
      // PHOTO is the default when "media_type" is missing or null, so both MEDIA and PHOTO objects
      // get a media type without the key.
      FlexMediaType type = FlexMediaType.PHOTO;
      if (tempValue != null && !tempValue.isJsonNull()) {
        type = FlexMediaType.getTypeByString(tempValue.getAsString());
      }
      flexMedia.setMediaType(type);
      tempValue = jsonObject.get("signature");
      if (tempValue != null && !tempValue.isJsonNull()) {
        flexMedia.setSignature(tempValue.getAsBoolean());
      }
    } catch (RuntimeException e) {
      log.toError(e);
      if (!restoreBrokenObjects) {
        throw new FlexObjectWrongParseException("Media flex parse error, json: " + jsonObject.toString());
      }
    }

    return flexMedia;
  }

  /**
   * "inv_type" is required: when absent, tempValue is null and getAsString throws
   * NullPointerException, which is not converted here. The name is compared to the enum constant
   * names ignoring case, e.g. "slot" selects FlexInventorySlot.
   */
  FlexInventoryBase parseInventory(JsonObject jsonObject) {
    JsonElement tempValue = jsonObject.get("inv_type");
    FlexInventoryBase flexInventoryBase;
    String nameType = tempValue.getAsString();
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

  void setInventorySlotFields(FlexInventorySlot inventorySlot, JsonObject jsonObject) {
    setDefaultFlexBaseField(inventorySlot, jsonObject);
    JsonElement tempValue = jsonObject.get("unit");
    if (tempValue != null && !tempValue.isJsonNull()) {
        JsonObject unknownFlexObject = tempValue.getAsJsonObject();
        // The nested unit goes through the general dispatcher, so it needs its own "t"; anything
        // that does not parse to a FlexInventoryUnit throws ClassCastException here.
        FlexInventoryUnit inventoryUnit = (FlexInventoryUnit) parseFlexObject(unknownFlexObject);
        inventorySlot.setConnectedUnit(inventoryUnit);
    }
  }

  /**
   * Unit children are parsed without a per-child catch, so one bad child fails the whole unit,
   * unlike folder children.
   */
  void setInventoryUnitFields(FlexInventoryUnit inventoryUnit, JsonObject jsonObject) {
    setDefaultFlexBaseField(inventoryUnit, jsonObject);
    JsonElement tempValue = jsonObject.get("name_edit");
    if (tempValue != null && !tempValue.isJsonNull()) {
        inventoryUnit.setEditNameAvailable(tempValue.getAsBoolean());
    }
    List<FlexBase> contentUnit = Collections.EMPTY_LIST;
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
   * "id" and "n" are required: a missing one leaves tempValue null, and the resulting
   * NullPointerException becomes an IllegalStateException carrying the object's JSON. Every other
   * key is optional. Any failure here, including a value conversion in getValueByType, surfaces as
   * that same IllegalStateException.
   */
  void setDefaultFlexBaseField(FlexBase object, JsonObject jsonObject){

    try {
      JsonElement tempValue = jsonObject.get("id");
      object.setId(tempValue.getAsString());

      tempValue = jsonObject.get("n");
      object.setName(tempValue.getAsString());

      tempValue = jsonObject.get("m");
      if (tempValue != null && !tempValue.isJsonNull())
        object.setMandatory(tempValue.getAsBoolean());

      tempValue = jsonObject.get("l");
      if (tempValue != null && !tempValue.isJsonNull())
        object.setLock(tempValue.getAsBoolean());

      tempValue = jsonObject.get("state");
      if (tempValue != null && !tempValue.isJsonNull())
        object.setState(tempValue.getAsInt());

      tempValue = jsonObject.get("v");
      // A "v" given as JSON null is still applied and sets the value to null, while an absent "v"
      // leaves the value untouched; objects of type SET are excluded from the cast to FlexValue.
      if (tempValue != null && object.getType() != FlexType.SET)
        ((FlexValue)object).setValue(getValueByType(tempValue.isJsonNull() ? null : tempValue.getAsString(), object));

      tempValue = jsonObject.get("dlv");
      if (tempValue != null && !tempValue.isJsonNull()) {
        object.setDlv(tempValue.getAsBoolean());
      }

    } catch (Exception exc) {
      log.toError(exc);
      throw new IllegalStateException("Try parse base fields for flex object: " + jsonObject.toString());
    }
  }

  /**
   * Converts the raw "v" text into a Java value chosen by the object's type. Null or empty text,
   * unparsable dates and numbers, and types not listed give null. The result can depend on the
   * object's current fields: NUMERIC reads isFloatPoint.
   */
  private Object getValueByType(String strValue, FlexBase flexBase) {
      Object value = null;
      if (!TextUtils.isEmpty(strValue)) {
          switch (flexBase.getType()) {
              case CHECK:
                  // Boolean.valueOf yields true only for "true" in any case; "1" or "yes" give
                  // false.
                  value = Boolean.valueOf(strValue);
                  break;

              case TIME:
                  try {
                      // Tried first as hours and minutes, e.g. "14:30", then as a year-month-day
                      // date; if both fail, both errors are logged and the value stays null.
                      value = new SimpleDateFormat("HH:mm", Locale.UK).parse(strValue);
                  } catch (ParseException e1) {
                      log.toError(e1);
                      try {
                          value = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(strValue);
                      }  catch (ParseException e) {
                          log.toError(e);
                      }
                  }
                  break;

              case DATE:
                  try {
                      // Formats are tried in turn and null is kept if none fits; the last accepts
                      // text in the layout of Date.toString, with English day and month names from
                      // Locale.UK.
                      value = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(strValue);
                  } catch (ParseException e) {
                      log.toError(e);
                      try {
                          value = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(strValue);
                      }  catch (ParseException e1) {
                          log.toError(e1);
                          try {
                              value = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.UK).parse(strValue);
                          }  catch (ParseException e2) {
                              log.toError(e2);
                          }
                      }
                  }
                  break;

              case TEXT:
              case PRIORITY:
              case ENUM:
              case MEDIA:
              case SUBSYSTEM:
                  // These types keep the text unchanged.
                  value = strValue;
                  break;

              case NUMERIC:
                  // Integer or decimal depending on isFloatPoint; text that does not fit the
                  // chosen form, such as "2.5" for an integer, gives null instead of an exception.
                  try {
                      FlexNumeric flexNumeric = (FlexNumeric) flexBase;
                      if (flexNumeric.isFloatPoint) {
                          value = new BigDecimal(strValue);
                      } else {
                          value = new BigInteger(strValue);
                      }
                  } catch (NumberFormatException ignored) { }
                  break;

              case INVENTORY_ENUM:
                  // Unlike NUMERIC, a non-integer string is not caught here: NumberFormatException
                  // escapes to setDefaultFlexBaseField and becomes its IllegalStateException.
                  value = Integer.valueOf(strValue);
                  break;

              default: break;
          }
      }
      return value;
  }

  @Override
  public JsonElement serialize(Template template, Type type, JsonSerializationContext jsonSerializationContext) {
    JsonObject element = new JsonObject();
    // Writes only hash, id, type and the object tree; template rules are not written, and
    // getContent must not be null because serializeFlexList iterates it directly.
    element.addProperty("hash", template.getHash());
    element.addProperty("id", template.getTemplateId());
    element.addProperty("type", template.getType());
    element.add("objects", serializeFlexList(template.getContent(), jsonSerializationContext));
    return element;
  }

  protected JsonArray serializeFlexList (List<FlexBase> content, JsonSerializationContext jsonSerializationContext) {
    JsonArray array = new JsonArray();
    // Output keeps the content order, so a parse of the result sees the objects in the same
    // sequence.
    for (FlexBase flexBase : content) {
      array.add(serializeFlexObject(flexBase, jsonSerializationContext));
    }
    return array;
  }

  /**
   * Builds one object in a fixed order: inventory fields, children for any FlexContainer, base and
   * type-specific fields, and the "t" tag last. "t" is the enum's toString, which parseFlexObject
   * uppercases again, so the type survives a round trip when toString returns the constant name.
   */
  protected JsonElement serializeFlexObject(FlexBase flexBase, JsonSerializationContext jsonSerializationContext) {
    JsonElement serialize = new JsonObject();
    if (flexBase.getType() == FlexType.INVENTORY) {
      FlexInventoryType inventoryType = ((FlexInventoryBase)flexBase).getInventoryType();
      serialize.getAsJsonObject().addProperty("inv_type", inventoryType.toString());
      // A slot writes its unit under "unit" through this same method and omits the key when no
      // unit is connected; any inventory object that is not a slot is cast to FlexInventoryUnit.
      if (inventoryType == FlexInventoryType.SLOT) {
        FlexInventoryUnit inventoryUnit = ((FlexInventorySlot)flexBase).getInventoryUnit();
        if (inventoryUnit != null) {
          serialize.getAsJsonObject().add("unit", serializeFlexObject(inventoryUnit, jsonSerializationContext));
        }
      } else {
        serialize.getAsJsonObject().addProperty("name_edit", ((FlexInventoryUnit)flexBase).isEditNameAvailable());
      }
    }
    if (flexBase instanceof FlexContainer) {
      serialize.getAsJsonObject().add("objects", serializeFlexList(((FlexContainer)flexBase).getContent(), jsonSerializationContext));
    }
    // Gson keeps insertion order, so each object's own keys follow its "objects" array in the
    // output.
    fillBaseFields(serialize.getAsJsonObject(), flexBase);
    serialize.getAsJsonObject().addProperty("t", flexBase.getType().toString());
    return serialize;
  }

  /**
   * Writes only id, lock, mandatory and name from the base; state, "dlv" and the value "v" that
   * setDefaultFlexBaseField reads are not written. Type-specific fields follow only for MEDIA,
   * NUMERIC, TEXT, TIME, ENUM, PRIORITY, INVENTORY_ENUM and SUBSYSTEM, so PHOTO, RANGE and STATUS
   * objects get none.
   */
  protected void fillBaseFields(JsonObject serializeObject, FlexBase flexBase) {
    serializeObject.addProperty("id", flexBase.getId());
    serializeObject.addProperty("l", flexBase.isLock());
    serializeObject.addProperty("m", flexBase.isMandatory());
    serializeObject.addProperty("n", flexBase.getName());
    
    if (flexBase.getType() == FlexType.MEDIA) {
      serializeFlexMedia(serializeObject, flexBase);
    } else if (flexBase.getType() == FlexType.NUMERIC) {
      serializeFlexNumeric(serializeObject, flexBase);
    } else if (flexBase.getType() == FlexType.TEXT) {
      parseFlexText(serializeObject, flexBase);
    } else if (flexBase.getType() == FlexType.TIME) {
      serializeObject.addProperty("ts", ((FlexTime) flexBase).isTimestamp());
    } else if (flexBase.getType() == FlexType.ENUM || flexBase.getType() == FlexType.PRIORITY) {
      parseFlexVariant(serializeObject, flexBase);
    } else if (flexBase.getType() == FlexType.INVENTORY_ENUM) {
      parseFlexInventoryVariant(serializeObject, flexBase);
    } else if (flexBase.getType() == FlexType.SUBSYSTEM) {
      parseFlexSubsystem(serializeObject, flexBase);
    }
  }


  /**
   * "media_type" is the constant name; "is_from_portal" is written but parseMedia does not read
   * it.
   */
  protected void serializeFlexMedia(JsonObject serializeObject, FlexBase flexBase) {
    FlexMedia flexMedia = (FlexMedia)flexBase;
    serializeObject.addProperty("media_type", flexMedia.getMediaType().name());
    serializeObject.addProperty("signature", flexMedia.isSignature());
    serializeObject.addProperty("is_from_portal", flexMedia.isFromPortal());
  }

  protected void serializeFlexNumeric(JsonObject serializeObject, FlexBase flexBase) {
    FlexNumeric flexNumeric = (FlexNumeric)flexBase;
    // "fp", "min_value" and "max_value" are always written, while the ATP block is written only
    // when a restriction is set.
    serializeObject.addProperty("fp", flexNumeric.isFloatPoint);
    serializeObject.addProperty("min_value", flexNumeric.minimum);
    serializeObject.addProperty("max_value", flexNumeric.maximum);
    if ( flexNumeric.atpRestriction != null ) {
        JsonObject jsonObject = makeATPRestrictionObject(flexNumeric.atpRestriction);
        serializeObject.add("atp_restriction", jsonObject);
    }
  }

  /**
   * "conditions" is left out when the list is null, which parseATPRestriction reads back as
   * conditions never set.
   */
  protected JsonObject makeATPRestrictionObject(ATPRestriction atpRestriction) {
      JsonObject jObject = new JsonObject();
      jObject.addProperty("value", atpRestriction.getValue());
      jObject.addProperty("type", atpRestriction.getType());
      ArrayList<ATPRestriction.Condition> conditions = atpRestriction.getConditions();
      if ( conditions != null ) {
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
   * Writes the two keys parseText reads, "maxLength" and "pattern".
   */
  protected void parseFlexText(JsonObject serializeObject, FlexBase flexBase) {
    FlexText flexText = (FlexText)flexBase;
    serializeObject.addProperty("maxLength", flexText.getMax());
    serializeObject.addProperty("pattern", flexText.getPattern());
  }

  /**
   * Each id comes from a cast to FlexVariant.VariantItemValue, so every item returned by
   * getVariants must be of that class.
   */
  protected void parseFlexVariant(JsonObject serializeObject, FlexBase flexBase) {
    FlexVariant flexVariant = (FlexVariant) flexBase;
    JsonArray jArray = new JsonArray();
    for (VariantDialogFragment.VariantGroup.VariantItem variantItem : flexVariant.getVariants()) {
        jArray.add(makeFlexVariantItemObject(variantItem));
    }
    serializeObject.add("options", jArray);
  }

  /**
   * "body" is written only for items with sub-variants, matching parseItemVariant, which leaves
   * the body unset when the key is absent; recursion follows the sub-variant tree to any depth.
   */
  protected JsonObject makeFlexVariantItemObject(VariantDialogFragment.VariantGroup.VariantItem variantItem) {
    JsonObject jObject = new JsonObject();
    jObject.addProperty("id", ((FlexVariant.VariantItemValue)variantItem).getId());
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
   * Writes flat items under "options" with ids from getVariantId, in the shape parseSubsystemItem
   * reads.
   */
  protected void parseFlexSubsystem(JsonObject serializeObject, FlexBase flexBase) {
    FlexSubSystem flexSubSystem = (FlexSubSystem) flexBase;
    JsonArray jArray = new JsonArray();
    for (VariantDialogFragment.VariantGroup.VariantItem variantItem : flexSubSystem.getVariants()) {
        jArray.add(makeSubsystemItemObject(variantItem));
    }
    serializeObject.add("options", jArray);
  }

  protected JsonObject makeSubsystemItemObject(VariantDialogFragment.VariantGroup.VariantItem variantItem) {
    JsonObject jObject = new JsonObject();
    jObject.addProperty("id", variantItem.getVariantId());
    jObject.addProperty("v", variantItem.getValueFromString());
    return jObject;
  }

  /**
   * Writes each option as an object holding "id" and "v" under "options".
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

  /**
   * A rule that fails is logged and skipped, and the survivors keep source order. A "rules" value
   * that is not an array throws here, uncaught, and fails the whole template.
   */
  protected ArrayList<TemplateRule> parseTemplateRules(JsonObject jsonObject) {
    JsonArray array = jsonObject.get("rules").getAsJsonArray();
    ArrayList<TemplateRule> rules = new ArrayList<>(array.size());

    for (JsonElement arrayElement : array) {
      try {
        rules.add(parseTemplateRule(arrayElement.getAsJsonObject()));
      } catch (RuntimeException e) {
        log.toError(e);
      }
    }
    return rules;
  }

  /**
   * Every key is optional: id defaults to -1, filter to an empty list and result to a
   * TemplateRuleResult built without arguments. A "then" that is not an object throws, and
   * parseTemplateRules skips the rule.
   */
  protected TemplateRule parseTemplateRule(JsonObject jsonObject) {
    int id;
    if ( jsonObject.has("id") ) {
      id = jsonObject.get("id").getAsInt();
    } else {
      id = -1;
    }

    ArrayList<TemplateRuleFilter> filter;
    if ( jsonObject.has("filter")) {
      filter = parseTemplateRuleFilterList(jsonObject.get("filter"));
    } else {
      filter = new ArrayList<>(0);
    }

    TemplateRuleResult result;
    if ( jsonObject.has("then")) {
      result = parseTemplateRuleResult(jsonObject.get("then").getAsJsonObject());
    } else {
      result = new TemplateRuleResult();
    }

    return new TemplateRule(id, filter, result);
  }

  /**
   * Filters that fail are logged and left out while the rest are kept, so a rule can end up with
   * fewer filters than its source listed.
   */
  protected ArrayList<TemplateRuleFilter> parseTemplateRuleFilterList(JsonElement jsonElement) {
    JsonArray array = jsonElement.getAsJsonArray();

    ArrayList<TemplateRuleFilter> filter = new ArrayList<>(array.size());

    for (JsonElement arrayElement : array) {
      try {
        filter.add(parseTemplateRuleFilter(arrayElement.getAsJsonObject()));
      } catch (RuntimeException e) {
        log.toError(e);
      }
    }
    return filter;
  }

  /**
   * Defaults: id and parent -1, item id and value an empty string, operator IGNORE. has is also
   * true for an explicit JSON null, and getAsString or getAsInt then throws, so a null key drops
   * the whole filter instead of taking the default.
   */
  protected TemplateRuleFilter parseTemplateRuleFilter(JsonObject jsonObject) {
    int id;
    if ( jsonObject.has("id") ) {
      id = jsonObject.get("id").getAsInt();
    } else {
      id = -1;
    }

    String itemId;
    if ( jsonObject.has("item_id") ) {
      itemId = jsonObject.get("item_id").getAsString();
    } else {
      itemId = "";
    }

    TemplateRuleOperator operator;
    if ( jsonObject.has("operator") ) {
      operator = parseTemplateRuleOperator(jsonObject.get("operator"));
    } else {
      operator = TemplateRuleOperator.IGNORE;
    }

    String value;
    if ( jsonObject.has("value") ) {
      value = jsonObject.get("value").getAsString();
    } else {
      value = "";
    }

    int parent;
    if ( jsonObject.has("parent") ) {
      parent = jsonObject.get("parent").getAsInt();
    } else {
      parent = -1;
    }

    return new TemplateRuleFilter(id, itemId, operator, value, parent);
  }

  /**
   * Case-insensitive, e.g. "GREATER" and "greater" both give GREATER; any other text, including an
   * unknown operator, gives IGNORE rather than an error.
   */
  protected TemplateRuleOperator parseTemplateRuleOperator(JsonElement element) {
    String operator = element.getAsString();
    if ( operator.equalsIgnoreCase("is")) {
      return TemplateRuleOperator.IS;
    } else if ( operator.equalsIgnoreCase("is_not")) {
      return TemplateRuleOperator.IS_NOT;
    } else if ( operator.equalsIgnoreCase("is_empty")) {
      return TemplateRuleOperator.IS_EMPTY;
    } else if ( operator.equalsIgnoreCase("is_not_empty")) {
      return TemplateRuleOperator.IS_NOT_EMPTY;
    } else if ( operator.equalsIgnoreCase("contains")) {
      return TemplateRuleOperator.CONTAINS;
    } else if ( operator.equalsIgnoreCase("does_not_contain")) {
      return TemplateRuleOperator.DOES_NOT_CONTAIN;
    } else if ( operator.equalsIgnoreCase("greater")) {
      return TemplateRuleOperator.GREATER;
    } else if ( operator.equalsIgnoreCase("less")) {
      return TemplateRuleOperator.LESS;
    } else if ( operator.equalsIgnoreCase("before")) {
      return TemplateRuleOperator.BEFORE;
    } else if ( operator.equalsIgnoreCase("after")) {
      return TemplateRuleOperator.AFTER;
    }
    return TemplateRuleOperator.IGNORE;
  }

  /**
   * Missing keys give IGNORE and an empty target list rather than failing the rule.
   */
  protected TemplateRuleResult parseTemplateRuleResult(JsonObject jsonObject) {
    TemplateRuleAction action;
    if (jsonObject.has("action")) {
      action = parseTemplateRuleAction(jsonObject.get("action"));
    } else {
      action = TemplateRuleAction.IGNORE;
    }

    ArrayList<String> targetItems;
    if (jsonObject.has("target_items")) {
      targetItems = parseTargetItems(jsonObject.get("target_items"));
    } else {
      targetItems = new ArrayList<>(0);
    }
    return new TemplateRuleResult(action, targetItems);
  }

  /**
   * Only "hide" and "make_mandatory", in any case, map to an action; anything else is IGNORE.
   */
  protected TemplateRuleAction parseTemplateRuleAction(JsonElement element) {
    String action = element.getAsString();
    if (action.equalsIgnoreCase("hide")) {
      return TemplateRuleAction.HIDE;
    } else if (action.equalsIgnoreCase("make_mandatory")) {
      return TemplateRuleAction.MAKE_MANDATORY;
    }
    return TemplateRuleAction.IGNORE;
  }

  /**
   * Elements that cannot be read as a string are skipped one by one. Example: ["a", 5, {}] gives
   * ["a", "5"], since a number converts to its text while an object throws.
   */
  protected ArrayList<String> parseTargetItems(JsonElement element) {
    JsonArray array = element.getAsJsonArray();
    ArrayList<String> targetItems = new ArrayList<>(array.size());

    for (JsonElement arrayElement : array) {
      try {
        targetItems.add(arrayElement.getAsString());
      } catch (RuntimeException e) {
        log.toError(e);
      }
    }
    return targetItems;
  }
}
