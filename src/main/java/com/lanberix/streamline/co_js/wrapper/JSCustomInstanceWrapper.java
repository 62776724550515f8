/*
 * Exposes one custom-object record (a CustomInstance plus the CField list being edited) to Rhino
 * JavaScript, bound under a generated variable name so scripts can read, change, validate and save
 * it. The constructor registers the wrapper in a JS environment and defines a script-side
 * getAttachmentsByField helper, while getAttributes and getErrors rebuild their public fields on
 * each call by compiling an assignment script in a fresh environment. Field reads and writes go
 * through short-lived JSCustomFieldWrapper objects that receive the collaborators set through the
 * setters, so those setters should be called before fields are touched. Reference fields are
 * resolved by loading the referenced object and record through injected providers and wrapping
 * them in another instance of this class. Saving, errors and submission are delegated to an
 * optional InstanceSaver.
 */
package com.lanberix.streamline.co_js.wrapper;

import android.text.TextUtils;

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
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.field.LastDbOperation;
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory;
import com.lanberix.streamline.co_js.ChangedFieldProxy;
import com.lanberix.streamline.co_js.JSActionListener;
import com.lanberix.streamline.co_js.JSFieldHelper;
import com.lanberix.streamline.co_js.JsonSerializer;
import com.lanberix.streamline.co_js.ReferenceFieldsProvider;
import com.lanberix.streamline.co_js.delegates.CustomInstanceWrapDelegate;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.Translation;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.TranslationsRepository;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.utils.Generation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Undefined;

public final class JSCustomInstanceWrapper {

    private static final Logger log = LoggerFactory.getLogger(JSCustomInstanceWrapper.class);
    private final String server;
    private final CustomObject customObject;
    private final List<CField> listFields;
    private final JSEnvironment localEnvironment;
    /**
     * Public so that compiled scripts can assign them: attributes and errors are overwritten by
     * getAttributes and getErrors, and getAttachmentsByField is set to a JS function in prepareJS.
     */
    public Object attributes;
    public Object errors;
    public Object getAttachmentsByField;
    public Object oldValues;
    /**
     * Name this wrapper is bound to in every environment it builds, such as rec_12345 for a hash
     * code of 12345; every generated script refers to the record through it.
     */
    private String nameInJS;
    private JsonSerializer jsonSerializer;
    /**
     * Environment that runs change callbacks and required-field scripts; while it is null,
     * callbacks are only logged and required scripts are skipped.
     */
    private JSEnvironment globalEnvironment;
    private ReferenceFieldsProvider referenceFieldsProvider;
    private ChangedFieldProxy changedFieldProxy;
    private ValidateFieldsListener validateFieldsListener;
    private InstanceSaver instanceSaver;
    private JSActionListener jsActionListener;
    /**
     * Not final because build and copy replace it with a freshly created record.
     */
    private CustomInstance customInstance;
    private EventsListener eventsListener;
    /**
     * Set to getReference and handed to every field wrapper, so reference values are resolved
     * through this record.
     */
    private JSCustomFieldWrapper.RefValueDelegate refValueDelegate;

    public JSCustomInstanceWrapper(String server, CustomObject customObject, List<CField> listFields, CustomInstance instance) {
        this(server, customObject, null, listFields, instance);
    }

    /**
     * Checks the arguments first, then assigns every field before prepareJS, because that method
     * reads server when it builds an environment and binds this object into it.
     */
    public JSCustomInstanceWrapper(String server, CustomObject customObject, JSEnvironment localEnvironment, List<CField> listFields, CustomInstance customInstance) {
        validate(customObject, listFields);
        this.server = server;
        this.customObject = customObject;
        this.localEnvironment = localEnvironment;
        this.listFields = listFields;
        this.customInstance = customInstance;
        prepareJS();
    }

    private void validate(CustomObject customObject, List<CField> listFields) {
        if (customObject == null) throw new NullPointerException("Custom object can not be null");
        if (listFields == null) throw new NullPointerException("List<Field> can not be null");
    }

    private void prepareJS() {
        // The class does not override hashCode, so the name follows the object's identity hash; a
        // hash of 1234 gives rec_1234.
        nameInJS = String.format("rec_%s", hashCode());

        JSEnvironment jsEnvironment;
        // With no caller environment, a temporary one is built just to define the helper function
        // and is released right after; a caller-supplied environment is only extended and left to
        // its owner to release.
        if (localEnvironment == null) {
            jsEnvironment = makeEnvironment();
        } else {
            // insert variable to current environment
            jsEnvironment = localEnvironment;
            jsEnvironment.changeFieldOnRuntime(nameInJS, this);
        }

        defineGetAttachmentsByFieldMethod(jsEnvironment);

        if (localEnvironment == null) {
            jsEnvironment.release();
        }

        refValueDelegate = this::getReference;
    }

    public void setGlobalEnvironment(JSEnvironment env) {
        globalEnvironment = env;
    }

    public String getServer() {
        return server;
    }

    public int getCoID() {
        return customObject.getId();
    }

    public CustomObject getCustomObject() {
        return customObject;
    }

    public int getCiID() {
        return customInstance.getCiID();
    }

    public long getTime() {
        return customInstance.getTime();
    }

    public CustomInstance getInstance() {
        return customInstance;
    }

    public List<CField> getAllCurrentFields() {
        return listFields;
    }

    /**
     * @return all attachments, incl. duplicated
     */
    public CustomAttachment[] getAttachments() {
        // Copies the instance's list into a new array, keeping duplicates and order.
        ArrayList<CustomAttachment> attachmentsArrayList = customInstance.getAttachments();
        CustomAttachment[] attachmentsElements = new CustomAttachment[attachmentsArrayList.size()];
        attachmentsArrayList.toArray(attachmentsElements);
        return attachmentsElements;
    }

    /**
     * The single-attachment and array forms wrap their input in a list and share the list version.
     */
    public void addAttachments(CustomAttachment attachment) throws StatusException {
        List<CustomAttachment> wrap = new ArrayList<CustomAttachment>(1) {{
            add(attachment);
        }};
        addAttachments(wrap);
    }

    public void addAttachments(CustomAttachment[] attachments) throws StatusException {
        addAttachments(Arrays.asList(attachments));
    }

    /**
     * Attachments are added to the in-memory instance first, then each is passed to the provider's
     * duplicateAttachment with this server and instance; a StatusException stops the loop after
     * the earlier attachments were already handed over.
     */
    public void addAttachments(List<CustomAttachment> attachments) throws StatusException {
        customInstance.addAttachments(attachments);
        CustomInstanceProvider ciProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        for (CustomAttachment attachment : attachments) {
            ciProvider.duplicateAttachment(server, customInstance, attachment);
        }
    }

    public void linkAttachments(CustomAttachment attachment) throws StatusException {
        List<CustomAttachment> wrap = new ArrayList<CustomAttachment>(1) {{
            add(attachment);
        }};
        linkAttachments(wrap);
    }

    public void linkAttachments(CustomAttachment[] attachments) throws StatusException {
        linkAttachments(Arrays.asList(attachments));
    }

    /**
     * Same flow as addAttachments, except each attachment goes to the provider's linkAttachment.
     */
    public void linkAttachments(List<CustomAttachment> attachments) throws StatusException {
        customInstance.addAttachments(attachments);

        CustomInstanceProvider ciProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        for (CustomAttachment attachment : attachments) {
            ciProvider.linkAttachment(server, customInstance, attachment);
        }
    }

    /**
     * Each call builds a new environment holding only this wrapper under nameInJS; callers release
     * it after compiling.
     */
    private JSEnvironment makeEnvironment() {
        return new JSEnvironmentCore.Builder(server)
                .insertJSField(nameInJS, this)
                .buildEnvironment();
    }

    public Object getAttributes() {
        makeAttributes();
        return attributes;
    }

    /**
     * For fields aliased a and b this generates rec_7.attributes = {'a':<a value>,'b':<b value>};
     * and commas go only between entries, so no fields gives {}. Aliases are escaped as
     * single-quoted keys, but getValueAsPartOfString output is spliced in as-is, so it must
     * already be a valid JS expression.
     */
    private void makeAttributes() {
        JSEnvironment jsEnvironment = makeEnvironment();
        StringBuilder script = new StringBuilder();
        script.append(nameInJS)
                .append(".attributes").append(" = {");
        for (int iter = 0; iter < listFields.size(); iter++) {
            CField currField = listFields.get(iter);
            script.append("'").append(escapeSingleQuoted(currField.getAlias())).append("'")
                    .append(":")
                    .append(currField.getValueAsPartOfString());
            if (iter < listFields.size() - 1) {
                script.append(",");
            }
        }
        script.append("};");
        jsEnvironment.compileScript(script.toString());
        jsEnvironment.release();
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes and line breaks are not
     * doubled again; it's becomes it\'s and a\b becomes a\\b. U+2028 and U+2029 are escaped
     * because older JS engines treat them as line terminators inside string literals.
     */
    private static String escapeSingleQuoted(String value) {
        if (value == null) {
            return null;
        }
        // escape for a single-quoted JS string literal
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Looks only in the wrapper's own field list. For the alias id, a missing field, a null value
     * or the string "null" is replaced with the record's ciID, so scripts get an id even when no
     * id field is loaded.
     */
    public Object getValueByField(String alias) {
        CField field = findFieldByAlias(alias);
        Object value = field == null ? null : field.getValueBySpecifyType();
        if ((field == null || value == null || (value.equals("null"))) && alias.equals("id")) {
            value = getCiID();
        }
        return value;
    }

    /**
     * Unknown aliases return null; otherwise the field wrapper derives the value the field started
     * with.
     */
    public Object getOldValueByField(String alias) {
        JSCustomFieldWrapper fieldWrapper = makeFieldWrapper(alias);
        return fieldWrapper == null ? null : fieldWrapper.calculateInitialValue();
    }

    public String getFieldName(String alias) {
        return getFieldName(alias, "en");
    }

    /**
     * Resolves the alias against the wrapper's fields and then the object's definition, and names
     * the field through its id.
     */
    public String getFieldName(String alias, String locale) {
        CField field = findField(alias);
        if (field == null) return null;
        int id = field.getId();

        return getFieldNameById(id, locale);
    }

    private CField findField(String alias) {
        CField field = findFieldByAlias(alias);
        if (field != null) return field;

        return customObject.getCopyCustomFieldBy(alias);
    }
    
    public String getFieldNameById(int fieldId) {
        return getFieldNameById(fieldId, "en");
    }
    
    /**
     * Looks up the translation keyed fields.<id>.name for this object, so field 17 uses
     * fields.17.name. The requested locale wins, then en, then the plain name from the object's
     * definition; null comes back only when no translation matches and the object has no field
     * with that id.
     */
    public String getFieldNameById(int fieldId, String locale) {

        TranslationsRepository translationsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getTranslationsRepository();
        Translation rt = translationsRepository.getBlocking(server, customObject.getId(), String.format("fields.%s.name", fieldId));

        if (rt != null) {
            if (rt.getValue().containsKey(locale)) {
                return rt.getValue().get(locale);
            }
            if (rt.getValue().containsKey("en")) {
                return rt.getValue().get("en");
            }
        }

        CField field = customObject.getCopyCustomFieldBy(fieldId);
        if (field == null) {
            return null;
        }
        return field.getName();
    }

    public String getFieldAliasById(int id) {
        CField field = findField(id);
        return field == null ? null : field.getAlias();
    }

    private CField findField(int id) {
        CField field = findFieldById(id);
        if (field != null) return field;

        return customObject.getCopyCustomFieldBy(id);
    }

    /**
     * The JS function takes a field alias, calls getAttachmentsObjectsByField and converts each
     * Java string into a JS String so scripts get native strings. No argument or a null Java
     * result gives null, and an empty array is returned as is.
     */
    public void defineGetAttachmentsByFieldMethod(JSEnvironment jsEnvironment) {
        String script = nameInJS + ".getAttachmentsByField = function(args){" +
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
                "}";
        jsEnvironment.compileScript(script);
    }

    /**
     * Resolves the record referenced by the field alias, preferring the EventsListener's resolver
     * when one is set, then reads fieldAlias from it. A field present in that wrapper is read
     * through JSFieldHelper; otherwise getValueByField answers, which still maps id to the
     * referenced record's ciID. A null result becomes Undefined, so scripts see undefined rather
     * than null.
     */
    public Object getReference(String alias, String fieldAlias) {

        JSCustomInstanceWrapper instanceWrapper = eventsListener != null ? eventsListener.makeReferenceInstanceWrapper(alias)
                : makeReferenceInstanceWrapper(alias);
        if (instanceWrapper == null) {
            return null;
        }

        CField field = instanceWrapper.findFieldByAlias(fieldAlias);
        Object result;
        if (field != null) {
            result = JSFieldHelper.getValue(field);
        } else {
            result = instanceWrapper.getValueByField(fieldAlias);
        }

        return result == null ? Undefined.instance : result;
    }

    private JSCustomInstanceWrapper makeReferenceInstanceWrapper(String alias) {
        CField refField = findFieldByAlias(alias);
        return makeInstanceWrapper(refField);
    }

    /**
     * Only non-empty REFERENCE or GLOBAL_REFERENCE fields lead anywhere; the field value is read
     * as the referenced record's ciid, and the object id comes from getCoId.
     */
    JSCustomInstanceWrapper makeInstanceWrapper(CField refField) {

        if (refField == null || refField.isEmpty() || (refField.getType() != CFType.REFERENCE && refField.getType() != CFType.GLOBAL_REFERENCE)) {
            return null;
        }

        int coID = getCoId(refField);
        int ciid = (int) refField.getValueBySpecifyType();

        return makeInstanceWrapper(server, coID, ciid);
    }

    /**
     * A global reference without a reference value, and any other type, gives -1, which is still
     * passed on to the object lookup.
     */
    private int getCoId(CField refField) {
        switch (refField.getType()) {
            case REFERENCE:
                return ((CFReference) refField).getCoID();
            case GLOBAL_REFERENCE:
                return ((CFGlobalReference) refField).getReferenceValue() != null
                        ? ((CFGlobalReference) refField).getReferenceValue().coId
                        : -1;
            default:
                return -1;
        }
    }

    /**
     * Both the object and the record must be found; the record is then wrapped through
     * CustomInstanceWrapDelegate in RECORD_DYNAMICS_ONLY mode, producing a separate wrapper with
     * its own JS name.
     */
    private JSCustomInstanceWrapper makeInstanceWrapper(String server, int refFieldCoId, int ciid) {
        CustomObject refCustomObject = getCustomObject(server, refFieldCoId);
        if (refCustomObject != null) {
            CustomInstance refCustomInstance = getCustomInstance(server, refFieldCoId, ciid);

            if (refCustomInstance != null) {
                CustomInstanceWrapDelegate wrapDelegate = new CustomInstanceWrapDelegate(refCustomObject, server, -1, null);
                return wrapDelegate.wrap(refCustomInstance, CustomInstanceWrapDelegate.WrapFieldsMode.RECORD_DYNAMICS_ONLY);
            }
        }
        return null;
    }

    /**
     * Asks the provider to build the object before reading it; a StatusException is logged and
     * reported as null.
     */
    private CustomObject getCustomObject(String server, int coID) {
        try {
            COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            coProvider.tryToBuildCO(coID, server);
            return coProvider.getCustomBy(coID, server);
        } catch (StatusException e) {
            log.toError(e);
            return null;
        }
    }

    /**
     * The local copy is used when present; otherwise the record is synced for this server and read
     * again, and a record still missing gives null.
     */
    private CustomInstance getCustomInstance(String server, int coID, int ciid) {
        try {
            CustomInstanceProvider ciProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);

            CustomInstance customInstance = ciProvider.getInstance(server, coID, ciid);
            if (customInstance != null) {
                return customInstance;
            }

            ciProvider.syncAndUpdateInstance(server, ciid, coID);

            return ciProvider.getInstance(server, coID, ciid);
        } catch (StatusException e) {
            log.toError(e);
            return null;
        }
    }

    public Object getErrors() {
        updateErrors();
        return errors;
    }

    /**
     * For errors x and it's this produces rec_7.errors = ['x', 'it\'s'], and without a saver the
     * array is empty. A null entry is appended by StringBuilder as the text null, so it reaches JS
     * as the string 'null'.
     */
    private void updateErrors() {
        JSEnvironment jsEnvironment = makeEnvironment();
        StringBuilder script = new StringBuilder();
        script.append(nameInJS)
                .append(".errors").append(" = [");
        if (instanceSaver != null) {
            List<String> errorsList = instanceSaver.getErrors();
            for (int iter = 0; iter < errorsList.size(); iter++) {
                String error = errorsList.get(iter);
                if (error != null) {
                    error = escapeSingleQuoted(error);
                }
                script.append("'").append(error).append("'");
                if (iter < errorsList.size() - 1) {
                    script.append(", ");
                }
            }
        }
        script.append("]");
        jsEnvironment.compileScript(script.toString());
        jsEnvironment.release();
    }

    /**
     * Without a saver a record counts as valid; otherwise the saver's last save outcome decides.
     */
    public boolean isValid() {
        if (instanceSaver == null) {
            return true;
        }

        return instanceSaver.isSavedSuccessfully();
    }

    public void defineInstanceSaver(InstanceSaver instanceSaver) {
        this.instanceSaver = instanceSaver;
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

    public void setChangedFieldProxy(ChangedFieldProxy changedFieldProxy) {
        this.changedFieldProxy = changedFieldProxy;
    }

    public void setValidateFieldsListener(ValidateFieldsListener validateFieldsListener) {
        this.validateFieldsListener = validateFieldsListener;
    }

    public void setEventsListener(EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    /**
     * Unknown aliases give an empty string rather than null.
     */
    public Object getVisibleValueByField(String alias) {
        JSCustomFieldWrapper fieldWrapper = makeFieldWrapper(alias);
        return fieldWrapper == null ? "" : fieldWrapper.getVisualValue();
    }

    /**
     * Works on a clone carrying the initial value and initial default value, so the display form
     * of the old value is computed without altering the live field. Unknown aliases and failed
     * clones give null.
     */
    public Object getOldVisibleValueByField(String alias) {
        final CField existingField = findFieldByAlias(alias);
        if (existingField == null) {
            return null;
        }

        CField fieldWithInitialValue;
        try {
            fieldWithInitialValue = existingField.clone();
        } catch (CloneNotSupportedException clEx) {
            return null;
        }
        fieldWithInitialValue.setValue(existingField.getInitialValue());
        fieldWithInitialValue.setDefaultValue(existingField.getInitialDefaultValue());

        JSCustomFieldWrapper fieldWrapper = makeFieldWrapper(fieldWithInitialValue);
        return fieldWrapper.getVisualValue();
    }

    public void setValueToField(String alias, Object value) throws Exception {
        setValueToField(alias, value, null);
    }

    /**
     * A field missing from the wrapper but defined on the object is copied from the definition and
     * appended to listFields, so the list passed to the constructor must accept additions. After
     * the value is written, fields depending on this alias are cleared, and the callback runs last
     * in the global environment; without one it is only logged.
     */
    public void setValueToField(String alias, Object value, NativeFunction callback) throws Exception {
        CField field = findFieldByAlias(alias);
        if (field == null) {
            field = customObject.getCopyCustomFieldBy(alias);
            if (field != null) {
                listFields.add(field);
            }
        }
        if (field == null) {
            log.toError(String.format(Locale.US, "Cannot set value '%s' to field '%s', no field found in wrapper", value, alias));
            return;
        }

        JSCustomFieldWrapper fieldWrapper = makeFieldWrapper(field);
        fieldWrapper.setValue(value);

        clearDependentFields(alias);

        if (callback != null) {
            if (globalEnvironment != null) {
                globalEnvironment.compileFunction(callback, (String) null);
            } else {
                log.toError("No global environment to execute callbacks");
            }
        }
    }

    /**
     * Delegates to changeValue, which uses the field wrapper's changeValue instead of setValue and
     * ignores aliases not already in the wrapper.
     */
    public void setValueToFieldWithUiRules(String alias, Object value) throws Exception {
        changeValue(alias, value);
    }

    /**
     * Every field with this alias that has dependents starts a clearing pass.
     */
    private void clearDependentFields(String fieldAlias) {
        for (CField currField : listFields) {
            if (!currField.getAlias().equals(fieldAlias) || currField.getDependentFields().isEmpty()) {
                continue;
            }
            clearDependentFields(currField);
        }
    }

    private void clearDependentFields(CField currField) {
        for (Integer id : currField.getDependentFields()) {
            clearDependentField(id);
        }
    }

    /**
     * Clears the first field with the given id, then its own dependents recursively, so with A ->
     * B -> C, changing A empties both B and C. An exception while clearing one field is swallowed
     * so the rest of the chain is still processed.
     */
    private void clearDependentField(int id) {
        for (CField dependentField : listFields) {
            if (dependentField.getId() != id) {
                continue;
            }
            try {
                JSCustomFieldWrapper fieldWrapper = makeFieldWrapper(dependentField);
                fieldWrapper.setValue(null);
            } catch (Exception ignored) {
            }

            if (!dependentField.getDependentFields().isEmpty()) {
                clearDependentFields(dependentField);
            }

            break;
        }

    }

    /**
     * Needs a ChangedFieldProxy; without one, or for an unknown alias, the answer is false. The
     * check is by field id, not alias.
     */
    public boolean isChanged(String alias) {
        JSCustomFieldWrapper fieldWrapper = makeFieldWrapper(alias);
        return fieldWrapper != null
                && changedFieldProxy != null
                && changedFieldProxy.isIdChanged(fieldWrapper.getID());
    }

    public boolean isChanged() {
        for (CField field : listFields) {
            if (isChanged(field.getAlias())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fields are checked in list order and the first failure returns false, so later fields and
     * their required scripts are not evaluated. A required script that is an expression rather
     * than empty, true or false is run before the mandatory check, unless the mandatory flag was
     * changed manually.
     */
    public boolean validateFields() {
        for (CField field : listFields) {
            String required = field.getRequiredScript();
            if (!field.isManuallyChangedMandatory() && !TextUtils.isEmpty(required) && !required.equalsIgnoreCase("false") && !required.equalsIgnoreCase("true")) {
                applyRuleRequired(field, required);
            }

            // simple case with field_mandatory rule
            if (field.isMandatory() && field.isEmpty()) {

                log.toError(String.format("Need to set value for field %s", field.getAlias()));
                if (validateFieldsListener != null) {
                    validateFieldsListener.onFoundInvalidField();
                }
                return false;
            } else if (field.getType() == CFType.TEXT && !field.isEmpty()) {
                CFText cfText = (CFText) field;
                if (cfText.getValue().length() > cfText.getMaxLength()) {
                    log.toError(String.format("Need to set value for field %s", field.getAlias()));
                    if (validateFieldsListener != null) {
                        validateFieldsListener.onFoundLongText(cfText.getName());
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Binds a wrapper of the field as field<hashCode>, such as field4321, in the global
     * environment and compiles the baked required-field script built around the given script.
     * Nothing runs without a global environment or for an empty or false script.
     */
    private void applyRuleRequired(CField field, String script) {
        JSCustomFieldWrapper fieldCopy = new JSCustomFieldWrapper(getServer(), field);
        if (globalEnvironment == null || TextUtils.isEmpty(script) || (script.equalsIgnoreCase("false"))) {
            return;
        }

        String fieldName = String.format(Locale.US, "field%d", field.hashCode());
        globalEnvironment.changeFieldOnRuntime(fieldName, fieldCopy);
        globalEnvironment.compileScript(COBakedJSScriptsFactory.getFieldRequiredScript(globalEnvironment, script, fieldName));
    }

    public CField findFieldByAlias(String fieldAlias) {
        for (CField currField : listFields) {
            if (currField.getAlias().equals(fieldAlias)) {
                return currField;
            }
        }
        return null;
    }

    public CField findFieldById(int id) {
        for (CField currField : listFields) {
            if (currField.getId() == id) {
                return currField;
            }
        }
        return null;
    }

    public JSCustomFieldWrapper makeFieldWrapper(String alias) {
        CField field = findFieldByAlias(alias);
        return field == null ? null : makeFieldWrapper(field);
    }

    /**
     * Each call creates a new wrapper that shares this record's collaborators; collaborators set
     * later reach only wrappers created afterwards.
     */
    protected JSCustomFieldWrapper makeFieldWrapper(CField field) {
        JSCustomFieldWrapper resultWrapper = new JSCustomFieldWrapper(server, field);
        resultWrapper.setReferenceFieldsProvider(referenceFieldsProvider);
        resultWrapper.setJsonSerializer(jsonSerializer);
        resultWrapper.setChangedFieldProxy(changedFieldProxy);
        resultWrapper.setJsActionListener(jsActionListener);
        resultWrapper.setRefValueDelegate(refValueDelegate);
        return resultWrapper;
    }

    public void changeValue(String alias, Object newValue) throws Exception {
        changeValue(alias, newValue, null);
    }

    /**
     * Returns silently when the alias is not in the wrapper, unlike setValueToField. After the
     * change, dependents are cleared and the callback runs in the global environment.
     */
    public void changeValue(String alias, Object newValue, NativeFunction callback) throws Exception {
        JSCustomFieldWrapper fieldWrapper = makeFieldWrapper(alias);
        if (fieldWrapper == null) return;
        fieldWrapper.changeValue(newValue);

        clearDependentFields(alias);

        if (callback != null) {
            if (globalEnvironment != null) {
                globalEnvironment.compileFunction(callback, (String) null);
            } else {
                LoggerFactory.getLogger(JSCustomInstanceWrapper.class).toError("No global environment to execute callbacks");
            }
        }
    }

    /**
     * Only photo fields are matched; other or unknown fields give null. The instance's list is
     * copied before filtering by field id, so the record itself is not changed, and file names are
     * returned in list order.
     */
    public String[] getAttachmentsObjectsByField(String alias) {
        CField field = findFieldByAlias(alias);
        if (field == null || !field.isPhoto()) return null;

        List<CustomAttachment> filtered = new ArrayList<>(customInstance.getAttachments());
        CollectionUtils.filter(filtered, COPredicates.attachmentsByFieldId(field.getId()));

        String[] result = new String[filtered.size()];
        for (int iter = 0; iter < filtered.size(); iter++) {
            result[iter] = filtered.get(iter).getFileName();
        }
        return result;
    }

    /**
     * The last-operation marker is written before the saver runs, so the saved record carries it.
     * Without a saver the call is logged and nothing is saved.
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
     * Returns the saver's success flag for this save, or false when no saver is set.
     */
    public boolean saveLocally(boolean verifyFields) {
        if (instanceSaver != null) {
            setSaveLastDbOperation();
            instanceSaver.saveInstanceLocally(verifyFields);
            return instanceSaver.isSavedSuccessfully();
        } else {
            LoggerFactory.getLogger(JSCustomInstanceWrapper.class).toError("instance.saveLocally() called, but saver is not defined");
        }
        return false;
    }

    /**
     * Only a record still at Init with a negative ciID is marked Create: a new record with ciID -5
     * gets Create, while ciID 120, or a record already marked Create, gets Update. The value is
     * written as a byte through setValueToField, which may add __last_db_op from the object
     * definition; failures are logged, not thrown.
     */
    private void setSaveLastDbOperation() {
        try {
            LastDbOperation dbOp = getLastDbOperation();
            dbOp = dbOp == LastDbOperation.Init && getCiID() < 0 ? LastDbOperation.Create : LastDbOperation.Update;
            setValueToField("__last_db_op", (byte) dbOp.getValue());
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * A missing or non-numeric stored value falls back to Init.
     */
    private LastDbOperation getLastDbOperation() {
        long last_op = convertToByte(getValueByField("__last_db_op"), LastDbOperation.Init.getValue());
        return LastDbOperation.fromByte((byte) last_op);
    }

    private byte convertToByte(Object number, byte defValue) {
        if (number == null) {
            return defValue;
        } else if (number instanceof Number) {
            return ((Number) number).byteValue();
        } else {
            return defValue;
        }
    }

    /**
     * The saver may return a different wrapper; that wrapper is saved locally with field
     * verification. Without a saver this wrapper is returned unchanged and nothing is saved.
     */
    public JSCustomInstanceWrapper update(NativeObject nativeObject) {
        if (instanceSaver != null) {
            final JSCustomInstanceWrapper wrapper = instanceSaver.update(this, nativeObject);
            wrapper.saveLocally(true);
            return wrapper;
        } else {
            return this;
        }
    }

    /**
     * build and copy both swap in a new record made from the current field values and return this
     * same wrapper, so its JS name and collaborators stay the same.
     */
    public JSCustomInstanceWrapper build() {
        customInstance = createNewCustomInstance();
        return this;
    }

    public JSCustomInstanceWrapper copy() {
        customInstance = createNewCustomInstance();
        return this;
    }

    /**
     * The new record gets a generated ciid, the device's current real time, fill parameters from
     * fields with non-null values, the CREATING status and a CREATE offline edit.
     */
    private CustomInstance createNewCustomInstance() {
        DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

        int ciid = Generation.newCustomInstanceID(configProvider);
        long time = deviceManager.getCurrentRealDate().getTime();

        List<CustomFillParameter> parameters = getCurrentFillParameters();

        CustomInstance ci = new CustomInstance(server, customObject.getId(), ciid, time, parameters, InstanceStatuses.CREATING);
        ci.setOfflineEdit(new OfflineEdit(OfflineEdit.Type.CREATE));
        return ci;
    }

    private List<CustomFillParameter> getCurrentFillParameters() {
        List<CustomFillParameter> parameters = new ArrayList<>(listFields.size());

        for (CField field : listFields) {
            if (field.getValue() != null) {
                CustomFillParameter param = new CustomFillParameter(field);
                parameters.add(param);
            }
        }
        return parameters;
    }

    public Integer getModelId() {
        return getCoID();
    }

    public String getModelAliasName() {
        return customObject.getAlias();
    }

    public boolean isPersisted() {
        return customInstance != null && customInstance.isInserted();
    }

    /**
     * Without a saver, submission counts as successful.
     */
    public boolean submit() {
        return instanceSaver == null || instanceSaver.submit();

    }

    /**
     * Notified by validateFields at the first failing field.
     */
    public interface ValidateFieldsListener {
        void onFoundInvalidField();

        void onFoundLongText(String fieldName);
    }

    /**
     * When set, replaces this class's own lookup of referenced records in getReference.
     */
    public interface EventsListener {
        JSCustomInstanceWrapper makeReferenceInstanceWrapper(String fieldAlias);
    }

    /**
     * Handles persistence for the wrapper; isValid, saveLocally and getErrors read
     * isSavedSuccessfully and getErrors after its calls, so both should reflect the latest save.
     */
    public interface InstanceSaver {
        void saveInstance();

        void saveInstanceLocally(boolean verifyFields);

        JSCustomInstanceWrapper update(JSCustomInstanceWrapper instanceWrapper, NativeObject nativeObject);

        List<String> getErrors();

        String getErrorsString();

        boolean isSavedSuccessfully();

        boolean submit();
    }

}
