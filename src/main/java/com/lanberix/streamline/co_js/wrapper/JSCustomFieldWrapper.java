/*
 * Wraps a single CField so that Rhino scripts can read and change its value, enum options,
 * visibility, lock and mandatory flags, label and attachment or comment switches. Every value
 * write goes through prepareValue, which turns a JS or Java value into the stored string for the
 * field's type and may also fill the default value with extra JSON for reference types. The value
 * is then validated, stored, offered to the action listener (which can veto it and trigger a
 * rollback) and reported to the changed-field proxy. The collaborators are injected through
 * setters after construction; when one is null, the steps that need it are skipped or give an
 * empty result.
 */
package com.lanberix.streamline.co_js.wrapper;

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
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.ChangedFieldProxy;
import com.lanberix.streamline.co_js.FieldsValidator;
import com.lanberix.streamline.co_js.JSActionListener;
import com.lanberix.streamline.co_js.JSEnvironmentUtils;
import com.lanberix.streamline.co_js.JSFieldHelper;
import com.lanberix.streamline.co_js.JsonSerializer;
import com.lanberix.streamline.co_js.ReferenceFieldsProvider;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;
import com.lanberix.streamline.utils.StringUtils;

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
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class JSCustomFieldWrapper {
    private final static Logger log = LoggerFactory.getLogger(JSCustomFieldWrapper.class);

    /**
     * The wrapped field; it is never null and every getter and setter reads or mutates it
     * directly.
     */
    private CField customField;
    private ChangedFieldProxy changedFieldProxy;
    private ReferenceFieldsProvider referenceFieldsProvider;
    private JsonSerializer jsonSerializer;
    /**
     * Optional; without it getRefValue throws instead of resolving.
     */
    private RefValueDelegate refValueDelegate;
    private JSActionListener jsActionListener;
    private String server;

    /**
     * Only stored and returned here; callers set and read it through the public accessors.
     */
    private boolean isAttachmentChanged;

    public JSCustomFieldWrapper(String server, CField customField) {
        if (customField == null) {
            throw new NullPointerException("Field can not be null");
        }
        this.server = server;
        this.customField = customField;
    }

    /**
     * Works on a clone so the live field's value and default stay untouched while its initial
     * value and initial default go through the same typed conversion as getValue. If cloning is
     * unsupported, it falls back to the current typed value.
     */
    protected Object calculateInitialValue() {
        try {
            CField clone = (CField) customField.clone();
            clone.setValue(customField.getInitialValue());
            clone.setDefaultValue(customField.getInitialDefaultValue());
            return clone.getValueBySpecifyType();
        } catch (CloneNotSupportedException e) {
            return customField.getValueBySpecifyType();
        }
    }

    public void setJsActionListener(JSActionListener jsActionListener) {
        this.jsActionListener = jsActionListener;
    }

    public void setChangedFieldProxy(ChangedFieldProxy changedFieldProxy) {
        this.changedFieldProxy = changedFieldProxy;
    }

    public void setJsonSerializer(JsonSerializer jsonSerializer) {
        this.jsonSerializer = jsonSerializer;
    }

    public void setReferenceFieldsProvider(ReferenceFieldsProvider referenceFieldsProvider) {
        this.referenceFieldsProvider = referenceFieldsProvider;
    }

    public JsonSerializer getJsonSerializer() {
        return jsonSerializer;
    }

    public ReferenceFieldsProvider getReferenceFieldsProvider() {
        return referenceFieldsProvider;
    }

    public void setAttachmentChanged(boolean attachmentChanged) {
        isAttachmentChanged = attachmentChanged;
    }

    public Object getInitialValue() {
        return calculateInitialValue();
    }

    /**
     * Computed the same way as getInitialValue, from the field's initial data rather than from the
     * value before the last write.
     */
    public Object getPrevValue() {
        return calculateInitialValue();
    }

    public Object getValue() {
        return customField.getValueBySpecifyType();
    }

    public void setRefValueDelegate(RefValueDelegate refValueDelegate) {
        this.refValueDelegate = refValueDelegate;
    }

    /**
     * The delegate receives this field's alias together with the requested alias; with no delegate
     * the call fails with a JavaScriptException that scripts can catch.
     */
    public Object getRefValue(final String byAlias) {
        if (refValueDelegate == null) {
            throw new JavaScriptException("Method not implemented");
        }
        return refValueDelegate.getRefValue(customField.getAlias(), byAlias);
    }

    /**
     * INTEGER, FLOAT and PRIMARY_KEY keep their typed value so scripts get numbers, with ""
     * standing in for null. DATETIME is formatted for the device locale, and every other type uses
     * the field's own visual string.
     */
    Object getVisualValue() {
        //for this types need to return not string value
        if (customField.getType() == CFType.INTEGER || customField.getType() == CFType.FLOAT
                || customField.getType() == CFType.PRIMARY_KEY) {
            final Object result = customField.getValueBySpecifyType();
            return result != null ? result : "";
        } else if (customField.getType() == CFType.DATETIME) {
            final CFDateTime dateTimeField = (CFDateTime)customField;
            if (dateTimeField.isEmpty()) {
                return "";
            } else {
                // The Android Context comes from the injector because the local date format
                // depends on the device settings.
                Context context = DependencyInjector.getInstance(Context.class);
                final Object result = dateTimeField.getValueBySpecifyType();
                return result != null ?
                    DateUtils.getDateInLocalFormat(context, result, dateTimeField.isOnlyDate()) :
                    "";
            }
        }

        return customField.getVisualValue();
    }

    int getID() {
        return customField.getId();
    }

    //method for work with options
    public void removeOptions(final Object[] values) {
        if (customField.getType() != CFType.ENUM) {
            throw new IllegalStateException("Can not remove options from field which doesn`t support that, " +
                    "current field type: " + customField.getType());
        }
        // Restoring first means each call removes from the full option set, so two calls do not
        // add up. Removing [2] and then [3] leaves only 3 missing.
        restoreOptions();
        CFArray customArrayField = (CFArray)this.customField;
        for (Object variantId : values) {
            // Ids are coerced to the subtype's key type before lookup, so a JS number 2.0 matches
            // the integer id 2 in INT_VALUE arrays.
            if (customArrayField.getSubType() == CFArrayType.INT_VALUE) {
                variantId = JSEnvironmentUtils.jsToJava(variantId, Integer.class);
            } else {
                variantId = JSEnvironmentUtils.jsToJava(variantId, String.class);
            }
            customArrayField.removeVariantById(variantId);
            // The current value is compared as a string, so a selected "2" is cleared when option
            // 2 is removed.
            if (Objects.equals(customArrayField.getValue(), variantId.toString())) {
                customArrayField.setValue("");
            }
        }
    }

    public void restoreOptions() {
        if (customField.getType() != CFType.ENUM) {
            throw new IllegalStateException("Restore options is available only for array types, " +
                    "current type: " + customField.getType());
        }

        CFArray customArrayField = (CFArray)customField;
        customArrayField.restoreOptions();
    }

    public void setOptions(final Object options) {
        // Unlike the array overload, this one applies to any field type and stores the options as
        // a JSON string.
        String jsonOptions = Converter.toJSON(options, true, true);
        customField.setFieldOptions(jsonOptions);
    }

    public NativeObject getOptions() {
        String options = customField.getFieldOptions();
        return (NativeObject) JSEnvironmentUtils.toJS(options);
    }

    public void setOptions(Object[] values) {
        if (customField.getType() != CFType.ENUM) {
            throw new IllegalStateException("Can not remove options from field which doesn't support that, " +
                    "current field type: " + customField.getType());
        }

        CFArray customArrayField = (CFArray)this.customField;
        // The new option list follows the order of the argument and is built from the backup copy,
        // so options removed earlier can be brought back. Ids missing from the backup are skipped
        // silently.
        List<CFArrayItem> result = new ArrayList<>(values.length);
        for (Object variantId : values) {
            if (customArrayField.getSubType() == CFArrayType.INT_VALUE) {
                variantId = JSEnvironmentUtils.jsToJava(variantId, Integer.class);
            } else {
                variantId = JSEnvironmentUtils.jsToJava(variantId, String.class);
            }

            CFArrayItem arrayItem = CollectionUtils.find(customArrayField.getOptionsBackup(),
                    COPredicates.arrayItemsById(variantId));
            if (arrayItem != null) {
                result.add(arrayItem);
            }
        }
        customArrayField.updateOptions(result);
        // Called after updateOptions, so the current value is checked against the narrowed list.
        resetValueIfSelectedOptionRemove(customArrayField);
    }

    public void setArrayValues(final Object[] values) {
        setOptions(values);
    }

    public void restoreArrayValues() {
        restoreOptions();
    }

    public void removeArrayValues(final Object[] values) {
        removeOptions(values);
    }

    private void resetValueIfSelectedOptionRemove(final CFArray arrayField) {
        // The check runs only when the value is non-empty; a value whose option is gone is reset
        // to "".
        if (arrayField.getValue() != null && arrayField.getValue().toString().length() > 0) {
            CFArrayItem selected = CollectionUtils.find(
                    arrayField.getOptions(),
                    COPredicates.arrayItemsById(arrayField.getValue()));
            if (selected == null) {
                arrayField.setValue("");
            }
        }
    }

    //methods for change field properties
    public void setRequired(Boolean val) {
        // For all of these flag setters, a null from the script counts as false.
        boolean required = val == null ? false : val;
        customField.setMandatory(required);
    }

    /**
     * The script's enabled flag is inverted into the field's lock flag.
     */
    public void setEnabled(Boolean val) {
        boolean mandatory = val == null ? false : val;
        customField.setLock(!mandatory);
    }

    public void setLocked(Boolean val) {
        boolean locked = val == null ? false : val;
        customField.setLock(locked);
    }

    public void setVisible(Boolean val) {
        boolean isVisible = val == null ? false : val;
        // Unlike setHidden, this path does not protect mandatory empty fields.
        customField.setHide(!isVisible);
    }

    public void setHidden(Boolean val) {
        boolean isHidden = val == null ? false : val;
        // A mandatory field that is still empty cannot be hidden, because the user would have no
        // way to fill it. The attempt is logged and ignored.
        if (isHidden && customField.isMandatory() && customField.isEmpty()) {
            log.toError(String.format("Ignore attempt to hide mandatory empty field %s", customField.getAlias()));
            return;
        }
        customField.setHide(isHidden);
    }

    public boolean is(final String type) {
        // True only when the field's alias equals the argument exactly, case-sensitive.
        return customField.getAlias().equals(type);
    }

    public boolean isAttachmentChanged() {
        return isAttachmentChanged;
    }

    public boolean isVisible() {
        return !customField.isHide();
    }

    public boolean isEnabled() {
        // Reads the read-only state, while setEnabled and setLocked write the lock flag.
        return !customField.isReadOnly();
    }

    public boolean isRequired() {
        return customField.isMandatory();
    }

    public void changeValue(final Object value) throws Exception {
        // The value is captured as a string before the write so the listener gets both sides of
        // the change. If validation throws, no "field_change_value" event is sent.
        String prevValue = customField.getValueAsPartOfString();
        setValue(value);
        if (jsActionListener != null) {
            jsActionListener.onFunctionCall("field_change_value", customField, prevValue, customField.getValueAsPartOfString());
        }
    }

    public void useDefaultAsValue(final Object value) throws Exception {
        // Date values are converted here and then stored without a second prepare pass; other
        // types use the normal prepared write.
        if (customField.getType() == CFType.DATETIME) {
            Object preparedDateValue = prepareDateValue(value);
            setValue(preparedDateValue, false);
        } else {
            setValue(value);
        }
    }

    public void setValue(Object value) throws Exception {
        setValue(value, true);
    }

    public void setValueSilent(Object value) throws Exception {
        setValue(value);
    }

    /**
     * Core write path. prevValue and prevDefaultValue are the raw stored strings used for rollback.
     * newValue is read before the write, so the listener receives the value the field held before
     * this call. prepareValue may already have changed the default value before validation runs.
     */
    private void setValue(Object value, boolean needPrepareBeforeSet) throws Exception {
        String prevValue = customField.getValue();
        String prevDefaultValue = customField.getDefaultValue();
        // The typed value is read through JSFieldHelper and the raw strings are read from the
        // field, because rollback restores the raw strings.
        Object newValue = JSFieldHelper.getValue(customField);

        String preparedValue;
        if (needPrepareBeforeSet) {
            // needPrepareBeforeSet is false only when the caller has already converted the value;
            // then the value's toString is stored unchanged.
            preparedValue = prepareValue(value);
        } else {
            preparedValue = value.toString();
        }

        // Validate
        String validationError = FieldsValidator.validateFieldValue(customField, preparedValue);
        if (!TextUtils.isEmpty(validationError)) {
            throw new IllegalArgumentException(validationError);
        }

        // For reference fields, cached reference data is dropped before the new id is stored so
        // stale details do not remain attached to it.
        clearRefData();
        customField.setValue(preparedValue);

        if (jsActionListener != null) {
            // A false result restores prevDefaultValue and prevValue and returns early, so the
            // change proxy is not notified and the unhide step is skipped. The cast unboxes, so the
            // listener must return a non-null Boolean.
            boolean result = jsActionListener.onFunctionCall("on_field_value_changed", customField, newValue);
            if (!result) {
                log.toTrace(String.format("Skip set value for %s from %s to %s",
                        customField.getAlias(), newValue, preparedValue));
                clearRefData();
                customField.setDefaultValue(prevDefaultValue);
                customField.setValue(prevValue);
                return;
            }
        }

        // Runs after the listener accepted the value. It mirrors the rule in setHidden by forcing
        // a mandatory field that became empty back into view.
        if (customField.isMandatory() && customField.isEmpty() && customField.isHide()) {
            log.toError(String.format("Make mandatory empty field visible %s", customField.getAlias()));
            setHidden(false);
        }

        // The proxy gets only the field id, and only for writes that were not vetoed.
        if (changedFieldProxy != null) {
            changedFieldProxy.onIdChanged(customField.getId());
        }
    }

    /**
     * Only CFReference and CFReferenceToList carry cached data; other types pass through
     * unchanged.
     */
    private void clearRefData() {
        if (customField instanceof CFReference) {
            ((CFReference)customField).clearData();
        } else if (customField instanceof CFReferenceToList) {
            ((CFReferenceToList)customField).clearData();
        }
    }

    /**
     * Returns the string to store and, as a side effect, may overwrite the default value. Null, ""
     * and the literal "null" all clear both the value and the default.
     */
    public String prepareValue(Object value) throws Exception {
        String result;
        if (value == null || value.equals("") || value.equals("null")) {
            result = "";
            customField.setDefaultValue("");
        } else if (customField.getType() == CFType.REFERENCE) {
            // The reference id is resolved locally, and its JSON goes into the default value while
            // the stored value keeps only the id. For example, 42 is stored as "42" with a
            // ReferenceValue carrying id 42. Without a provider or serializer, the result is "".
            Integer id = JSEnvironmentUtils.jsToJava(value, Integer.class);
            if (referenceFieldsProvider != null && jsonSerializer != null) {
                CFReference refField = (CFReference)customField;
                ReferenceValue referenceValue = referenceFieldsProvider.getReferenceValueByResource(id, refField);
                if (referenceValue == null) {
                    referenceValue = new ReferenceValue();
                    referenceValue.id = id;
                    referenceValue.coId = refField.getCoID();
                }
                result = String.valueOf(referenceValue.id);
                customField.setDefaultValue(jsonSerializer.toJson(referenceValue));
            } else {
                result = "";
            }
        } else if (customField.getType() == CFType.DATETIME) {
            result = prepareDateValue(value);

        } else if (customField.getType() == CFType.ENUM) {
            if (value instanceof Object[]) {
                // JS arrays of option ids are joined with commas, so [1, 2] becomes "1,2".
                result = StringUtils.join((Object[])value, ",");
            } else if (((CFArray)customField).getSubType() == CFArrayType.INT_VALUE) {
                result = JSEnvironmentUtils.jsToJava(value, Integer.class).toString();
            } else {
                result = parseTextValue(value);
            }
        } else if (customField.getType() == CFType.INTEGER
                || customField.getType() == CFType.PRIMARY_KEY) {
            // Values go through Long, so a JS number 7.0 is stored as "7".
            Long val = JSEnvironmentUtils.jsToJava(value, Long.class);
            result = val.toString();
        } else if (customField.getType() == CFType.REFERENCE_TO_LIST) {
            final Integer[] intArray;
            if (value instanceof String) {
                // Accepts "[3, 5]", int[] or a JS array, and each of them becomes Integer[]{3, 5}.
                // That array is stored as "[3, 5]" via Arrays.toString.
                intArray = fromStringToIntArray(value.toString());
            } else if (value instanceof int[]) {
                intArray = ArrayUtils.toObject((int[]) value);
            } else {
                intArray = JSEnvironmentUtils.jsToJava(value, Integer[].class);
            }

            // An empty list, or a missing serializer, stores "" and leaves the default value as it
            // was.
            if (intArray.length <= 0 || jsonSerializer == null) {
                result = "";
            } else {
                result =  Arrays.toString(intArray);

                // The default value is only overwritten when the provider finds the referenced
                // rows locally.
                final List<ReferenceToListValue> referenceToListValues = referenceFieldsProvider == null ? null :
                        referenceFieldsProvider.getRTLLocally((CFReferenceToList)customField, intArray);
                if (referenceToListValues != null) {
                    customField.setDefaultValue(jsonSerializer.toJson(referenceToListValues));
                }
            }
        } else if (customField.getType() == CFType.TEXT) {
            result = parseTextValue(value);
        } else if (customField.getType() == CFType.GEO_POINT
                || customField.getType() == CFType.GEO_LINE_STRING
                || customField.getType() == CFType.GEO_POLYGON
                || customField.getType() == CFType.GEO_GEOMETRY) {
            if (value instanceof String) {
                result = value.toString();
            } else {
                // Non-string geometry values are serialized to JSON; strings are assumed to be
                // JSON already.
                result = jsonSerializer.toJson(value);
            }
        } else if (customField.getType() == CFType.GLOBAL_REFERENCE) {
            Integer id = null;
            Integer model = null;

            // The id and model are read from a JS object, a Java map or a string; the string can
            // be in GlobalReferenceValue's format or be JSON. Values parsed from JSON arrive as
            // Doubles and are narrowed to int.
            if (value instanceof NativeObject) {
                id = JSEnvironmentUtils.jsToJava(
                        ((NativeObject)value).get("id"), Integer.class);
                model = JSEnvironmentUtils.jsToJava(((NativeObject)value).get("model"), Integer.class);
            } else if (value instanceof HashMap) {
                id = (Integer) ((HashMap)value).get("id");
                model = (Integer) ((HashMap)value).get("model");
            } else if (value instanceof String) {
                if (GlobalReferenceValue.isValid(value.toString())) {
                    GlobalReferenceValue globRefValue = GlobalReferenceValue.parse(value.toString());
                    if (globRefValue != null) {
                        id = globRefValue.getId();
                        model = globRefValue.getModel();
                    }
                } else {
                    HashMap<String, Double> json = Converter.fromJSON(HashMap.class, value.toString());
                    id = json.get("id").intValue();
                    model = json.get("model").intValue();
                }
            }

            // The stored string is built even if id or model stayed null; the default value is
            // only refreshed when both are known.
            result = new GlobalReferenceValue(model, id).toString();
            // after Global Reference field will set value, need pre-load additional information
            if (id != null && model != null) {
                if (referenceFieldsProvider != null && jsonSerializer != null) {
                    CFGlobalReference refField = (CFGlobalReference)customField;
                    ReferenceValue referenceValue = referenceFieldsProvider.getGlobalReferenceValueByResource(id, model, refField);
                    if (referenceValue == null) {
                        referenceValue = new ReferenceValue();
                        referenceValue.id = id;
                        referenceValue.coId = model;
                    }
                    customField.setDefaultValue(jsonSerializer.toJson(referenceValue));
                }
            }

        } else if (customField.getType() == CFType.CONNECTOR_GRAPH) {
            result = jsonSerializer.toJson(value);
        } else if (customField.getType() == CFType.SIGNATURE) {
            // Only valid signature strings are kept; anything else clears the value.
            result =  value instanceof String && CFSignature.isValid(value.toString()) ?
                    value.toString() : "";
        } else {
            result = value.toString();
        }
        return result;
    }

    /**
     * Brackets are removed and the rest is split on commas, so "[3, 5]" gives {3, 5} and "[]" or
     * "" gives an empty array. A non-numeric item throws NumberFormatException.
     */
    private Integer[] fromStringToIntArray(final String value) {
        String cleanData = value.replace("[", "")
                .replace("]", "");
        String[] items = cleanData.trim().isEmpty() ? new String[0] : cleanData.split(",");
        Integer[] result = new Integer[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = Integer.parseInt(items[i].trim());
        }
        return result;
    }

    private String parseTextValue(Object value) {
        final String result;
        // JS arrays become a bracketed list in which strings are quoted and whole numbers lose
        // ".0", so [1, "a"] gives [1, "a"].
        if (value instanceof NativeArray) {
            final String[] stringValues = fromJsToJavaArray((NativeArray)value);
            result = Arrays.toString(stringValues);
        } else if (value instanceof NativeObject) {
            final NativeObject jsonObject = (NativeObject)value;
            final Object[] values = jsonObject.getAllIds();
            // The JS object is changed in place before serialization: whole-number doubles become
            // Integers, and native dates become ISO-8601 UTC strings with milliseconds.
            for (Object key : values) {
                final Object valueByKey = jsonObject.get(key);
                if (valueByKey instanceof Double && valueByKey.toString().endsWith(".0")) {
                    jsonObject.put(key.toString(), jsonObject, Integer.valueOf(((Double) valueByKey).intValue()));
                } else if (valueByKey != null && JSEnvironmentUtils.isNativeDate(valueByKey)) {
                    final Date date = JSEnvironmentUtils.jsToJava(valueByKey, Date.class);
                    final String formatDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK) {{
                        setTimeZone(TimeZone.getTimeZone("UTC"));
                    }}.format(date);
                    jsonObject.put(key.toString(), jsonObject, formatDate);
                }
            }
            result = Converter.toJSON(value, true, true);
        } else {
            // A plain whole-number double such as 5.0 is stored as "5".
            if (value instanceof Double && value.toString().endsWith(".0")) {
                result = truncate(value.toString());
            } else {
                result = value.toString();
            }
        }
        return result;
    }

    private String[] fromJsToJavaArray(NativeArray ojObject) {
        // The array is sized by its length but filled only at the indices getIds reports. Missing
        // slots in a sparse array stay null and are rendered as "null".
        final String[] resultArray = new String[(int) ojObject.getLength()];
        for (Object index : ojObject.getIds()) {
            int intIndex = (Integer)index;
            Object value = ojObject.get(intIndex, null);
            if (value instanceof Double && value.toString().endsWith(".0")) {
                value = truncate(value.toString());
            } else if (value instanceof String){
                value = String.format("\"%s\"", value);
            }
            resultArray[intIndex] = String.valueOf(value);
        }
        return resultArray;
    }

    /**
     * Only called on strings ending in ".0", so "100.0" becomes "100".
     */
    private String truncate(final String value) {
        return value.replace(".0", "");
    }

    private String prepareDateValue(final Object value) throws Exception {
        Date  newDate;
        if (!(value instanceof String)) {
            // Non-string values are treated as JS dates; the server value is passed along for the
            // conversion.
            newDate = JSEnvironmentUtils.getDateFromNativeDate(server, value);
            return getFormatDate(newDate);
        } else {
            final String dateFormat = DateUtils.determineDateFormat(value.toString());
            if (dateFormat != null) {
                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.UK) {{
                    setTimeZone(TimeZone.getTimeZone("UTC"));
                }};
                // A trailing "Z" is rewritten to "+0000" so zone-aware patterns can parse it. A
                // string that does not match the detected pattern throws ParseException to the
                // caller.
                newDate = format.parse(value.toString().replaceAll("Z$", "+0000"));
                if (newDate != null) {
                    return getFormatDate(newDate);
                }
            }
        }
        // Strings whose format is not recognised are stored unchanged.
        return value.toString();
    }

    private String getFormatDate(final Date newDate) {
        // Every prepared date is stored in UTC with a numeric offset, such as "+0000", so stored
        // values do not depend on the device time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK) {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(newDate);
    }

    public String getType() {
        // Returns the lower-cased string form of the field's CFType.
        return customField.getType().toString().toLowerCase();
    }

    public String getAlias() {
        return customField.getAlias();
    }

    public void setAttachmentEnabled(Boolean enable) {
        customField.setAttachmentEnabled(enable);
    }

    public boolean isAttachmentEnabled() {
        return customField.isAttachmentEnabled();
    }

    public void setCommentEnabled(Boolean enable) {
        customField.setCommentEnabled(enable);
    }

    public boolean isCommentEnabled() {
        return customField.isCommentEnabled();
    }

    /**
     * Switches attachments and comments together to the same value.
     */
    public void setFieldOptionsEnabled(Boolean enable) {
        setAttachmentEnabled(enable);
        setCommentEnabled(enable);
    }

    public void setLabel(String label) {
        // field label can't have more than 254 symbols
        String currentLabel = label != null ? label.substring(0, Math.min(label.length(), 254)) : null;
        customField.setLabel(currentLabel);
    }

    /**
     * The callback is registered under this field's alias; with no listener set, it is dropped
     * silently.
     */
    public void onChange(Function function) {
        if (jsActionListener != null) {
            jsActionListener.addOnChangeNativeCallback(getAlias(), function);
        }
    }

    /**
     * Resolves a value of another field, byAlias, through the reference held in the field named by
     * fieldAlias.
     */
    public interface RefValueDelegate {
        Object getRefValue(String fieldAlias, String byAlias);
    }
}
