/*
 * Helpers that move values between custom-object fields (CField copies) and the per-record fill
 * parameters held by a CustomFillParameterHolder, and that render those fields as display text.
 * Loading goes through findAndApplyDynamic and applyDynamic; edits go through setNewValue and
 * updateDynamic; whole-record lists come from refreshDynamics or the makeCustomFillParameters
 * overloads. Reference and reference-to-list text is rebuilt from stored data with the referenced
 * object's display format, loaded from the default host. Most methods change the field or holder
 * passed to them, so callers usually pass copies from getCopyCustomFieldBy or makeFieldsList.
 */
package com.lanberix.streamline.co.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co_core.AliasValuePair;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFillParameterData;
import com.lanberix.streamline.co_core.CustomFillParameterDataAttribute;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.ext.GlobalReferenceValue;
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFArray;
import com.lanberix.streamline.co_core.field.CFArrayItem;
import com.lanberix.streamline.co_core.field.CFDateTime;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory;
import com.lanberix.streamline.co_js.JsonSerializer;
import com.lanberix.streamline.co_js.JsonSerializerDefault;
import com.lanberix.streamline.co_js.ReferenceFieldsProviderDefault;
import com.lanberix.streamline.co_js.wrapper.JSCustomFieldWrapper;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.ui.dialog.MultiVariantDialogFragment;
import com.lanberix.streamline.ui.models.ImageTextItem;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import lombok.val;

public class COFieldHelper {

    /**
     * Shared logger; failures caught here are logged through it and turned into null, a fallback
     * value or the caller's initial result.
     */
    private final static Logger log = LoggerFactory.getLogger(COFieldHelper.class);
    /**
     * Serializer shared by every makePreparedField call.
     */
    private static final JsonSerializer SERIALIZER = new JsonSerializerDefault();

    /**
     * Turns a field into display text: dates in the device's local format, references rebuilt from
     * their data, and all other types through the field's own getVisualValue.
     */
    public static String getVisualValue(CField field) {
        String val;
        switch (field.getType()) {
            case DATETIME:
                CFDateTime dateTime = (CFDateTime)field;
                // An empty date, or one whose typed value is null, shows as an empty string and
                // not as a formatted placeholder.
                if (dateTime.isEmpty()) {
                    val = "";
                } else {
                    Context context = DependencyInjector.getInstance(Context.class);
                    Object valueBySpecifyType = dateTime.getValueBySpecifyType();
                    if (valueBySpecifyType != null)
                        val = DateUtils.getDateInLocalFormat(context, valueBySpecifyType, dateTime.isOnlyDate());
                    else
                        val = "";
                }
                return val;
            case REFERENCE:
            case REFERENCE_TO_LIST:
                return getReferenceVisualValue(field);
            default:
                return field.getVisualValue();
        }
    }

    /**
     * Returns text built from the reference's stored data when that data exists and can be
     * rendered. Otherwise it falls back to the field's own visual value, so the result is null
     * only if that fallback is null.
     */
    public static String getReferenceVisualValue(CField field) {
        // get data for recompute
        int coId = 0;
        String displayFormat = null;
        List<CustomFillParameterData> data  = null;

        CFType fieldType = field.getType();
        if (fieldType == CFType.REFERENCE) {
            CFReference cfReference = (CFReference)field;
            coId = cfReference.getCoID();
            displayFormat = cfReference.getDisplayFormat();
            // A single reference holds one data item, which is wrapped in a one-element list so
            // both reference kinds share the list path below.
            data = cfReference.getData() == null || cfReference.getData().isEmpty() ?
                    new ArrayList<>(0) :
                    Arrays.asList(cfReference.getData());
        } else if (fieldType == CFType.REFERENCE_TO_LIST) {
            CFReferenceToList cfReferenceToList = (CFReferenceToList)field;
            coId = cfReferenceToList.getCoID();
            displayFormat = cfReferenceToList.getDisplayFormat();
            data = cfReferenceToList.getData();
        }

        String visualValueFromData = null;
        if (data != null && !data.isEmpty())
            visualValueFromData = getVisualValueFromData(coId, displayFormat, data);

        // A null here means "could not rebuild", for example no format, translated attributes or
        // no object, and not an empty result.
        return visualValueFromData == null ? field.getVisualValue() : visualValueFromData;
    }

    /**
     * Any exception from the provider is logged and reported as null, so callers only need a null
     * check to reach their fallback.
     */
    private static CustomObject getCustomObjectSafely(COProvider coProvider, int coId, String server) {
        CustomObject customObject;
        try {
            customObject = coProvider.getCustomBy(coId, server);
        } catch (Exception ex) {
            log.toError(ex);
            customObject = null;
        }
        return customObject;
    }
    /**
     * Returns null, which sends the caller to its fallback, when the format is empty, any
     * attribute needs translation, or the referenced object cannot be loaded. The object is looked
     * up on the default host from MultiServerProviderImpl, not on a server taken from the field.
     */
    private static String getVisualValueFromData(int coId, String displayFormat, List<CustomFillParameterData> data) {
        if (data.isEmpty() || TextUtils.isEmpty(displayFormat))
            return null;

        // skip when any of the attributes is to be translated
        for (val dataItem : data) {
            for (val attr : dataItem.getAttributes())
                if (attr.getTranslated())
                    return null;
        }

        val multiServer = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        val server = multiServer.getDefaultHost();
        val coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        CustomObject customObject = getCustomObjectSafely(coProvider, coId, server);
        if (customObject == null)
            return null;

        return buildReferenceVisualValue(customObject, displayFormat, data);
    }

    /**
     * Joins one rendered name per data item with ", ", so two items named A and B give "A, B". The
     * caller guarantees data is non-empty; the last item is appended separately so no trailing
     * separator is left.
     */
    private static String buildReferenceVisualValue(CustomObject customObject, String displayFormat, List<CustomFillParameterData> data) {
        val sb = new StringBuilder();
        for (int i = 0; i < data.size()-1; i++) {
            val item = data.get(i);
            val instanceName = makeInstanceName(customObject, displayFormat, item);
            sb.append(instanceName).append(", ");
        }

        val item = data.get(data.size()-1);
        val instanceName = makeInstanceName(customObject, displayFormat, item);
        sb.append(instanceName);

        return sb.toString();
    }

    /**
     * A format without "{{" has no placeholders, so it is returned as it stands for every item. If
     * the object has no fields, nothing can be resolved and the result is null.
     */
    private static String makeInstanceName(CustomObject customObject, String displayFormat, CustomFillParameterData item) {
        if (!displayFormat.contains("{{"))
            return displayFormat;

        if (customObject.getFieldsSize() == 0)
            return null;

        // Aliases stay in the order they appear in the format, and that order matches the
        // positional arguments handed to String.format below.
        val aliases = findAliasesInDisplayFormat(displayFormat);
        val attrs = new ArrayList<String>(aliases.size());
        for (String alias : aliases) {
            // Each alias is resolved against its own field copy, looked up ignoring case. An alias
            // with no field or no matching attribute gives an empty string, so the argument count
            // still matches the placeholders.
            val visualValue = getVisualValueFromDataAttributes(
                    customObject.getServer(),
                    customObject.getId(),
                    item.getAttributes(),
                    customObject.getCopyCustomFieldIgnoreCase(alias)
            );
            attrs.add(visualValue == null ? "" : visualValue);
        }

        val format = Converter.displayFormatToJavaFormatString(displayFormat);
        attrs.trimToSize();
        return String.format(format, attrs.toArray());
    }

    /**
     * Writes the matching attribute's raw value into the given field copy and lets the field
     * produce its display text, after translating enum option names where a translation exists.
     */
    private static String getVisualValueFromDataAttributes(String server, int coId, List<CustomFillParameterDataAttribute> attributes, CField field) {
        if (field == null)
            return null;

        val attr = CollectionUtils.find(attributes, new Predicate<CustomFillParameterDataAttribute>() {
            @Override
            public boolean evaluate(CustomFillParameterDataAttribute item) {
                // Field and attribute aliases are compared ignoring case, and a field with a null
                // alias never matches.
                return field.getAlias() != null && field.getAlias().equalsIgnoreCase(item.getAlias());
            }
        });
        if (attr == null)
            return null;


        // This mutates the field; it is safe here only because makeInstanceName passes a fresh
        // copy for each alias.
        field.setValue(attr.getValue());
        translateFieldValue(server, coId, field);
        return field.getVisualValue();
    }

    /**
     * Only ENUM fields are translated. The translation record is named from the field id, so field
     * 42 reads "fields.42.values". The current locale's JSON is used first, then "en"; if neither
     * exists or the record is missing, the options keep their names.
     */
    private static void translateFieldValue(String server, int coId, CField field) {

        if (field.getType() != CFType.ENUM)
            return;

        val repoProvider = DependencyInjector.getInstance(RepositoryProvider.class);
        val repository = repoProvider.getTranslationsRepository();

        val translationName = String.format("fields.%d.values", field.getId());
        val translation = repository.getBlocking(server, coId, translationName);
        if (translation == null)
            return;

        String valueJsonToTranslate = null;

        final String locale = ConfigHelper.getLocaleName();
        if (translation.getValue().containsKey(locale))
            valueJsonToTranslate = translation.getValue().get(locale);
        else if (translation.getValue().containsKey("en"))
            valueJsonToTranslate = translation.getValue().get("en");

        if (valueJsonToTranslate == null)
            return;

        try {
            // ENUM fields are handled as CFArray here, and their option list is what gets
            // translated.
            updateArrayFieldValues((CFArray)field, valueJsonToTranslate);
        } catch (JSONException e) {
            log.toError(e);
        }
    }

    /**
     * The JSON maps option ids, as strings, to display names. With {"3":"Red"}, the option with id
     * 3 is renamed "Red" and the others keep their names. The renamed list is then set back on the
     * field.
     */
    private static void updateArrayFieldValues(CFArray cfArray, String valueJsonToTranslate) throws JSONException {
        val translateObj = new JSONObject(valueJsonToTranslate);

        val itemList = new ArrayList<CFArrayItem>(cfArray.getOptions());
        for (val item : itemList) {
            val itemKey = item.getID().toString();
            if (!translateObj.has(itemKey))
                continue;

            val translatedValue = translateObj.getString(itemKey);
            item.setName(translatedValue);
        }

        cfArray.setOptions(itemList);
    }

    /**
     * Null-tolerant lookup by field id; a null holder gives null without touching its parameters.
     */
    @Nullable
    public static CustomFillParameter findDynamicFor(int id, CustomFillParameterHolder holder) {
        if (holder==null)return null;
        return findDynamicFor(id, holder.getFillParameters());
    }

    /**
     * Linear search that returns the first parameter whose id matches, or null for a null or empty
     * list.
     */
    @Nullable
    public static CustomFillParameter findDynamicFor(int id, List<CustomFillParameter> fillParameter){
        if (fillParameter==null || fillParameter.isEmpty())return null;

        for (CustomFillParameter it: fillParameter) {
            if (id == it.id)
                return it;
        }

        return null;
    }

    @Nullable
    public static CustomFillParameter findDynamicFor(String alias, CustomFillParameterHolder holder) {
        if (holder==null) return null;
        return findDynamicFor(alias, holder.getFillParameters());
    }

    /**
     * Same as the id lookup but matches alias with a case-sensitive equals, unlike the
     * case-insensitive matching used when rendering references.
     */
    @Nullable
    public static CustomFillParameter findDynamicFor(String alias, List<CustomFillParameter> fillParameter){
        if (fillParameter==null || fillParameter.isEmpty()) return null;

        for (CustomFillParameter it: fillParameter) {
            if (alias.equals(it.alias))
                return it;
        }

        return null;
    }

    /**
     * Loads the record's stored value for one field into that field. A field with no stored
     * parameter gets "" so that leftovers from an earlier record are not shown.
     */
    public static void findAndApplyDynamic(final CField field, CustomFillParameterHolder holder) {
        val dynamic = findDynamicFor(field.getId(), holder);
        if (dynamic != null)
            applyDynamic(field, dynamic);
        else
            field.setValue("");

        // File fields on a CustomInstance prefer the file name of an attachment bound to this
        // field id and marked asFileFieldValue. Without one, a null value is normalised to "".
        if (field.getType() == CFType.FILE && holder instanceof CustomInstance) {
            CustomInstance instance = (CustomInstance)holder;
            ArrayList<CustomAttachment> attachments = instance.getAttachments();
            val attach = CollectionUtils.find(attachments, new Predicate<CustomAttachment>() {
                @Override
                public boolean evaluate(CustomAttachment item) {
                    return item.fieldId != null && item.fieldId.intValue() == field.getId() && item.asFileFieldValue;
                }
            });

            if (attach != null && !TextUtils.isEmpty(attach.getFileName())) {
                field.setValue(attach.getFileName());
            } else if (field.getValue() == null) {
                field.setValue("");
            }
        }
    }

    /**
     * The parameter's default value becomes both the current and the initial default, and its old
     * value becomes the initial value. This gives a freshly loaded field a baseline to compare
     * later edits against.
     */
    public static void applyDynamic(CField field, CustomFillParameter dynamic) {
        field.setValue(dynamic.getValue());
        field.setInitialValue(dynamic.getOldValue());
        field.setDefaultValue(dynamic.getDefaultValue());
        field.setInitialDefaultValue(dynamic.getDefaultValue());
        applyData(field,dynamic);
    }

    /**
     * Copies cached reference data so the visual value can be rebuilt without a lookup. A single
     * reference keeps only the first data item, or null when there is none.
     */
    private static void applyData(CField field, CustomFillParameter dynamic) {

        if(field.getType()==CFType.REFERENCE_TO_LIST){
            ((CFReferenceToList)field).setData(dynamic.getData());
        }

        if(field.getType()==CFType.REFERENCE) {
            ((CFReference) field).setData(CollectionUtils.firstOrNull(dynamic.getData()));
        }

    }

    /**
     * Applies a value picked in the UI. The type decides what newValue must be: Date for DATETIME,
     * ReferenceValue for REFERENCE and GLOBAL_REFERENCE, int[] or ArrayList for REFERENCE_TO_LIST,
     * and String, Integer or a VariantItem list for ENUM. The current value and default are first
     * saved as initial values, so the field keeps what it held before this edit.
     */
    public static void setNewValue(CField field, Object newValue){
        field.setInitialValue(field.getValue());
        field.setInitialDefaultValue(field.getDefaultValue());
        // Null, or anything whose string form is empty, clears the value, the default and any
        // cached reference data, whatever the field type.
        if (newValue == null || newValue.toString().length()==0) {
            field.setValue("");
            field.setDefaultValue("");

            if (field instanceof CFReference) {
                ((CFReference)field).clearData();
            } else if (field instanceof CFReferenceToList) {
                ((CFReferenceToList)field).clearData();
            }

            return;
        }

        switch (field.getType()) {
            case DATETIME:

                Date selectedDate = (Date)newValue;
                // Dates are stored as text with a numeric zone offset, for example "2020-01-31
                // 14:05:00 +0000", with the UK locale so the digits do not depend on the device
                // locale.
                field.setValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).format(selectedDate));
                break;

            case REFERENCE:

                CFReference cfReference = (CFReference)field;
                ReferenceValue refVal = (ReferenceValue)newValue;
                // The value keeps only the id, while the whole ReferenceValue goes into the
                // default value as JSON. The cached data is cleared because it describes the
                // earlier selection and getReferenceVisualValue would otherwise render from it.
                cfReference.setValue(String.valueOf(refVal.id));
                cfReference.setDefaultValue(Converter.toJSON(refVal));
                cfReference.clearData();
                break;

            case REFERENCE_TO_LIST:

                CFReferenceToList cfReferenceToList = (CFReferenceToList)field;

                ArrayList refToListVal;
                // Primitive arrays are boxed into a list so both input forms end up as text like
                // "[5, 9]" from Arrays.toString.
                if (newValue instanceof int[]) {
                    // convert to Integer[]
                    int[] intValues = (int[])newValue;
                    refToListVal = new ArrayList<Integer>(intValues.length);
                    for (int value : intValues) {
                        refToListVal.add(value);
                    }
                }
                else {
                    refToListVal = (ArrayList)newValue;
                }

                cfReferenceToList.setValue(Arrays.toString(refToListVal.toArray()));
                cfReferenceToList.clearData();
                break;

            case ENUM:

                CFArray cfArray = (CFArray)field;

                if (newValue instanceof String) {
                    cfArray.setValue(newValue.toString());
                } else if (newValue instanceof  Integer){

                    // An Integer is a variant id mapped to the option's own id. If no option
                    // matches, the value keeps its previous content.
                    CFArrayItem item = cfArray.getItemByVariantID(Integer.parseInt(newValue.toString()));
                    if(item != null) {
                        field.setValue(item.getID().toString());
                    }
                } else {
                    // Any other input is treated as a list of selected variants and joined without
                    // spaces: values 3 and 7 give "[3,7]", and an empty list gives "[]".
                    List<MultiVariantDialogFragment.VariantItem> removedItems = (List<MultiVariantDialogFragment.VariantItem>) newValue;
                    StringBuilder res = new StringBuilder("[");

                    for (val i : removedItems) {
                        res.append(i.getValue()).append(",");
                    }

                    // Drops the trailing comma, and only when at least one value was appended.
                    if (removedItems.size() > 0)
                        res.setLength(res.length() - 1);

                    res.append("]");
                    String s = res.toString();

                    cfArray.setValue(s);
                }
                break;
            case GLOBAL_REFERENCE:

                CFGlobalReference cfGlobalReference = (CFGlobalReference) field;
                ReferenceValue globalRefVal = (ReferenceValue) newValue;
                // Only the default value receives the JSON reference; the field's value itself is
                // left as it was.
                cfGlobalReference.setDefaultValue(Converter.toJSON(globalRefVal));
                break;
            case FA_ICON:
                // A FA_ICON value that is not an ImageTextItem falls through to the default branch
                // and is stored through toString.
                if (newValue instanceof ImageTextItem){
                    String name = ((ImageTextItem) newValue).getName();
                    name = getNormalizedFaValue(name);
                    field.setValue(name);
                    break;
                }
            default:
                field.setValue(newValue.toString());
        }

    }

    /**
     * Turns an icon resource-style name into a plain name. For example "fa_arrow_up_solid" loses
     * "fa_" and "_solid", its underscores become spaces, and it ends as "arrow up".
     */
    private static String getNormalizedFaValue(String newValue){
        return newValue.replace("fa_","").replace("_solid","").replace("_"," ").toLowerCase();
    }

    /*
    * Iterate over object fields, and set to them actual values from holder
    * */
    public static void refreshDynamics(CustomObject object, CustomFillParameterHolder holder) {
        // After this pass every field holds either its stored value or the "" set for missing
        // parameters.
        val fields = object.makeFieldsList();
        for (CField field : fields) {
            COFieldHelper.findAndApplyDynamic(field, holder);
        }

        // update params
        val fillParams = new ArrayList<CustomFillParameter>(fields.size());
        // The holder's list is rebuilt from the fields, not merged, so parameters for ids that are
        // no longer fields of the object are dropped. Fields whose value is still null are left
        // out.
        for (CField field : fields) {
            if (field.getValue() != null)
                fillParams.add(new CustomFillParameter(field));
        }
        fillParams.trimToSize();
        holder.setFillParameters(fillParams);
    }

    /**
     * Upsert by field id: an existing parameter is refreshed from the field, otherwise a new one
     * is appended. The holder's list must be non-null and mutable because it is changed in place.
     */
    public static void updateDynamic(CustomFillParameterHolder holder, final CField field) {
        val dynamic = CollectionUtils.find(holder.getFillParameters(), new Predicate<CustomFillParameter>() {
            @Override
            public boolean evaluate(CustomFillParameter object) {
                return object.getId() == field.getId();
            }
        });

        if (dynamic == null) {
            holder.getFillParameters().add(new CustomFillParameter(field));
        }
        else {
            dynamic.setField(field);
        }
    }

    /**
     * A reference-to-list whose default value is exactly the single "No Access" entry gets an
     * empty list value "[]".
     */
    public static void clearRTLValueWithNoAccess(CustomFillParameter dynamic) {
        if("[{\"name\":\"No Access\"}]".equals(dynamic.getDefaultValue())) {
            dynamic.setValue("[]");
        }
    }

    /**
     * Walks the layout cells in order and returns the display text of the first field cell whose
     * filled copy is non-empty. A missing or empty layout, non-field cells, and fields absent from
     * the object all lead to defaultValue.
     */
    public static String getFirstFieldValueInLayout(CustomLayout customLayout, CustomFillParameterHolder dynamicHolder, CustomObject customObject, String defaultValue) {
        val cells = customLayout.cells;
        if (cells == null || cells.isEmpty())
            return defaultValue;

        for (val cell : cells) {
            if (cell.type != LayoutCellVisibilityType.FIELD || cell.getField() == null)
                continue;

            val copyField = customObject.getCopyCustomFieldBy(cell.getField().getId());
            if (copyField == null)
                continue;

            COFieldHelper.findAndApplyDynamic(copyField, dynamicHolder);
            if (!copyField.isEmpty())
                return copyField.getVisualValue();
        }

        return defaultValue;
    }

    /**
     * Looks the field up by alias among the object's fields and delegates. An unknown alias passes
     * a null field, which returns defaultValue.
     */
    public static String getVisualValueByAlias(CustomFillParameterHolder record, List<CField> customObjectFields, final String alias, String defaultValue) {
        return getVisualValueByAlias(record, CollectionUtils.find(customObjectFields, COPredicates.<CField>fieldByAlias(alias)), defaultValue);
    }

    /**
     * The passed field itself, not a copy, is filled from the record before it is rendered. It
     * returns defaultValue when the record has no parameter for the field.
     */
    public static String getVisualValueByAlias(CustomFillParameterHolder record, CField field, String defaultValue) {
        if (field == null)
            return defaultValue;

        val dynamic = COFieldHelper.findDynamicFor(field.getId(), record);
        if (dynamic == null)
            return defaultValue;

        COFieldHelper.findAndApplyDynamic(field, record);
        return COFieldHelper.getVisualValue(field);
    }

    /**
     * Returns the stored raw value, which may be null or "", and not the display text.
     */
    public static String getDynamicValueById(CustomFillParameterHolder record, int id) {
        val dynamic = COFieldHelper.findDynamicFor(id, record);
        if (dynamic == null)
            return null;

        return dynamic.getValue();
    }

    public static String getDynamicValueByAlias(CustomFillParameterHolder record, String alias) {
        val dynamic = COFieldHelper.findDynamicFor(alias, record);
        if (dynamic == null)
            return null;

        return dynamic.getValue();
    }

    /**
     * Builds a map point from the record's sys_position_lat and sys_position_long fields. It
     * returns null when the object, either field, or either value is missing. A decimal comma is
     * accepted, so "55,75" parses as 55.75.
     */
    public static IGeoPoint toGeoPoint(String serverUrl, int coID, CustomFillParameterHolder record) {
        val coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        val model = getCustomObjectSafely(coProvider, coID, serverUrl);
        if (model == null)
            return null;

        // find lat & lng fields
        val latField = model.getCopyCustomFieldBy("sys_position_lat");
        val lngField = model.getCopyCustomFieldBy("sys_position_long");

        if (latField == null || lngField == null)
            return null;

        COFieldHelper.findAndApplyDynamic(latField, record);
        COFieldHelper.findAndApplyDynamic(lngField, record);

        if (latField.isEmpty() || lngField.isEmpty())
            return null;

        val latVal = Double.parseDouble(latField.getValue().replace(",", "."));
        val lngVal = Double.parseDouble(lngField.getValue().replace(",","."));
        return new GeoPoint(latVal, lngVal);
    }

    /**
     * Converts alias/value pairs into prepared parameters, skipping aliases the object does not
     * know. When no pair supplies "id", one is added from ciID, provided the object has an "id"
     * field.
     */
    public static List<CustomFillParameter> makeCustomFillParameters(String server, CustomObject customObject, List<AliasValuePair> fields, int ciID) {
        val fillParams = new ArrayList<CustomFillParameter>(fields.size());
        for (AliasValuePair item : fields) {
            val field = makePreparedField(server, customObject, item, ciID);
            if (field == null)
                continue;

            fillParams.add(new CustomFillParameter(field));
        }

        val isIdPassed = CollectionUtils.contains(fillParams, new Predicate<CustomFillParameter>() {
            @Override
            public boolean evaluate(CustomFillParameter item) {
                return "id".equals(item.alias);
            }
        });

        if (!isIdPassed) {
            val item = new AliasValuePair("id", ciID);
            val field = makePreparedField(server, customObject, item, ciID);
            if (field == null)
                return fillParams;

            fillParams.add(new CustomFillParameter(field));
        }

        return fillParams;
    }

    /**
     * Builds initial parameters by running each field's default-value script in jsEnvironment. The
     * "id" field's script is replaced by the literal ciID. Fields without a script are skipped and
     * only contribute if they already hold a value.
     */
    public static List<CustomFillParameter> makeCustomFillParameters(String server, CustomObject customObject, int ciID, JSEnvironment jsEnvironment) {

        ArrayList<CField> fields = customObject.makeFieldsList();

        final JsonSerializer serializer = new JsonSerializerDefault();
        for (CField field : fields) {

            String defaultValueScript = "id".equals(field.getAlias()) ? String.format("%d", ciID) : field.getDefaultValueScript();
            if (TextUtils.isEmpty(defaultValueScript))
                continue;

            JSCustomFieldWrapper fieldWrapper = new JSCustomFieldWrapper(server, field);
            fieldWrapper.setReferenceFieldsProvider(new ReferenceFieldsProviderDefault(server, customObject, ciID));
            fieldWrapper.setJsonSerializer(serializer);

            // The wrapper is bound as "field" before compiling, so each script sees only the field
            // it belongs to. Scripts run one after another in field order.
            jsEnvironment.changeFieldOnRuntime("field", fieldWrapper);

            final String s = defaultValueScript;
            // If the script fails to compile, it is retried as a quoted string literal, so a plain
            // text default such as abc is used as 'abc'.
            jsEnvironment.compileScript(COBakedJSScriptsFactory.getDefaultValueScript(defaultValueScript), error -> jsEnvironment.compileScript(COBakedJSScriptsFactory.getDefaultValueScript(String.format("'%s'", s))));
        }

        ArrayList<CustomFillParameter> fillParameters = new ArrayList<>(fields.size());

        // Values are read back from the fields, so whatever a script stored through its wrapper is
        // what gets collected; fields still null are omitted.
        for (CField field : fields) {
            if (field.getValue()!=null) {
                fillParameters.add(new CustomFillParameter(field));
            }
        }

        fillParameters.trimToSize();

        return fillParameters;

    }

    /**
     * Applies alias/value pairs to an existing record as upserts keyed by field id. Unknown
     * aliases are ignored, and parameters not named in the pairs are left unchanged.
     */
    public static void updateDynamics(String server, CustomObject customObject, List<AliasValuePair> fields, CustomInstance record) {
        for (AliasValuePair item : fields) {
            val dynamic = makePreparedField(server, customObject, item, record.getID());
            if (dynamic == null)
                continue;

            updateDynamic(record, dynamic);
        }

    }

    public static CField makePreparedField(String server, CustomObject customObject, AliasValuePair item, int ciID) {
        return makePreparedField(server, customObject, ciID, item.getAlias(), item.getValue());
    }

    /**
     * Returns a copy of the aliased field whose value has been converted by the JS field wrapper,
     * or null when the alias does not exist. A null input is prepared as "". If preparation
     * throws, the error is logged and the copy is still returned with the value it had before.
     */
    public static CField makePreparedField(String server, CustomObject customObject, int ciID, String fieldAlias, Object fieldVal) {
        val dynamic = customObject.getCopyCustomFieldBy(fieldAlias);
        if (dynamic == null)
            return null;

        val fieldWrapper = new JSCustomFieldWrapper(server, dynamic);
        fieldWrapper.setReferenceFieldsProvider(new ReferenceFieldsProviderDefault(server, customObject, ciID));
        fieldWrapper.setJsonSerializer(SERIALIZER);

        try {
            Object value = fieldVal == null ? "" : fieldVal;
            dynamic.setValue(fieldWrapper.prepareValue(value));
        } catch (Exception ex) {
            log.toError(ex);
        }

        return dynamic;
    }

    /**
     * Returns fresh copies of every field, each filled from the record, or "" where the record has
     * no parameter; the object's own fields are not touched.
     */
    public static ArrayList<CField> makeFilledFields(CustomObject customObject, CustomFillParameterHolder record) {
        val fields = customObject.makeFieldsList();
        for (CField field : fields) {
            findAndApplyDynamic(field, record);
        }

        return fields;
    }

    /**
     * Reports true only when the instance holds a parameter that the saved local copy does not
     * contain, ignoring updated_at and updated_by. Matching uses the parameters' equals. The check
     * runs one way, so parameters present only locally do not count. The caller's initialResult is
     * returned for a null instance, an unsaved record, a missing object or any exception.
     */
    public static boolean isDifferentFromLocalByDynamics(CustomInstance instance, boolean initialResult) {
        if (instance == null)
            return initialResult;

        String server = instance.getServer();
        int coID = instance.getCoID();
        int ciID = instance.getID();

        CustomInstanceProvider ciProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);

        boolean savedToDB = ciProvider.isSavedToDB(server, coID, ciID);
        if (!savedToDB)
            return initialResult;

        try {
            COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            CustomObject customObject = getCustomObjectSafely(coProvider, coID, server);
            if (customObject == null)
                return initialResult;

            CField updatedAtField = customObject.getCopyCustomFieldBy("updated_at");
            CField updatedByField = customObject.getCopyCustomFieldBy("updated_by");

            CustomInstance local = ciProvider.getInstance(server, coID, ciID);
            ArrayList<CustomFillParameter> localParams = local.getFillParameters();
            ArrayList<CustomFillParameter> fillParameters = instance.getFillParameters();

            for (CustomFillParameter param : fillParameters) {
                boolean isExcluded = (updatedAtField != null && updatedAtField.getId() == param.getId()) ||
                        (updatedByField != null && updatedByField.getId() == param.getId());

                if (isExcluded)
                    continue;

                boolean found = localParams.contains(param);

                if (!found) {
                    log.toTrace(String.format("Dynamic changed, stored not contains param %s", param));
                    return true;
                }
            }

            return false;
        } catch (Exception ex) {
            log.toError(ex);
            return initialResult;
        }
    }

    /*
    * Checks whether any reference field of the record points to a record
    * created offline (negative id).
    * */
    public static boolean hasOfflineRecordsAsValues(CustomInstance customInstance, ArrayList<CField> allFields) {
        // Each reference parameter has its field type set before its value is parsed, so
        // getValueAsRTL and the other parsers know the format. Parameters with empty values,
        // unknown ids or non-reference types are skipped.
        ArrayList<CustomFillParameter> fillParameters = customInstance.getFillParameters();
        if (fillParameters == null || fillParameters.isEmpty())
            return false;

        for (CustomFillParameter param : fillParameters) {
            if (TextUtils.isEmpty(param.getValue()))
                continue;

            int paramId = param.getId();
            CField field = CollectionUtils.find(allFields, COPredicates.<CField>fieldById(paramId));
            if (field == null)
                continue;

            CFType fieldType = field.getType();
            if (fieldType != CFType.REFERENCE && fieldType != CFType.REFERENCE_TO_LIST && fieldType != CFType.GLOBAL_REFERENCE)
                continue;

            if (fieldType == CFType.REFERENCE_TO_LIST) {
                param.setFieldType(CFType.REFERENCE_TO_LIST);
                ArrayList<Integer> values = param.getValueAsRTL();

                if (values == null || values.isEmpty())
                    continue;

                for (Integer value : values) {
                    if (value != null && value < 0) {
                        return true;
                    }
                }
            } else if (fieldType == CFType.REFERENCE) {

                try {
                    param.setFieldType(CFType.REFERENCE);

                    // A value that is not an integer is logged and skipped rather than ending the
                    // scan.
                    int refValue = Integer.parseInt(param.getValue());
                    if (refValue < 0) {
                        return true;
                    }
                } catch (Exception e) {
                    log.toError(e);
                }

            } else if (fieldType == CFType.GLOBAL_REFERENCE) {

                try {
                    param.setFieldType(CFType.GLOBAL_REFERENCE);

                    GlobalReferenceValue refValue = GlobalReferenceValue.parse(param.getValue());
                    if (refValue != null && refValue.getId() < 0) {
                        return true;
                    }
                } catch (Exception e) {
                    log.toError(e);
                }
            }
        }

        return false;
    }

    /**
     * True when the field with parentFieldId points at the given parent record and parent object.
     * The field is filled from customInstance first, and only single and global references can
     * match.
     */
    public static boolean hasRelation(CustomObject customObject, CustomInstance customInstance, int parentCiID, int parentCoID, int parentFieldId) {

        ArrayList<CField> allFields = makeFilledFields(customObject, customInstance);

        CField parentField = CollectionUtils.find(allFields, COPredicates.<CField>fieldById(parentFieldId));
        if (parentField == null)
            return false;

        Object value = parentField.getValueBySpecifyType();
        if (value == null)
            return false;

        if (parentField instanceof CFReference) {
            // For a single reference, the typed value is the referenced record id; the field's own
            // coID must also equal parentCoID.
            return (int)value == parentCiID && ((CFReference)parentField).getCoID() == parentCoID;
        } else if (parentField instanceof CFGlobalReference) {

            GlobalReferenceValue globRefValue = GlobalReferenceValue.parse(parentField.getValue());
            if (globRefValue == null)
                return false;

            // The Or-default getters supply fallback id and model values when the global reference
            // lacks them, so the comparison always gets numbers.
            return globRefValue.getIdOrDefault() == parentCiID && globRefValue.getModelOrDefault() == parentCoID;
        }

        return false;
    }

    /**
     * Collects alias names written as double-brace placeholders in their order, repeats included.
     * For example "{{name}} ({{code}})" gives name then code; names may contain only letters,
     * digits and underscores.
     */
    public static List<String> findAliasesInDisplayFormat(String displayFormat) {
        val pattern = Pattern.compile("\\{\\{([a-zA-Z0-9_]+)\\}\\}");
        val matcher = pattern.matcher(displayFormat);
        val result = new ArrayList<String>(4);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }

        return result;
    }

    /**
     * Unlike getReferenceVisualValue, this keeps one string per referenced item and never falls
     * back to the field's own visual value. Missing data gives an empty list.
     */
    public static List<String> getRTLVisualValues(CFReferenceToList rtlField) {
        // get data for recompute
        int coId = rtlField.getCoID();
        String displayFormat = rtlField.getDisplayFormat();
        List<CustomFillParameterData> data  = rtlField.getData();

        return data != null ? getRtlVisualValuesFromData(coId, displayFormat, data) : Collections.emptyList();
    }

    /**
     * Applies the same guards as getVisualValueFromData, but answers an empty list instead of
     * null.
     */
    private static List<String> getRtlVisualValuesFromData(int coId, String displayFormat, List<CustomFillParameterData> data) {
        if (data.isEmpty() || TextUtils.isEmpty(displayFormat))
            return Collections.emptyList();

        // skip when any of the attributes is to be translated
        for (val dataItem : data) {
            for (val attr : dataItem.getAttributes())
                if (attr.getTranslated())
                    return Collections.emptyList();
        }

        val multiServer = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        val server = multiServer.getDefaultHost();
        val coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        CustomObject customObject = getCustomObjectSafely(coProvider, coId, server);
        if (customObject == null)
            return Collections.emptyList();

        return buildRtlVisualValues(customObject, displayFormat, data);
    }

    /**
     * Items whose name cannot be built, which happens when the object has no fields, are left out,
     * so the result may be shorter than data.
     */
    private static List<String> buildRtlVisualValues(CustomObject refObject, String displayFormat, List<CustomFillParameterData> data) {
        List<String> values = new ArrayList<>(data.size());

        for (int i = 0; i < data.size(); i++) {
            CustomFillParameterData item = data.get(i);
            String name = makeInstanceName(refObject, displayFormat, item);

            if (name != null)
                values.add(name);
        }

        return values;
    }
}
