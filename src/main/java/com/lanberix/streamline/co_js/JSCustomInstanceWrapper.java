/*
 * Exposes a custom record and its field list to Rhino scripts under a generated name, rec_
 * followed by the wrapper's hashCode, and turns script calls into field reads and writes,
 * attachment handling, reference lookups and save requests. The constructor checks its arguments,
 * then prepareJS names the wrapper, defines a JS getAttachmentsByField helper and sets
 * getReference as the delegate that field wrappers use for reference values. The saver,
 * serializer, change proxy and listeners are set later through setters, and makeFieldWrapper
 * passes them into each JSCustomFieldWrapper it creates, so they should be set before field work
 * that relies on them. Value writes clear dependent fields recursively, and save calls stamp the
 * __last_db_op field before handing off to the saver.
 */
package com.lanberix.streamline.co_js;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.field.CFBase;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFSubject;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.field.LastDbOperation;
import com.lanberix.streamline.co_js.delegates.CustomInstanceWrapDelegate;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.Translation;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.utils.Generation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Undefined;

/**
 * Wrapper for CustomInstances exposed to JS.
 * Includes basic methods for working with fields and the current instance.
 */
public final class JSCustomInstanceWrapper {

    private static final Logger log = LoggerFactory.getLogger(JSCustomInstanceWrapper.class);
    /**
     * When present, the wrapper is registered in this environment under nameInJS; when null,
     * prepareJS and the attribute and error builders use a short-lived environment that they build
     * and release.
     */
    @Nullable
    private final JSEnvironment localEnvironment;
    private final String server;
    private final List<CField> listFields;
    private final CustomObject customObject;
    /**
     * Filled by the script that updateErrors compiles, which assigns nameInJS.errors, and read
     * back by getErrors.
     */
    public Object errors;
    public Object oldValues;
    /**
     * Filled by the script that makeAttributes compiles, which assigns nameInJS.attributes, and
     * returned by getAttributes.
     */
    public Object attributes;
    /**
     * Assigned by the JS function that defineGetAttachmentsByFieldMethod compiles onto nameInJS.
     */
    public Object getAttachmentsByField;
    /**
     * Generated in prepareJS before any environment is built, because makeEnvironment and every
     * generated script refer to the wrapper by this name.
     */
    private String nameInJS;
    /**
     * Can be null when the short constructor gets null; build and copy replace it with a fresh
     * record that has status CREATING.
     */
    private CustomInstance customInstance;
    private JsonSerializer jsonSerializer;
    private ReferenceFieldsProvider referenceFieldsProvider;
    private JSActionListener jsActionListener;
    private EventsListener eventsListener;
    private ChangedFieldProxy changedFieldProxy;
    /**
     * Optional. Without it, save and saveLocally only log, isValid and submit return true, and
     * update returns this wrapper unchanged.
     */
    private InstanceSaver instanceSaver;
    private ValidateFieldsListener validateFieldsListener;
    private JSCustomFieldWrapper.RefValueDelegate refValueDelegate;
    /**
     * Needed by applyRuleRequired and by the callbacks of changeValue and setValueToField; without
     * it, required scripts are skipped and callbacks are only logged.
     */
    private JSEnvironment globalEnvironment;

    /**
     * Delegates with a null local environment, so prepareJS works in a temporary environment.
     */
    public JSCustomInstanceWrapper(String server,
                                   CustomObject customObject,
                                   List<CField> listFields,
                                   @Nullable CustomInstance customInstance) {
        this(server, customObject, null, listFields, customInstance);
    }

    /**
     * The order matters: fields are assigned before prepareJS, which reads server and
     * localEnvironment and registers this fully set-up object in JS.
     */
    public JSCustomInstanceWrapper(String server,
                                   CustomObject customObject,
                                   @Nullable JSEnvironment localEnvironment,
                                   List<CField> listFields,
                                   CustomInstance customInstance) {
        validate(customObject, listFields);
        this.server = server;
        this.customObject = customObject;
        this.localEnvironment = localEnvironment;
        this.listFields = listFields;
        this.customInstance = customInstance;

        prepareJS();
    }

    /**
     * Requires a global environment and a required script other than empty or "false". The field
     * wrapper is bound under the name field<hashCode> so that the baked script built from
     * requiredScript can refer to it by that name.
     */
    private void applyRuleRequired(CField field, String requiredScript) {
        JSCustomFieldWrapper jsCustomFieldWrapper = new JSCustomFieldWrapper(getServer(), field);
        if (globalEnvironment == null || TextUtils.isEmpty(requiredScript) || requiredScript.equalsIgnoreCase("false")) {
            return;
        }
        String fieldJSId = String.format(Locale.US, "field%d", field.hashCode());
        globalEnvironment.changeFieldOnRuntime(fieldJSId, jsCustomFieldWrapper);
        globalEnvironment.compileScript(COBakedJSScriptsFactory.getFieldRequiredScript(globalEnvironment, requiredScript, fieldJSId));
    }

    /**
     * Clears the first field whose id matches, then recurses into that field's own dependents, so
     * a chain A to B to C is cleared depth-first. An id with no matching field in listFields does
     * nothing.
     */
    private void clearDependentField(int id) {
        for (CField dependentField : listFields) {
            if (dependentField.getId() != id) continue;

            // A failed write is ignored so that clearing still reaches the dependents further down
            // the chain.
            try {
                makeFieldWrapper(dependentField).setValue(null);
            } catch (Exception ignored) {
                // Skip value setting
            }

            if (!dependentField.getDependentFields().isEmpty())
                clearDependentFields(dependentField);

            // Only the first field with this id is handled.
            break;
        }
    }

    private void clearDependentFields(CField field) {
        for (Integer dependentFieldId : field.getDependentFields()) {
            clearDependentField(dependentFieldId);
        }
    }

    /**
     * Every field carrying the alias is checked, and each one with dependents gets its dependents
     * cleared; the field itself keeps its value.
     */
    private void clearDependentFields(String alias) {
        for (CField field : listFields) {
            if (field.getAlias().equals(alias) && !field.getDependentFields().isEmpty())
                clearDependentFields(field);
        }
    }

    /**
     * Number.byteValue narrows without a range check, so 300 becomes 44; a null or non-number
     * value gives defValue.
     */
    private byte convertToByte(Object obj, byte defValue) {
        if (obj == null) return defValue;

        if (obj instanceof Number) {
            return ((Number) obj).byteValue();
        }

        return defValue;
    }

    /**
     * Creates a new CustomInstance from the current field values
     */
    private CustomInstance createNewCustomInstance() {
        // The new record takes a generated id, the device's current real time and a fill parameter
        // for each field that has a value, and it is marked CREATING with a CREATE offline edit.
        DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        int newCiId = Generation.newCustomInstanceID(DependencyInjector.getInstance(ConfigProviderImpl.class));
        long currentTime = deviceManager.getCurrentRealDate().getTime();
        List<CustomFillParameter> customFillParameterList = getCurrentFillParameters();
        CustomInstance instance = new CustomInstance(
                this.server,
                this.customObject.getId(),
                newCiId,
                currentTime,
                customFillParameterList,
                InstanceStatuses.CREATING
        );
        instance.setOfflineEdit(new OfflineEdit(OfflineEdit.Type.CREATE));
        return instance;
    }

    /**
     * Looks in the wrapper's fields first, then falls back to a copy from the custom object; the
     * copy is not added to listFields.
     */
    private CField findField(int id) {
        CField field = findFieldById(id);
        if (field != null) return field;
        return this.customObject.getCopyCustomFieldBy(id);
    }

    private CField findField(String alias) {
        CField field = findFieldByAlias(alias);
        if (field != null) return field;
        return this.customObject.getCopyCustomFieldBy(alias);
    }

    /**
     * Returns the id of the referenced custom object: from the field itself for REFERENCE, from
     * its reference value for GLOBAL_REFERENCE, and -1 for any other type or a missing global
     * reference value.
     */
    private int getCoId(CField field) {
        switch (field.getType()) {
            case REFERENCE: {
                CFReference referenceField = (CFReference) field;
                return referenceField.getCoID();
            }
            case GLOBAL_REFERENCE: {
                CFGlobalReference globalReferenceField = (CFGlobalReference) field;
                return globalReferenceField.getReferenceValue() != null ? globalReferenceField.getReferenceValue().coId.intValue() : -1;
            }
        }
        return -1;
    }

    /**
     * Fields with a null value are left out, so the list can be shorter than listFields.
     */
    private List<CustomFillParameter> getCurrentFillParameters() {
        List<CustomFillParameter> params = new ArrayList<>(this.listFields.size());
        for (CField field : this.listFields) {
            if (field.getValue() != null)
                params.add(new CustomFillParameter(field));
        }
        return params;
    }

    /**
     * Reads the record locally first. Only when it is not found does it sync it from the server
     * and read it again, which can still give null. A StatusException is logged and turned into
     * null.
     */
    @Nullable
    private CustomInstance getCustomInstance(String serverURL, int coId, int ciId) {
        try {
            CustomInstanceProvider provider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            CustomInstance customInstance = provider.getInstance(serverURL, coId, ciId);
            if (customInstance != null)
                return customInstance;
            provider.syncAndUpdateInstance(serverURL, ciId, coId);
            return provider.getInstance(serverURL, coId, ciId);
        } catch (StatusException se) {
            log.toError(se);
            return null;
        }
    }

    @Nullable
    private CustomObject getCustomObject(String serverURL, int coId) {
        try {
            COProvider provider = DependencyInjector.getInstance(COProviderImpl.class);
            // Asks the provider to build the object before reading it, so the read finds an object
            // that had not been loaded yet.
            provider.tryToBuildCO(coId, serverURL);
            return provider.getCustomBy(coId, serverURL);
        } catch (StatusException se) {
            log.toError(se);
            return null;
        }
    }

    /**
     * Reads the hidden __last_db_op field. If it is missing or not a number, convertToByte falls
     * back to Init.
     */
    private LastDbOperation getLastDbOperation() {
        Object lastDbOpObj = getValueByField("__last_db_op");
        byte lastDbValue = convertToByte(lastDbOpObj, LastDbOperation.Init.getValue());
        return LastDbOperation.fromByte(lastDbValue);
    }

    /**
     * Builds and runs a script such as rec_1.attributes = {'a':1,'b':'x'}; from a fresh
     * environment, which is released afterwards. With no fields the object is {}.
     */
    private void makeAttributes() {
        JSEnvironment environment = makeEnvironment();
        StringBuilder sb = new StringBuilder(nameInJS);
        sb.append(".attributes = {");
        for (int i = 0; i < listFields.size(); i++) {
            CField field = listFields.get(i);
            sb.append("'");
            sb.append(escapeJsStringLiteral(field.getAlias()));
            sb.append("':");
            // The value text is appended without escaping, so getValueAsPartOfString must already
            // give a valid JS literal; only the alias is escaped.
            sb.append(field.getValueAsPartOfString());
            // Puts a comma between entries but none after the last one.
            if (i < listFields.size() - 1)
                sb.append(",");
        }
        sb.append("};");
        environment.compileScript(sb.toString());
        environment.release();
    }

    /**
     * Makes text safe inside a single-quoted JS literal. Backslashes are doubled first, so the
     * backslashes added later are not doubled again: it's becomes it\'s. U+2028 and U+2029 are
     * escaped because ES5 treats them as line terminators, which end a string literal.
     */
    private static String escapeJsStringLiteral(String text) {
        if (text == null) return null;
        return text
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Wraps one attachment in a one-element list for the list overload.
     */
    public void addAttachments(CustomAttachment customAttachment) throws StatusException {
        addAttachments(new ArrayList<CustomAttachment>(1) {{
            add(customAttachment);
        }});
    }

    public void addAttachments(List<CustomAttachment> customAttachmentList) throws StatusException {
        // Each attachment is added to the in-memory record first, then the provider is asked to
        // duplicate it for the record; linkAttachments does the same but asks the provider to link
        // it instead.
        customInstance.addAttachments(customAttachmentList);

        CustomInstanceProvider customInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        for (CustomAttachment customAttachment : customAttachmentList)
            customInstanceProvider.duplicateAttachment(server, customInstance, customAttachment);
    }

    /**
     * Arrays.asList gives a fixed-size view of the array, which the list overload only iterates.
     */
    public void addAttachments(CustomAttachment[] customAttachmentArray) throws StatusException {
        addAttachments(Arrays.asList(customAttachmentArray));
    }

    /**
     * Replaces the wrapped record with a new CREATING one that holds the current field values; the
     * wrapper returned is this same object.
     */
    public JSCustomInstanceWrapper build() {
        this.customInstance = createNewCustomInstance();
        return this;
    }

    public void changeValue(String fieldAlias, Object newValue) throws Exception {
        changeValue(fieldAlias, newValue, null);
    }

    /**
     * Does nothing for an alias that is not among the wrapper's fields. Unlike setValueToField, it
     * does not pull a missing field from the custom object, and it writes through the wrapper's
     * changeValue rather than setValue.
     */
    public void changeValue(String fieldAlias, Object newValue, NativeFunction callback) throws Exception {
        JSCustomFieldWrapper fieldWrapper = makeFieldWrapper(fieldAlias);
        if (fieldWrapper == null) return;
        fieldWrapper.changeValue(newValue);

        // After the write, fields that depend on this alias are reset to null before the callback
        // runs, so the callback sees them cleared.
        clearDependentFields(fieldAlias);
        if (callback != null) {
            if (globalEnvironment != null) {
                // The callback runs in the global environment; it is not run at all when that
                // environment is missing.
                globalEnvironment.compileFunction(callback, (String) null);
            } else {
                LoggerFactory.getLogger(JSCustomInstanceWrapper.class).toError("No global environment to execute callbacks");
            }
        }
    }

    /**
     * Works like build: the current field values go into a new CREATING record with a new id,
     * which replaces the one this wrapper held.
     */
    public JSCustomInstanceWrapper copy() {
        this.customInstance = createNewCustomInstance();
        return this;
    }

    /**
     * Defines a JS function that calls getAttachmentsObjectsByField and turns each Java string
     * into a JS string with String(). It returns null when called without an argument or when the
     * Java side returns null, and returns an empty array unchanged.
     */
    public void defineGetAttachmentsByFieldMethod(JSEnvironment environment) {
        environment.compileScript(nameInJS + ".getAttachmentsByField = function(args){" +
                "   if(arguments.length == 0)" +
                "       return null;" +
                "   var array = " + nameInJS + ".getAttachmentsObjectsByField(arguments[0]);" +
                "   if(array == null)" +
                "        return null;" +
                "    if(array.length == 0)" +
                "        return array;" +
                "    var result = [];" +
                "    for(var i=0; i < array.length; i++)" +
                "        result[i] = String(array[i]);" +
                "    return result;" +
                "}");
    }

    public void defineInstanceSaver(InstanceSaver saver) {
        this.instanceSaver = saver;
    }

    /**
     * Linear search that returns the first field with an exact alias match, or null.
     */
    public CField findFieldByAlias(String alias) {
        for (CField field : this.listFields) {
            if (field.getAlias().equals(alias))
                return field;
        }
        return null;
    }

    public CField findFieldById(int id) {
        for (CField field : this.listFields) {
            if (field.getId() == id)
                return field;
        }
        return null;
    }

    /**
     * Returns the live list; changes made through it affect lookups and saves of this wrapper.
     */
    public List<CField> getAllCurrentFields() {
        return this.listFields;
    }

    public CustomAttachment[] getAttachments() {
        ArrayList<CustomAttachment> attachments = this.customInstance.getAttachments();
        CustomAttachment[] attachmentObjects = new CustomAttachment[attachments.size()];
        attachments.toArray(attachmentObjects);
        return attachmentObjects;
    }

    /**
     * Gives null for an unknown alias or a non-photo field. Otherwise it returns the file names of
     * the record's attachments tied to that field's id, possibly none.
     */
    public String[] getAttachmentsObjectsByField(String fieldAlias) {
        CField field = findFieldByAlias(fieldAlias);

        if (field == null || !field.isPhoto())
            return null;

        // Filtering works on a copy, so the record's own attachment list is left as it was.
        List<CustomAttachment> filteredAttachments = new ArrayList<>(this.customInstance.getAttachments());
        CollectionUtils.filter(filteredAttachments, COPredicates.attachmentsByFieldId(field.getId()));

        String[] attachments = new String[filteredAttachments.size()];
        for (int i = 0; i < filteredAttachments.size(); i++)
            attachments[i] = filteredAttachments.get(i).getFileName();

        return attachments;
    }

    /**
     * Rebuilds the attributes in JS on every call, so the result reflects the current field
     * values.
     */
    public Object getAttributes() {
        makeAttributes();
        return this.attributes;
    }

    public int getCiID() {
        return this.customInstance.getCiID();
    }

    public int getCoID() {
        return this.customObject.getId();
    }

    public CustomObject getCustomObject() {
        return this.customObject;
    }

    /**
     * Rebuilds the error array from the saver on every call.
     */
    public Object getErrors() {
        updateErrors();
        return this.errors;
    }

    public String getFieldAliasById(int id) {
        CField field = findField(id);
        return field != null ? field.getAlias() : null;
    }

    public String getFieldName(String fieldAlias) {
        return getFieldName(fieldAlias, "en");
    }

    /**
     * Resolves the alias to an id through the fields or the custom object, then reads the
     * translated name; an unknown alias gives null.
     */
    public String getFieldName(String fieldAlias, String locale) {
        CFBase field = findField(fieldAlias);
        if (field == null)
            return null;
        return getFieldNameById(field.getId(), locale);
    }

    public String getFieldNameById(int fieldId) {
        return getFieldNameById(fieldId, "en");
    }

    /**
     * Looks up the translation key fields.<id>.name, for example fields.12.name. It prefers the
     * requested locale, then en, and at last the field's name in the custom object; null if none
     * of these exist.
     */
    public String getFieldNameById(int fieldId, String locale) {
        RepositoryProvider repositoryProvider = DependencyInjector.getInstance(RepositoryProvider.class);
        Translation translation = repositoryProvider.getTranslationsRepository()
                .getBlocking(server, this.customObject.getId(), String.format("fields.%s.name", fieldId));

        if (translation != null) {
            if (translation.getValue().containsKey(locale))
                return (String) translation.getValue().get(locale);
            else {
                if (translation.getValue().containsKey("en"))
                    return (String) translation.getValue().get("en");
            }
        }

        // Try to get from CO
        CFSubject subject = this.customObject.getCopyCustomFieldBy(fieldId);
        return subject != null ? subject.getName() : null;
    }

    public CustomInstance getInstance() {
        return this.customInstance;
    }

    public String getModelAliasName() {
        return customObject.getAlias();
    }

    public Integer getModelId() {
        return getCoID();
    }

    /**
     * Returns the field's initial value as computed by its wrapper, or null for an unknown alias.
     */
    public Object getOldValueByField(String fieldAlias) {
        JSCustomFieldWrapper fieldWrapper = makeFieldWrapper(fieldAlias);
        return fieldWrapper == null ? null : fieldWrapper.calculateInitialValue();
    }

    /**
     * Gives the displayed text the field had at first. It works on a clone holding the initial
     * value and initial default, so the live field is not changed.
     */
    public Object getOldVisibleValueByField(String fieldAlias) {
        CField field = findFieldByAlias(fieldAlias);
        if (null == field) return null;

        CField fieldCopy;
        try {
            // A field that cannot be cloned gives null.
            fieldCopy = field.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }

        fieldCopy.setValue(field.getInitialValue());
        fieldCopy.setDefaultValue(field.getInitialDefaultValue());

        JSCustomFieldWrapper jsWrapper = makeFieldWrapper(fieldCopy);

        return jsWrapper.getVisualValue();
    }

    /**
     * The events listener, when set, builds the referenced record's wrapper; otherwise the
     * reference field is resolved locally. If the field is empty, not a reference or the record
     * cannot be loaded, the result is null.
     */
    public Object getReference(String refFieldAlias, String targetFieldAlias) {
        JSCustomInstanceWrapper wrapper;
        if (eventsListener != null) {
            wrapper = eventsListener.makeReferenceInstanceWrapper(refFieldAlias);
        } else {
            wrapper = makeReferenceInstanceWrapper(refFieldAlias);
        }
        if (null == wrapper) return null;

        Object result;
        CField field = wrapper.findFieldByAlias(targetFieldAlias);

        if (field != null) {
            // A real target field is read through JSFieldHelper. An alias that is not a field
            // falls back to getValueByField, so "id" gives the referenced record's id.
            result = JSFieldHelper.getValue(field);
        } else {
            result = wrapper.getValueByField(targetFieldAlias);
        }

        // Null becomes Undefined.instance, so scripts see undefined.
        return result != null ? result : Undefined.instance;
    }

    public String getServer() {
        return this.server;
    }

    public long getTime() {
        return this.customInstance.getTime();
    }

    /**
     * Gives the field's typed value, or null for an unknown alias.
     */
    public Object getValueByField(String fieldAlias) {
        CField field = findFieldByAlias(fieldAlias);

        Object value = field == null ? null : field.getValueBySpecifyType();

        // Try to get ID
        if ((field == null || value == null || value.equals("null")) && fieldAlias.equals("id")) {
            // The alias "id" falls back to the record id when no such field exists or its value is
            // null or the text "null".
            value = getCiID();
        }

        return value;
    }

    /**
     * An unknown alias gives an empty string, not null.
     */
    public Object getVisibleValueByField(String fieldAlias) {
        JSCustomFieldWrapper fieldWrapper = makeFieldWrapper(fieldAlias);
        return fieldWrapper == null ? "" : fieldWrapper.getVisualValue();
    }

    /**
     * Stops at the first changed field. Without a change proxy it is always false.
     */
    public boolean isChanged() {
        for (CField field : listFields) {
            if (isChanged(field.getAlias())) return true;
        }
        return false;
    }

    /**
     * Asks the change proxy whether the field's id changed; an unknown alias or a missing proxy
     * gives false.
     */
    public boolean isChanged(String fieldAlias) {
        JSCustomFieldWrapper field = makeFieldWrapper(fieldAlias);
        if (field != null && changedFieldProxy != null) {
            return changedFieldProxy.isIdChanged(field.getID());
        }
        return false;
    }

    /**
     * Needs a record to exist and to be marked as inserted.
     */
    public boolean isPersisted() {
        return customInstance != null && customInstance.isInserted();
    }

    public boolean isValid() {
        // If instance saver is not defined, consider the instance as valid
        if (instanceSaver == null) return true;
        return instanceSaver.isSavedSuccessfully();
    }

    public void linkAttachments(CustomAttachment customAttachment) throws StatusException {
        linkAttachments(new ArrayList<CustomAttachment>(1) {{
            add(customAttachment);
        }});
    }

    /**
     * The attachments are added to the record, and then each one is linked through the provider
     * instead of duplicated.
     */
    public void linkAttachments(List<CustomAttachment> customAttachmentList) throws StatusException {
        customInstance.addAttachments(customAttachmentList);

        CustomInstanceProvider customInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        for (CustomAttachment customAttachment : customAttachmentList)
            customInstanceProvider.linkAttachment(server, customInstance, customAttachment);
    }

    public void linkAttachments(CustomAttachment[] customAttachmentArray) throws StatusException {
        linkAttachments(Arrays.asList(customAttachmentArray));
    }

    /**
     * Each call makes a new wrapper and passes it the collaborators set at that moment; a wrapper
     * built before a setter call keeps the old value.
     */
    protected JSCustomFieldWrapper makeFieldWrapper(CField field) {
        JSCustomFieldWrapper fieldWrapper = new JSCustomFieldWrapper(this.server, field);
        fieldWrapper.setReferenceFieldsProvider(referenceFieldsProvider);
        fieldWrapper.setJsonSerializer(jsonSerializer);
        fieldWrapper.setChangedFieldProxy(changedFieldProxy);
        fieldWrapper.setJsActionListener(jsActionListener);
        fieldWrapper.setRefValueDelegate(refValueDelegate);
        return fieldWrapper;
    }

    public JSCustomFieldWrapper makeFieldWrapper(String fieldAlias) {
        CField field = findFieldByAlias(fieldAlias);
        return field != null ? makeFieldWrapper(field) : null;
    }

    /**
     * Registers this wrapper under nameInJS in a new environment; callers must release it when
     * they are done.
     */
    private JSEnvironment makeEnvironment() {
        return new JSEnvironmentCore.Builder(server)
                .insertJSField(nameInJS, this)
                .buildEnvironment();
    }

    /**
     * Loads the object, then the record, and stops with null if either is missing. The result
     * wraps only the record's dynamic fields.
     */
    private JSCustomInstanceWrapper makeInstanceWrapper(String serverURL, int coId, int ciId) {
        CustomObject customObject = getCustomObject(serverURL, coId);
        if (customObject == null)
            return null;
        CustomInstance ci = getCustomInstance(serverURL, coId, ciId);
        if (ci == null)
            return null;
        return new CustomInstanceWrapDelegate(customObject, serverURL, -1, null)
                .wrap(ci, CustomInstanceWrapDelegate.WrapFieldsMode.RECORD_DYNAMICS_ONLY);
    }

    /**
     * Needs a non-empty REFERENCE or GLOBAL_REFERENCE field. Its value is cast to Integer and used
     * as the referenced record's id.
     */
    JSCustomInstanceWrapper makeInstanceWrapper(CField field) {
        if (field == null || field.isEmpty()) {
            // Nothing to do with empty field
            return null;
        }
        if (field.getType() != CFType.REFERENCE && field.getType() != CFType.GLOBAL_REFERENCE) {
            // Nothing to do with non-ref field
            return null;
        }

        // Get coID from field
        int refCoId = getCoId(field);
        // Get ciID from field
        int refCiId = (Integer) field.getValueBySpecifyType();

        // The referenced record is looked up on this wrapper's own server.
        return makeInstanceWrapper(server, refCoId, refCiId);
    }

    private JSCustomInstanceWrapper makeReferenceInstanceWrapper(String referenceFieldAlias) {
        CField field = findFieldByAlias(referenceFieldAlias);
        return makeInstanceWrapper(field);
    }

    /**
     * Called once from the constructor. The name must be set first, because makeEnvironment and
     * the helper definition both use it.
     */
    private void prepareJS() {
        this.nameInJS = String.format("rec_%s", hashCode());
        JSEnvironment environment = localEnvironment != null
                ? localEnvironment
                : this.makeEnvironment();

        // A supplied environment is told about the wrapper here; a fresh one already got it
        // through the builder.
        if (localEnvironment != null)
            environment.changeFieldOnRuntime(this.nameInJS, this);

        this.defineGetAttachmentsByFieldMethod(environment);

        // Only the temporary environment is released; a supplied one stays owned by the caller.
        if (localEnvironment == null)
            environment.release();

        // Field wrappers created after this point resolve reference values through getReference.
        refValueDelegate = this::getReference;
    }

    /**
     * Init becomes Create and any other value becomes Update, so the first save writes Create and
     * the next one writes Update. Errors are logged and the save goes on.
     */
    private void setSaveLastDbOperation() {
        try {
            LastDbOperation startDbOp = getLastDbOperation();
            LastDbOperation newDbOp = startDbOp == LastDbOperation.Init ? LastDbOperation.Create : LastDbOperation.Update;
            setValueToField("__last_db_op", newDbOp.getValue());
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * The last operation is stamped before saving so that the record the saver stores carries it.
     */
    public void save() {
        if (instanceSaver != null) {
            setSaveLastDbOperation();
            instanceSaver.saveInstance();
        } else {
            LoggerFactory.getLogger(JSCustomInstanceWrapper.class).toError("instance.save() called, but saver is not defined");
        }
    }

    public boolean saveLocally() {
        return saveLocally(false);
    }

    /**
     * Returns the saver's success flag after the local save; with no saver it logs and returns
     * false.
     */
    public boolean saveLocally(boolean onlyIfNoErrors) {
        if (instanceSaver != null) {
            setSaveLastDbOperation();
            instanceSaver.saveInstanceLocally(onlyIfNoErrors);
            return instanceSaver.isSavedSuccessfully();
        }
        LoggerFactory.getLogger(JSCustomInstanceWrapper.class).toError("instance.saveLocally() called, but saver is not defined");
        return false;
    }

    public void setChangedFieldProxy(ChangedFieldProxy changedFieldProxy) {
        this.changedFieldProxy = changedFieldProxy;
    }

    public void setEventsListener(EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    public void setGlobalEnvironment(JSEnvironment globalEnvironment) {
        this.globalEnvironment = globalEnvironment;
    }

    public void setJsActionListener(JSActionListener jsActionListener) {
        this.jsActionListener = jsActionListener;
    }

    public void setJsonSerializer(JsonSerializer jsonSerializer) {
        this.jsonSerializer = jsonSerializer;
    }

    public void setReferenceFieldsProvider(ReferenceFieldsProvider referenceFieldsProvider) {
        this.referenceFieldsProvider = referenceFieldsProvider;
    }

    public void setValidateFieldsListener(ValidateFieldsListener validateFieldsListener) {
        this.validateFieldsListener = validateFieldsListener;
    }

    public void setValueToField(String fieldAlias, Object newValue) throws Exception {
        setValueToField(fieldAlias, newValue, null);
    }

    /**
     * Falls back to a copy of the field from the custom object and appends it to listFields, so
     * later lookups and saves see it; listFields must therefore support add.
     */
    public void setValueToField(String fieldAlias, Object newValue, NativeFunction callback) throws Exception {
        CField field = findFieldByAlias(fieldAlias);
        if (field == null) {
            field = customObject.getCopyCustomFieldBy(fieldAlias);
            if (field != null) {
                this.listFields.add(field);
            }
        }

        // Nothing is written when the alias is neither a wrapper field nor a field of the custom
        // object.
        if (field == null) {
            log.toError(String.format(Locale.US, "Cannot set value '%s' to field '%s', no field found in wrapper", newValue, fieldAlias));
            return;
        }

        JSCustomFieldWrapper fieldWrapper = makeFieldWrapper(field);
        fieldWrapper.setValue(newValue);
        // Dependent fields are cleared after the write and before the callback, the same order as
        // in changeValue.
        clearDependentFields(fieldAlias);
        if (callback != null) {
            if (globalEnvironment != null) {
                globalEnvironment.compileFunction(callback, (String) null);
            } else {
                log.toError("No global environment to execute callbacks");
            }
        }
    }

    /**
     * Routes through changeValue, so an alias that is not among the wrapper's fields is ignored.
     */
    public void setValueToFieldWithUiRules(String fieldAlias, Object newValue) throws Exception {
        changeValue(fieldAlias, newValue);
    }

    /**
     * With no saver there is nothing to submit, and the call reports success.
     */
    public boolean submit() {
        if (instanceSaver == null) return true;
        return instanceSaver.submit();
    }

    /**
     * The saver builds an updated wrapper from the JS object, which is saved locally only if it
     * has no errors. That new wrapper is returned, not this one.
     */
    public JSCustomInstanceWrapper update(NativeObject newFieldsValue) {
        if (this.instanceSaver != null) {
            JSCustomInstanceWrapper updateInstance = instanceSaver.update(this, newFieldsValue);
            // Persist the updated record to the local DB
            updateInstance.saveLocally(true);
            return updateInstance;
        }
        return this;
    }

    /**
     * Compiles a script such as rec_1.errors = ['a', 'b'] in a temporary environment. With no
     * saver the array is empty.
     */
    private void updateErrors() {
        JSEnvironment environment = makeEnvironment();
        StringBuilder sb = new StringBuilder(nameInJS);
        sb.append(".errors = [");
        if (instanceSaver != null) {
            List<String> errors = instanceSaver.getErrors();
            for (int i = 0; i < errors.size(); i++) {
                String error = errors.get(i);
                sb.append("'");
                // Escape the message so it stays a single JS string literal
                sb.append(escapeJsStringLiteral(error));
                sb.append("'");
                // The separator is left out after the last message.
                if (i < errors.size() - 1)
                    sb.append(", ");
            }
        }
        sb.append("]");
        environment.compileScript(sb.toString());
        environment.release();
    }

    /**
     * Fails fast with a NullPointerException, so the rest of the class can use these two without
     * null checks.
     */
    private void validate(CustomObject customObject, List<CField> listFields) {
        Objects.requireNonNull(customObject, "Custom object can not be null");
        Objects.requireNonNull(listFields, "List<Field> can not be null");
    }

    /**
     * Checks fields in list order and stops at the first problem, so the listener hears about at
     * most one field and the method returns false. With no problems it returns true.
     */
    public boolean validateFields() {
        boolean isValid = true;
        for (CField field : this.listFields) {
            String requiredScript = field.getRequiredScript();

            // Only script rules are applied; a literal true or false, or an empty rule, is
            // skipped, and so is any field whose mandatory flag was changed by hand.
            if (!field.isManuallyChangedMandatory()) {
                if (!TextUtils.isEmpty(requiredScript) && !requiredScript.equalsIgnoreCase("false") && !requiredScript.equalsIgnoreCase("true")) {
                    applyRuleRequired(field, requiredScript);
                }
            }

            // A mandatory field with no value makes the record invalid.
            if (field.isMandatory() && field.isEmpty()) {
                isValid = false;
                LoggerFactory.getLogger(JSCustomInstanceWrapper.class).toError(String.format("Need to set value for field %s", field.getAlias()));
                if (validateFieldsListener != null) {
                    validateFieldsListener.onFoundInvalidField();
                }
                break;
            }

            // Text longer than its maximum fails: with a maximum of 10, a 12-character value calls
            // onFoundLongText with the field's name.
            if (field.getType() == CFType.TEXT && !field.isEmpty()) {
                CFText cfText = (CFText) field;
                if (cfText.getValue().length() > cfText.getMaxLength()) {
                    isValid = false;
                    LoggerFactory.getLogger(JSCustomInstanceWrapper.class).toError(String.format("Need to set value for field %s", field.getAlias()));
                    if (validateFieldsListener != null) {
                        validateFieldsListener.onFoundLongText(cfText.getName());
                    }
                    break;
                }
            }
        }

        return isValid;
    }

    /**
     * Does the saving for this wrapper; save, saveLocally, isValid, getErrors, submit and update
     * all delegate to it when it is set.
     */
    public interface InstanceSaver {

        void saveInstance();

        void saveInstanceLocally(boolean onlyIfNoErrors);

        String getErrorsString();

        boolean isSavedSuccessfully();

        List<String> getErrors();

        boolean submit();

        JSCustomInstanceWrapper update(JSCustomInstanceWrapper oldWrapper, NativeObject newFields);
    }

    /**
     * Lets a host build reference wrappers its own way; getReference uses it before its own
     * lookup.
     */
    public interface EventsListener {
        JSCustomInstanceWrapper makeReferenceInstanceWrapper(String referenceFieldAlias);
    }

    /**
     * Told by validateFields about the first failure only: a missing mandatory value or text that
     * is too long.
     */
    public interface ValidateFieldsListener {
        void onFoundInvalidField();

        void onFoundLongText(String fieldName);
    }
}
