/*
 * Wraps one custom field so script code run under Rhino can read and change it. Values coming from
 * scripts go through prepareValue, which turns them into the string form the field stores for its
 * type. For reference, reference-to-list and global reference fields it also writes a JSON default
 * value, using the JsonSerializer and ReferenceFieldsProvider passed in through setters. The
 * private setValue validates the prepared string, lets the JSActionListener veto the change
 * through a clone, stores the value, unhides a mandatory field left empty, and then reports the
 * field id to the ChangedFieldProxy. The option methods work only on ENUM fields and use the array
 * field's backup of its full option list.
 */
package com.lanberix.streamline.co_js;

import android.content.Context;
import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.ext.GlobalReferenceValue;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFArray;
import com.lanberix.streamline.co_core.field.CFArrayItem;
import com.lanberix.streamline.co_core.field.CFArrayType;
import com.lanberix.streamline.co_core.field.CFDateTime;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFSignature;
import com.lanberix.streamline.co_core.field.CFSubject;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;
import com.lanberix.streamline.utils.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class JSCustomFieldWrapper {

    /**
     * Supplies the value of another field for getRefValue; this field's alias is passed as the
     * first argument and the requested field name as the second.
     */
    public interface RefValueDelegate {
        Object getRefValue(String alias, String masterField);
    }

    private static final Logger log = LoggerFactory.getLogger(JSCustomFieldWrapper.class);

    private CField customField;
    private JsonSerializer jsonSerializer;
    private ReferenceFieldsProvider referenceFieldsProvider;
    private JSActionListener jsActionListener;
    private String server;
    private ChangedFieldProxy changedFieldProxy;
    private RefValueDelegate refValueDelegate;
    /**
     * Only setAttachmentChanged writes this flag and only isAttachmentChanged reads it; nothing
     * else in the wrapper sets it.
     */
    private boolean isAttachmentChanged;

    public JSCustomFieldWrapper(String server, CField field) {
        // The server is used only by prepareDateValue, to convert native script dates.
        this.server = server;
        customField = Objects.requireNonNull(field, "Field can not be null");
    }

    /**
     * Builds one string per script array element so that Arrays.toString yields JSON-like text:
     * whole-number doubles lose their ".0" and strings are wrapped in double quotes without
     * escaping. For example, [1, "a"] with 1 held as Double 1.0 becomes {"1", "\"a\""}, which
     * prints as [1, "a"].
     */
    private String[] fromJsToJavaArray(NativeArray arrayJS) {
        // The array is sized by the script length, and each element is written at its own index; a
        // hole that getIds does not list stays null and prints as "null".
        String[] array = new String[(int) arrayJS.getLength()];
        for (Object index : arrayJS.getIds()) {
            int intIndex = (int) index;
            Object nextValue = arrayJS.get(intIndex, null);
            if (nextValue instanceof Double && nextValue.toString().endsWith(".0")) {
                nextValue = truncate(nextValue.toString());
            } else if (nextValue instanceof String) {
                nextValue = String.format("\"%s\"", nextValue);
            }
            array[intIndex] = String.valueOf(nextValue);
        }
        return array;
    }

    /**
     * Brackets are dropped and the rest is split on commas. "[3,4]" gives {3, 4}. Entries must be
     * plain integers, spaces around them are ignored, and "" or "[]" gives no entries.
     */
    private Integer[] fromStringToIntArray(String json) {
        json = json.replace("[", "");
        json = json.replace("]", "");
        String[] splitArray = json.trim().isEmpty() ? new String[0] : json.split(",");
        Integer[] result = new Integer[splitArray.length];
        for (int i = 0; i < splitArray.length; i++) {
            // An entry that is not an integer throws NumberFormatException, and that exception
            // reaches whoever called setValue.
            result[i] = Integer.parseInt(splitArray[i].trim());
        }
        return result;
    }

    @NotNull
    private String getFormatDate(Date date) {
        // Locale.UK keeps digits and separators fixed whatever the device locale is, and because
        // the zone is UTC the Z part always prints as "+0000".
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    /**
     * Text conversion for TEXT fields and non-integer ENUM fields: script arrays become bracketed
     * lists, script objects become JSON after their numbers and dates are normalized, whole
     * doubles lose ".0", and anything else uses toString. Callers never pass null here.
     */
    private String parseTextValue(Object value) {
        String result;
        if (value instanceof NativeArray) {
            result = Arrays.toString(fromJsToJavaArray((NativeArray) value));
        } else if (value instanceof NativeObject){
            NativeObject objectJS = (NativeObject) value;
            // objectCopy is the same object as objectJS, so the puts below rewrite the script's
            // own object before it is serialized.
            NativeObject objectCopy = objectJS;
            for (Object index : objectJS.getAllIds()) {
                Object nextValue3 = objectJS.get(index);
                if (nextValue3 instanceof Double && nextValue3.toString().endsWith(".0")) {
                    // Whole-number doubles are stored back as ints so that the JSON shows 5 rather
                    // than 5.0.
                    objectCopy.put(index.toString(), objectCopy, ((Double) nextValue3).intValue());
                } else if (nextValue3 != null && JSEnvironmentUtils.isNativeDate(nextValue3)) {
                    Date date = JSEnvironmentUtils.jsToJava(nextValue3, Date.class);
                    // Script Date members are replaced by UTC text with milliseconds and a literal
                    // Z, because a date object would not serialize as readable text.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    objectCopy.put(index.toString(), objectCopy, dateFormat.format(date));
                }
            }
            // The original reference is serialized, and it now holds the rewritten members.
            result = Converter.toJSON(value, true, true);
        } else if (value instanceof Double && value.toString().endsWith(".0")) {
            // For example, 42.0 becomes "42".
            result = truncate(value.toString());
        } else {
            result = value.toString();
        }
        return result;
    }

    /**
     * Normalizes a date to the getFormatDate form. A string whose pattern DateUtils recognizes is
     * parsed in UTC; a string it does not recognize is returned unchanged and left for validation
     * to judge. Any non-string is treated as a native script date. A parse failure propagates as
     * an exception.
     */
    private String prepareDateValue(Object value) throws Exception {
        final String result;
        if (value instanceof String) {
            final String pattern = DateUtils.determineDateFormat(value.toString());
            if (pattern != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.UK);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A trailing Z designator is rewritten as the numeric offset +0000 before parsing.
                Date date = sdf.parse(value.toString().replaceAll("Z$", "+0000"));
                if (date != null) {
                    result = getFormatDate(date);
                } else {
                    result = value.toString();
                }
            } else {
                result = value.toString();
            }
        } else {
            result = getFormatDate(JSEnvironmentUtils.getDateFromNativeDate(server, value));
        }
        return result;
    }

    /**
     * Used after the option list changes: a non-empty value is cleared when no remaining option
     * has its id.
     */
    private void resetValueIfSelectedOptionRemove(final CFArray subject) {
        if (subject.getValue() != null && subject.getValue().toString().length() > 0) {
            if (CollectionUtils.find(subject.getOptions(), COPredicates.arrayItemsById(subject.getValue())) == null) {
                subject.setValue("");
            }
        }
    }

    /**
     * isNeedPrepareValue is false only when the caller has already put the value into stored form,
     * as useDefaultAsValue does for dates. The old value is read before prepareValue runs, because
     * prepareValue may already change the field's default value, and it does so even if validation
     * then rejects the value.
     */
    private void setValue(Object value, boolean isNeedPrepareValue) throws Exception {
        Object oldValue = JSFieldHelper.getValue(customField);
        String parseValue = isNeedPrepareValue ? prepareValue(value) : value.toString();

        // A validation error throws before the listener is asked or the field is touched, so a
        // rejected value leaves the stored value as it was.
        final String error = FieldsValidator.validateFieldValue(customField, parseValue);
        if (!TextUtils.isEmpty(error)) {
            throw new IllegalArgumentException(error);
        }

        if (jsActionListener != null) {
            // The listener gets a clone that carries the new value, so it can inspect the change
            // while the real field is untouched; if it returns false the method returns here, and
            // the field and proxy see nothing.
            CFSubject cloneField = customField.clone();
            cloneField.setValue(parseValue);
            boolean isNeedToContinueSet = jsActionListener.onFunctionCall("on_field_value_changed", cloneField, oldValue);
            if (!isNeedToContinueSet) {
                log.toTrace(String.format("Skip set value for %s from %s to %s", customField.getAlias(), oldValue, parseValue));
                return;
            }
        }

        customField.setValue(parseValue);

        // This applies the same rule as setHidden: a mandatory field that is empty must not stay
        // hidden. The call always succeeds because unhiding is never refused.
        if (customField.isMandatory() && customField.isEmpty() && customField.isHide()) {
            log.toError(String.format("Make mandatory empty field visible %s", customField.getAlias()));
            setHidden(false);
        }

        // The proxy is told only after a value has actually been stored.
        if (changedFieldProxy != null) {
            changedFieldProxy.onIdChanged(customField.getId());
        }
    }

    /**
     * Removes every ".0" in the text; callers pass only doubles that end in ".0", for example
     * "10.0" becomes "10".
     */
    private String truncate(String text) {
        return text.replace(".0", "");
    }

    /**
     * Computes the typed value the field had at its start on a clone, so the live field keeps its
     * current value and default; if cloning fails it falls back to the current typed value.
     */
    protected Object calculateInitialValue() {
        try {
            final CField initialField = customField.clone();
            initialField.setValue(customField.getInitialValue());
            initialField.setDefaultValue(customField.getInitialDefaultValue());
            return initialField.getValueBySpecifyType();
        } catch (CloneNotSupportedException e) {
            return customField.getValueBySpecifyType();
        }
    }

    /** JSCustomFieldWrapper API for js **/

    public void changeValue(Object value) throws Exception {
        // The part string is captured before the public setValue runs the full prepare, validate
        // and store path. field_change_value fires afterwards even when on_field_value_changed
        // vetoed the set, in which case the old and new strings are equal.
        String oldValuePart = customField.getValueAsPartOfString();
        setValue(value);
        if (jsActionListener != null) {
            jsActionListener.onFunctionCall("field_change_value",
                customField, oldValuePart, customField.getValueAsPartOfString());
        }
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public String getAlias() {
        return customField.getAlias();
    }


    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    int getID() {
        return customField.getId();
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public Object getInitialValue() {
        return calculateInitialValue();
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public Object getOptions() {
        // Returns the constant string "{}" for every field type.
        return "{}";
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public Object getRefValue(String refField) {
        // Throwing JavaScriptException lets the error surface in the calling script rather than as
        // a plain Java error.
        if (refValueDelegate == null) throw new JavaScriptException("Method not implemented");
        return refValueDelegate.getRefValue(customField.getAlias(), refField);
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public String getType() {
        // Lower-cases the type's toString, so a DATETIME type reads as "datetime" when toString is
        // the enum name.
        return customField.getType().toString().toLowerCase();
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public Object getValue() {
        return customField.getValueBySpecifyType();
    }

    /**
     * Numeric fields give their raw value, date fields a date in local format,
     * other fields their visual value; empty values become "".
     */
    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    Object getVisualValue() {
        Object value;
        if (customField.getType() == CFType.INTEGER || customField.getType() == CFType.FLOAT || customField.getType() == CFType.PRIMARY_KEY) {
            final Object cfValue = customField.getValueBySpecifyType();
            value = cfValue != null ? cfValue : "";
        } else if (customField.getType() == CFType.DATETIME) {
            // The cast relies on DATETIME fields being CFDateTime instances.
            final CFDateTime fieldDAteTime = (CFDateTime) customField;
            if (fieldDAteTime.isEmpty()) value = "";
            else {
                // The date text needs an Android Context to apply the device's local date format,
                // and the Context is taken from the DependencyInjector.
                final Context appContext = DependencyInjector.getInstance(Context.class);
                final Object cfValue = fieldDAteTime.getValueBySpecifyType();
                value = cfValue != null
                    ? DateUtils.getDateInLocalFormat(appContext, cfValue, fieldDAteTime.isOnlyDate())
                    : "";
            }
        } else {
            value = customField.getVisualValue();
        }

        return value;
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public boolean is(String alias) {
        return customField.getAlias().equals(alias);
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public boolean isAttachmentChanged() {
        return isAttachmentChanged;
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public boolean isAttachmentEnabled() {
        return customField.isAttachmentEnabled();
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public boolean isCommentEnabled() {
        return customField.isCommentEnabled();
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public boolean isEnabled() {
        // Enabled is read as the inverse of read-only, while setEnabled and setLocked both write
        // the lock flag.
        return !customField.isReadOnly();
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public boolean isRequired() {
        return customField.isMandatory();
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public boolean isVisible() {
        return !customField.isHide();
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void onChange(Function function) {
        // The script function is registered under this field's alias; when no listener is set the
        // call does nothing.
        if (jsActionListener != null) {
            jsActionListener.addOnChangeNativeCallback(getAlias(), function);
        }
    }

    /*
     * Convert JS values to native-java values and format date fields to UTC format
     */
    public String prepareValue(Object value) throws Exception {
        String result = "";
        // null, the empty string and the string "null" all give "" and also clear the default
        // value in the else branch, so no stale reference JSON is left.
        if (value != null && !value.equals("") && !value.equals("null")) {
            if (customField.getType() == CFType.REFERENCE) {
                // Each branch below either assigns result or returns early; the early returns used
                // for arrays, int enums and integers skip the rest of the method.
                Integer resourceId = JSEnvironmentUtils.jsToJava(value, Integer.class);
                // Without a provider and a serializer the result stays "", even for a valid id.
                if (referenceFieldsProvider != null && jsonSerializer != null) {
                    final CFReference reference = (CFReference) customField;
                    ReferenceValue referenceValue = referenceFieldsProvider.getReferenceValueByResource(resourceId, reference);
                    // When the provider finds nothing, a minimal value holding the id and the
                    // reference's CO id is built, so the default value JSON is still written.
                    if (referenceValue == null) {
                        referenceValue = new ReferenceValue();
                        referenceValue.id = resourceId;
                        referenceValue.coId = reference.getCoID();
                    }
                    result = String.valueOf(referenceValue.id);
                    customField.setDefaultValue(jsonSerializer.toJson(referenceValue));
                }
            } else if (customField.getType() == CFType.DATETIME) {
                result = prepareDateValue(value);
            } else if (customField.getType() == CFType.ENUM) {

                // A Java array is joined with commas, for example {1, 2} gives "1,2"; a script
                // NativeArray is not an Object[] and goes on to parseTextValue instead.
                if (value instanceof Object[]) {
                    return StringUtils.join((Object[])value, ",");
                }

                // An enum with integer ids takes a single value converted through Integer, so a
                // script 3.0 gives "3".
                if (((CFArray) customField).getSubType() == CFArrayType.INT_VALUE) {
                    return JSEnvironmentUtils.jsToJava(value, Integer.class).toString();
                }
                result = parseTextValue(value);
            } else if(customField.getType() == CFType.INTEGER || customField.getType() == CFType.PRIMARY_KEY){
                // Integer and primary key fields convert through Long, so a script 12.0 gives
                // "12".
                return JSEnvironmentUtils.jsToJava(value, Long.class).toString();
            } else if (customField.getType() == CFType.REFERENCE_TO_LIST) {
                Integer[] ids;
                // A string value is parsed as a comma-separated list of ids
                if (value instanceof String) {
                    ids = fromStringToIntArray(value.toString());
                } else if (value instanceof int[]) {
                    // A primitive int array is boxed so that all three input forms end as
                    // Integer[].
                    ids = ArrayUtils.toObject((int[]) value);
                } else {
                    ids = JSEnvironmentUtils.jsToJava(value, Integer[].class);
                }

                // An empty id list, or a missing serializer, leaves the result at "". Otherwise
                // ids {4, 7} give "[4, 7]", with the space that Arrays.toString adds.
                if (ids.length > 0 && jsonSerializer != null) {
                    result = Arrays.toString(ids);
                    // With no provider, or no locally known values, the default value is left as
                    // it was.
                    List<ReferenceToListValue> valueSync = referenceFieldsProvider == null ? null : referenceFieldsProvider.getRTLLocally(((CFReferenceToList) customField), ids);
                    if (valueSync != null) {
                        customField.setDefaultValue(jsonSerializer.toJson(valueSync));
                    }
                }
            } else if (customField.getType() == CFType.TEXT) {
                result = parseTextValue(value);

                // Geo values: strings are kept as they are, anything else is serialized to JSON
            } else if (customField.getType() == CFType.GEO_POINT || customField.getType() == CFType.GEO_LINE_STRING || customField.getType() == CFType.GEO_POLYGON || customField.getType() == CFType.GEO_GEOMETRY) {
                if (value instanceof String) {
                    result = value.toString();
                } else {
                    result = jsonSerializer.toJson(value);
                }
            } else if (customField.getType() == CFType.GLOBAL_REFERENCE) {
                Integer gbrId = null;
                Integer modelId = null;
                // Three input forms are accepted: a script object or a HashMap with "id" and
                // "model" keys, or a string read by GlobalReferenceValue.parse. Any other type
                // leaves both ids null.
                if (value instanceof NativeObject) {
                    final NativeObject valuesObjects = (NativeObject) value;
                    gbrId = JSEnvironmentUtils.jsToJava(valuesObjects.get("id"), Integer.class);
                    modelId = JSEnvironmentUtils.jsToJava(valuesObjects.get("model"), Integer.class);
                } else if (value instanceof HashMap) {
                    final HashMap<String,Object> valuesObjects = (HashMap<String, Object>) value;
                    gbrId = (Integer) valuesObjects.get("id");
                    modelId = (Integer) valuesObjects.get("model");
                } else if (value instanceof String) {
                    final GlobalReferenceValue gb = GlobalReferenceValue.parse(value.toString());
                    if (gb != null) {
                        gbrId = gb.getId();
                        modelId = gb.getModel();
                    }
                }
                result = new GlobalReferenceValue(modelId, gbrId).toString();

                // The default value JSON is written only when both the id and the model are known;
                // the fallback uses the model as the CO id.
                if (gbrId != null && modelId != null && referenceFieldsProvider != null && jsonSerializer != null) {
                    final CFGlobalReference gb = (CFGlobalReference) customField;
                    ReferenceValue referenceValue = referenceFieldsProvider.getGlobalReferenceValueByResource(gbrId, modelId, gb);
                    if (referenceValue == null) {
                        referenceValue = new ReferenceValue();
                        referenceValue.id = gbrId;
                        referenceValue.coId = modelId;
                    }
                    customField.setDefaultValue(jsonSerializer.toJson(referenceValue));
                }
            } else if (customField.getType() == CFType.CONNECTOR_GRAPH) {
                result = jsonSerializer.toJson(value);
            } else if (customField.getType() == CFType.SIGNATURE) {
                // A non-string value, or one CFSignature rejects, leaves the result at "".
                if (value instanceof String && CFSignature.isValid(value.toString())) {
                    result = value.toString();
                }
            } else {
                // Other field types.
                result = value.toString();
            }
        } else {
            customField.setDefaultValue("");
        }
        return result;
    }
    /**
     * Same as removeOptions
     */
    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void removeArrayValues(Object[] removeVariants) {
        removeOptions(removeVariants);
    }

    /**
     * Remove options from field
     * The field value is cleared if it matches a removed option
     * Currently succeed only for enum field (menu field)
     */
    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void removeOptions(Object[] removeVariants) {
        // restoreOptions runs first, so every call removes from the full list and earlier removals
        // are undone. For example, removing option 1 and then, in a second call, option 2 leaves
        // option 1 available again.
        if(customField.getType() != CFType.ENUM) {
            throw new IllegalStateException("Can not remove options from field which doesn`t support that, current field type: " + customField.getType());
        }
        restoreOptions();
        CFArray enumField = (CFArray) customField;
        for (Object removeVariant : removeVariants) {
            // The id is converted to Integer or String to match the enum's subtype, so that the
            // lookup by id can match.
            Object optionID = JSEnvironmentUtils.jsToJava(removeVariant, enumField.getSubType() == CFArrayType.INT_VALUE ? Integer.class : String.class);
            enumField.removeVariantById(optionID);
            // The stored value is a string, so it is compared with the option id's text.
            if (Objects.equals(enumField.getValue(), optionID.toString())) {
                enumField.setValue("");
            }
        }
    }
    /**
     * Same as restoreOptions
     */
    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void restoreArrayValues() {
        restoreOptions();
    }

    /**
     * Restore all options to field
     * Currently succeed only for array fields (menu field)
     */
    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void restoreOptions() {
        if(customField.getType() != CFType.ENUM) {
            throw new IllegalStateException("Restore options is available only for array types, current type: " + customField.getType());
        }
        ((CFArray) customField).restoreOptions();
    }
    /**
     * Same as setOptions
     */
    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setArrayValues(Object[] keepVariants) {
           setOptions(keepVariants);
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setAttachmentChanged(boolean attachmentChanged) {
        isAttachmentChanged = attachmentChanged;
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setAttachmentEnabled(Boolean enabled) {
        customField.setAttachmentEnabled(enabled);
    }

    // Internal usage only!
    public void setChangedFieldProxy(ChangedFieldProxy fieldProxy) {
        changedFieldProxy = fieldProxy;
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setCommentEnabled(Boolean enabled) {
        customField.setCommentEnabled(enabled);
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setEnabled(Boolean isEnabled) {
        // A null argument counts as false, so the field gets locked.
        final boolean isEnabledValue = isEnabled != null ? isEnabled : false;
        customField.setLock(!isEnabledValue);
    }

    /**
     * Enables or disables both attachments and comments of the field.
     */
    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setFieldOptionsEnabled(Boolean isEnabled) {
        setAttachmentEnabled(isEnabled);
        setCommentEnabled(isEnabled);
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setHidden(Boolean isHide) {
        // A null argument counts as false, so the field is shown.
        final boolean hideSetValue = isHide != null ? isHide : false;
        // Hiding a mandatory field that is empty is refused and only logged; the private setValue
        // enforces the matching rule when a value leaves such a field hidden.
        if (hideSetValue && customField.isMandatory() && customField.isEmpty()) {
            // Skip hide field
            log.toError(String.format("Ignore attempt to hide mandatory empty field %s", customField.getAlias()));
            return;
        }
        customField.setHide(hideSetValue);
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setJsActionListener(JSActionListener jsActionListener) {
        this.jsActionListener = jsActionListener;
    }

    // Internal usage only!
    public void setJsonSerializer(JsonSerializer serializer) {
        jsonSerializer = serializer;
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setLabel(String value) {
        if (value != null) {
            // The label is cut to at most 254 characters, and null is passed through unchanged.
            value = value.substring(0, Math.min(value.length(), 254));
        }
        customField.setLabel(value);
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setLocked(Boolean isLocked) {
        // A null argument counts as false, so the field is unlocked.
        final boolean isLockedValue = isLocked != null ? isLocked : false;
        customField.setLock(isLockedValue);
    }

    /**
     * Set whatever list of new options to field (add and remove)
     * We expect that you add info about all options
     * The field value is cleared if its option is no longer available
     * Currently succeed only for enum field (menu field)
     */
    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setOptions(Object[] options) {
        if (customField.getType() != CFType.ENUM) {
            throw new IllegalStateException("Can not remove options from field which doesn't support that, current field type: " + customField.getType());
        }

        CFArray enumField = (CFArray) customField;
        List<CFArrayItem> requestedOptions = new ArrayList<>(options.length);
        for (final Object option : options) {
            Object optionID = JSEnvironmentUtils.jsToJava(option, enumField.getSubType() == CFArrayType.INT_VALUE ? Integer.class : String.class);
            // Options are looked up in the backup, so options removed before can come back. Ids
            // missing from the backup are skipped without an error, and the new list follows the
            // order of the arguments.
            CFArrayItem selectedOption = CollectionUtils.find(enumField.getOptionsBackup(), COPredicates.arrayItemsById(optionID));
            if (selectedOption != null) {
                requestedOptions.add(selectedOption);
            }
        }
        enumField.updateOptions(requestedOptions);
        // This must come after updateOptions, because it checks the value against the new option
        // list.
        resetValueIfSelectedOptionRemove(enumField);
    }

    // Internal usage only!
    public void setRefValueDelegate(RefValueDelegate refValueDelegate) {
        this.refValueDelegate = refValueDelegate;
    }

    // Internal usage only!
    public void setReferenceFieldsProvider(ReferenceFieldsProvider referenceFieldsProvider) {
        this.referenceFieldsProvider = referenceFieldsProvider;
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setRequired(Boolean isRequired) {
        final boolean isRequiredValue = isRequired != null ? isRequired : false;
        // A null argument counts as false, so the field is not required.
        customField.setMandatory(isRequiredValue);
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setValue(Object value) throws Exception {
        // The public form always runs prepareValue on the script value.
        setValue(value, true);
    }

    /// Internal usage only!
    public void setValueSilent(Object value) throws Exception {
        // Takes the same path as setValue, including validation and the listener's
        // on_field_value_changed call.
        setValue(value);
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void setVisible(Boolean isShow) {
        // A null argument counts as false, so the field is hidden. Unlike setHidden, this does not
        // check whether the field is mandatory and empty.
        final boolean isShowValue = isShow != null ? isShow : false;
        customField.setHide(!isShowValue);
    }

    @SuppressWarnings({"unused", "WeakerAccess"}) // Method used in js.
    public void useDefaultAsValue(Object defValue) throws Exception {
        // Dates are normalized here and passed with preparation turned off, so prepareValue, and
        // its clearing of the default value, does not run for them; every other type takes the
        // full setValue path.
        if (customField.getType() == CFType.DATETIME) {
            setValue(prepareDateValue(defValue), false);
        } else {
            setValue(defValue);
        }
    }
}
