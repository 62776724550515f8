/*
 * Saves a custom-object record either to the server or into local storage as an offline edit, and
 * gathers error messages for the JS wrapper to read. saveInstance first copies every non-null
 * field value into the record's fill parameters. If the internet is up and the action is not
 * exec-only, it sends a create, or for an update either runs a matching update custom action or
 * sends a system update. Otherwise it stamps created or updated dynamics, writes audit records,
 * checks permission scripts and stores the record with an OfflineEdit. Any failure lands in
 * saveExceptions, which each save clears first and isSavedSuccessfully reads, and is also kept
 * locally as a failed offline edit. Permission rules run in the environment from setEnvironment,
 * so it must be set before an offline save whenever a permission matches.
 */
package com.lanberix.streamline.co.delegates;

import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.managers.PresaveManager;
import com.lanberix.streamline.co.managers.PresaveManagerImpl;
import com.lanberix.streamline.co.providers.CustomActionProvider;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.entities.SentInstanceData;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.AliasValuePair;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.OfflineEditAttributes;
import com.lanberix.streamline.co_core.action.ActionMessageType;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.ext.AuditRecord;
import com.lanberix.streamline.co_core.ext.AuditStatuses;
import com.lanberix.streamline.co_core.ext.AuditTypes;
import com.lanberix.streamline.co_core.ext.PermissionAction;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.mapper.DeviceLocationPointMapper;
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory;
import com.lanberix.streamline.co_js.wrapper.JSCustomFieldWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.core.model.DeviceLocationPoint;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.domain.util.DateUtils;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class CustomInstanceSaver implements JSCustomInstanceWrapper.InstanceSaver {
    private String server;
    private CustomObject co;
    private Logger log;
    private CustomInstance instance;
    private CustomInstanceProvider instanceProvider;
    private NetworkManager networkManager;
    private DeviceManager deviceManager;
    /**
     * Error messages from the last save; an empty list means success, and the first entry becomes
     * the exception of a failed offline edit.
     */
    private List<String> saveExceptions;
    private CustomFieldProvider fieldProvider;
    private UserProvider userProvider;
    private PresaveManager presaveManager;
    private ActionExecutorFactory actionExecutorFactory;
    private ConfigProvider configProvider;
    private PositionsRepository positionsRepository;
    private L10NProvider l10n;
    private JSEnvironment environment;
    private CustomResourceProvider<CustomAction> actionProvider;
    /**
     * Optional; when set and the engine is not "1.0", its exec-only flag forces the offline path.
     */
    private final CustomAction action;
    private int viewId;
    private String groupId;
    /**
     * Only read for online updates of records that already exist.
     */
    private boolean useOverriddenActions = false;
    /**
     * The short constructor gives -1; the value goes into online requests, the action executor and
     * offline edit attributes.
     */
    private Integer parentFieldId;
    private boolean forbidDeleteSnapshots = false;
    /**
     * Also switches off view syncing in online requests, which pass syncViews(!lowPriority).
     */
    private boolean lowPriority = false;

    private Integer formId;

    /**
     * Empty by default, so every permission check passes until setPermissions supplies rules.
     */
    private List<CustomPermission> permissions = Collections.emptyList();
    private ExecBy execBy;
    /**
     * Source of the fill parameters and of the validation in saveInstanceLocally; when null, both
     * steps are skipped and the record keeps its current fill parameters.
     */
    private ArrayList<CField> instanceFields;

    public CustomInstanceSaver(final String server,
                               final CustomObject co,
                               final CustomInstance instance,
                               final int viewId,
                               final String groupId,
                               final ArrayList<CField> instanceFields,
                               final CustomAction action,
                               final int parentFieldId) {
        this.server = server;
        this.co = co;
        this.instance = instance;
        this.viewId = viewId;
        this.groupId = groupId;
        this.instanceFields = instanceFields;
        this.action = action;
        this.parentFieldId = parentFieldId;
        // Collaborators and the error list are created here, and every save method reads them, so
        // no save can run before this call.
        init();
    }

    public CustomInstanceSaver(final String server,
                               final CustomObject co,
                               final CustomInstance instance,
                               final int viewId,
                               final String groupId,
                               final ArrayList<CField> instanceFields) {
        // With a null action isActionMcOnly is always false, so only connectivity picks online or
        // offline.
        this(server, co, instance, viewId, groupId, instanceFields, null, -1);
    }

    public void setEnvironment(final JSEnvironment environment) {
        this.environment = environment;
    }

    public void setPermissions(List<CustomPermission> permissions) {
        this.permissions = permissions;
    }

    @Override
    public List<String> getErrors() {
        // When errors exist, the live list is returned, so a later save changes what an earlier
        // caller holds.
        if(this.saveExceptions == null || saveExceptions.isEmpty()) {
            return Collections.emptyList();
        }
        return this.saveExceptions;
    }

    @Override
    public String getErrorsString() {
        StringBuilder sb = new StringBuilder();
        // Joins messages with a comma and space, e.g. ["A", "B"] gives "A, B" and no errors give
        // "".
        for(int i = 0; i < getErrors().size(); i++) {
            String err = getErrors().get(i);
            sb.append(err);
            if(i < (getErrors().size() - 1)) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    public void setUseOverriddenActions(boolean use) {
        this.useOverriddenActions = use;
    }
    public void setForbidDeleteSnapshots(boolean val) { this.forbidDeleteSnapshots = val; }
    public void withLowPriority(boolean lowPriority) { this.lowPriority = lowPriority; }

    public void setFormId(final Integer formId) {
        this.formId = formId;
    }

    //  TODO considerable bad code
    //  clearest solution here is to make all successors of JSCustomInstanceWrapper
    //  and create a single single set parent field for specific type (CCustomInstance in parent field in CFCO)
    public void setParentFieldId(final Integer parentFieldId) {
        this.parentFieldId = parentFieldId;
    }

    public void setExecBy(final ExecBy execBy) {
        this.execBy = execBy;
    }

    @Override
    public void saveInstance() {
        // A null record returns at once, before the error list is cleared.
        if(instance == null) return;
        log.toDebug(String.format("Save instance %s", instance));
        saveExceptions.clear();
        // Fill parameters are refreshed before the path is chosen, so online and offline saves
        // both send current field values.
        updateFillParameters();
        try {
            if (networkManager.isInternetAvailable() && !isActionMcOnly()) {
                saveInstanceOnline();
            } else {
                saveInstanceOffline();
            }
        } catch (final Exception e) {
            saveException(e);
            saveExceptionsAsOfflineEdit();
        }
    }

    private void saveInstanceOffline() throws StatusException {
        // Offline newness comes from isInstanceNew, which depends on the engine version, while the
        // online path below uses isNew alone.
        if (isInstanceNew()) {
            createInstanceOffline();
        } else {
            updateInstanceOffline();
        }
    }

    private void saveInstanceOnline() throws StatusException {
        if (instance.isNew()) {
            createInstanceOnline();
        } else {
            // Overridden actions are tried only for updates; creation always goes through
            // createInstanceOnline.
            if (useOverriddenActions) {
                tryOverriddenUpdate();
            } else {
                sendSystemUpdate();
            }
        }
    }

    public void saveException(final Exception e) {

        final String errorMsg = e.getMessage();
        // A null or empty message is dropped, so such a failure leaves isSavedSuccessfully true.
        if (!TextUtils.isEmpty(errorMsg)) {
            saveExceptions.add(errorMsg);
        }
    }

    @Override
    public void saveInstanceLocally(final boolean validate) {
        saveExceptions.clear();
        if(this.instance == null) {
            saveExceptions.add("Record not defined");
            return;
        }
        log.toDebug(String.format("Save instance locally %s", instance));
        updateFillParameters();
        if(validate && instanceFields != null) {
            // One JS environment serves every field and is released after the loop.
            JSEnvironment env = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(server, co, instance);
            for (CField cf : instanceFields) {
                final String scriptMust = cf.getRequiredScript();
                // A blank script or the text "false" (any case) means no required script;
                // otherwise it runs with the current field bound as "field" before the mandatory
                // check reads the field, and its return value is not used here.
                if (!TextUtils.isEmpty(scriptMust) && !scriptMust.equalsIgnoreCase("false")) {
                    final JSCustomFieldWrapper jsField = new JSCustomFieldWrapper(server, cf);
                    env.changeFieldOnRuntime("field", jsField);
                    final String fieldRequiredScript = COBakedJSScriptsFactory.getFieldRequiredScript(env, scriptMust);
                    env.compileScript(fieldRequiredScript);
                }
                if (cf.isMandatory() && cf.isEmpty()) {
                    saveExceptions.add(String.format("%s can`t be blank", cf.getName()));
                } else {
                    // Length is checked only for non-blank text that is not already reported as
                    // blank; e.g. maxLength 10 and a 12-character value add "Name is too long
                    // (maximum is 10 characters)".
                    if (cf.getType() == CFType.TEXT && !cf.isEmpty()) {
                        final CFText cfText = (CFText) cf;
                        if (cfText.getValue().length() > cfText.getMaxLength()) {
                            saveExceptions.add(String.format("%s is too long (maximum is %s characters)", cf.getName(), cfText.getMaxLength()));
                        }
                    }
                }
            }
            env.release();
        }
        // Failed validation stores the errors as a failed offline edit and skips the normal local
        // save; with validate false the list is empty here, since it was cleared above.
        if(validate && !saveExceptions.isEmpty()) {
            saveExceptionsAsOfflineEdit();
        } else {
            try {
                log.toDebug(String.format("Save instance locally after validations %s", instance));
                // Uses isNew, not isInstanceNew, to pick create or update.
                if (instance.isNew()) {
                    createInstanceOffline();
                } else {
                    updateInstanceOffline();
                }
            } catch (final Exception e) {
                saveException(e);
                saveExceptionsAsOfflineEdit();
            }
        }
    }

    @Override
    public boolean isSavedSuccessfully() {
        return saveExceptions.isEmpty();
    }

    //  TO-DO Think about how can we do this with annotations on CustomInstance
    @Override
    public JSCustomInstanceWrapper update(JSCustomInstanceWrapper src, NativeObject json) {
        // Each key of the JS object becomes an alias-value pair; aliases with no field in the list
        // returned by getAllCurrentFields get a copy of that field from the object definition
        // appended.
        List<CField> fields = src.getAllCurrentFields();
        final Object[] rawValues = json.getAllIds();
        List<AliasValuePair> aliasValues = new ArrayList<>(rawValues.length);
        for(Object rawAlias : rawValues) {
            String alias = rawAlias.toString();
            Object value = json.get(rawAlias);
            aliasValues.add(new AliasValuePair(alias, value) );
            if(findFieldByAlias(fields, alias) == null) {
                fields.add(co.getCopyCustomFieldBy(alias));
            }
        }

        //  TODO first part of update all fields
        //  please make COFieldHelper.sync(String, CO, CI, Flag) get rid of same logic in JSCustomInstanceWrapper copy-paste
        COFieldHelper.updateDynamics(server, co, aliasValues, instance);
        for(CField field : fields) {
            COFieldHelper.findAndApplyDynamic(field, instance);
        }

        return src;
    }

    /**
     * Builds a comma-joined text from a JS array, e.g. [3.0, "a"] gives 3,"a": whole doubles lose
     * ".0", strings gain double quotes, other items use toString.
     */
    private String joinNativeArray(final NativeArray natArray) {
        StringBuilder sb = new StringBuilder();
        for(Iterator<?> iter = natArray.iterator(); iter.hasNext();) {
            Object thisObject = iter.next();
            if(thisObject instanceof Double && thisObject.toString().endsWith(".0")) {
                thisObject = thisObject.toString().replace(".0", "");
            } else if(thisObject instanceof String) {
                thisObject = String.format("\"%s\"", thisObject);
            }
            sb.append(thisObject);
            if(iter.hasNext()) sb.append(",");
        }
        return sb.toString();
    }

    //  TODO release only after error message visible on UI
    @Override
    public boolean submit() {
        // Always reports success.
        return true;
    }

    //  private
    private void init() {
        this.log = LoggerFactory.getLogger(CustomInstanceSaver.class);
        this.instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        this.networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        this.deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        this.fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
        this.userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        this.presaveManager = DependencyInjector.getInstance(PresaveManagerImpl.class);
        this.actionProvider = DependencyInjector.getInstance(CustomActionProvider.class);
        this.actionExecutorFactory = DependencyInjector.getInstance(ActionExecutorFactoryImpl.class);
        this.configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        this.positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
        this.l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        this.saveExceptions = new ArrayList<>(3);
    }

    private String getCoEngine() {
        // Raw config string, compared with "1.0" in isActionMcOnly.
        return this.configProvider.getStringBy("co_engine");
    }

    private void updateFillParameters() {
        if(instanceFields == null) return;
        // Fields with a null value are left out, and the new list replaces the record's fill
        // parameters.
        final ArrayList<CustomFillParameter> fillParameters = new ArrayList<>(instanceFields.size());
        for(CField field : instanceFields) {
            if(field.getValue() != null) {
                fillParameters.add(new CustomFillParameter(field));
            }
        }
        instance.setFillParameters(fillParameters);
    }

    private boolean isActionMcOnly() {
        boolean actionMcOnly = false;
        if(action != null) {
            // Engine "1.0" never counts as exec-only; any other engine value uses the action's
            // exec-only flag.
            if (getCoEngine().equals("1.0")) {
                actionMcOnly = false;
            } else {
                actionMcOnly = this.action.isExecOnly();
            }
        }
        return actionMcOnly;
    }

    private void createInstanceOnline() throws StatusException {
        // Create and update requests carry the same options; syncViews is always the opposite of
        // lowPriority.
        final SentInstanceData instanceData = SentInstanceData
                .from(server, instance)
                .forbidDeleteSnapshots(forbidDeleteSnapshots)
                .withLowPriority(lowPriority)
                .syncViews(!lowPriority)
                .withFieldId(parentFieldId)
                .withFormId(formId)
                .withViewId(viewId)
                .withExecBy(execBy);
        instanceProvider.createInstanceOnServer(instanceData);
    }

    private void createInstanceOffline() throws StatusException {
        // Dynamics and audit records are prepared before the permission check and the local write
        // in updateInstanceOffline(type).
        beforeCreateInstanceOffline();
        updateInstanceOffline(OfflineEdit.Type.CREATE);
    }

    /**
     * Stamps created_at and created_by, then, only when offline or exec-only, adds a CREATE audit
     * record with an empty old value for each audit field that has a non-empty value, and sets
     * coordinate dynamics. Errors here are only logged, so the create still goes ahead.
     */
    public void beforeCreateInstanceOffline() {
        initCreatedAtCreatedByDynamics();
        //  we do not copy current instance, so we could safely update it
        try {
            if (!networkManager.isInternetAvailable() || isActionMcOnly()) {
                final ArrayList<CustomFillParameter> cfParams = instance.getFillParameters();
                for (CustomFillParameter cfParam : cfParams) {
                    // Matches the fill parameter to its field by id among instanceFields; a
                    // parameter with no matching field gets no audit record.
                    CField field = CollectionUtils.find(instanceFields, COPredicates.fieldById(cfParam.id));
                    if(field != null && field.isAudit() && cfParam.getValue() != null && !TextUtils.isEmpty(cfParam.getValue())) {
                        this.fieldProvider.addAuditRecordToDB(server, instance.getCoID(), instance.getCiID(), cfParam.id, new AuditRecord(server, "", cfParam.getValue(), new Date(), AuditTypes.CREATE, AuditStatuses.NOT_SYNC, userProvider.getCurrentUser(server)));
                    }
                }
                initCoordsDynamics();
            }
        } catch (Exception e) {
            log.toError(e);
        }
    }

    private void initCreatedAtCreatedByDynamics() {
        final Date currentDate = deviceManager.getCurrentRealDate();
        final String stringDate = DateUtils.INSTANCE.formatCreateUpdatedAt(currentDate);
        final User user = userProvider.getCurrentUser(server);
        // created_by stores the current user's id and created_at the device's real date in the
        // shared create/update format.
        final List<AliasValuePair> aliasValues = Arrays.asList(new AliasValuePair("created_at", stringDate), new AliasValuePair("created_by", user.getId()));
        COFieldHelper.updateDynamics(server, co, aliasValues, instance);
    }

    private void initCoordsDynamics() {
        // Coordinates are set only on engines above 1.0 with a known position; e.g. engine 2.0 and
        // a position fix write p_lat and p_lon as decimal strings.
        final double coEngine = ConfigHelper.getCoEngine(configProvider);
        final boolean isCo2 =  coEngine > 1.0;
        final DeviceLocationPoint point = DeviceLocationPointMapper.fromPosition(positionsRepository.getActualPosition());
        if (isCo2 && point != null) {
            final List<AliasValuePair> aliasValues = Arrays.asList(new AliasValuePair("p_lat", String.valueOf(point.getLatitude())), new AliasValuePair("p_lon", String.valueOf(point.getLongitude())));
            COFieldHelper.updateDynamics(server, co, aliasValues, instance);
        }
    }

    private void sendSystemUpdate() throws StatusException {
        final SentInstanceData sentInstanceData = SentInstanceData
                .from(server, instance)
                .forbidDeleteSnapshots(forbidDeleteSnapshots)
                .withLowPriority(lowPriority)
                .syncViews(!lowPriority)
                .withFieldId(parentFieldId)
                .withFormId(formId)
                .withViewId(viewId)
                .withExecBy(execBy);
        instanceProvider.updateInstanceOnServer(sentInstanceData);
    }

    private void tryOverriddenUpdate() throws StatusException {
        // Takes the first update action defined for this object; if its condition script passes it
        // runs, otherwise the same online/offline choice as saveInstance is made.
        final List<CustomAction> customActions = actionProvider.getResources(server, co.getId());
        final CustomAction updateAction = CollectionUtils.find(customActions, COPredicates.updateActions());
        if(updateAction != null && isOkByCondition(updateAction)) {
            executeCustomAction(updateAction);
        } else {
            if (networkManager.isInternetAvailable() && !isActionMcOnly()) {
                sendSystemUpdate();
            } else {
                updateInstanceOffline();
            }
        }
    }

    private void executeCustomAction(final CustomAction action) throws StatusException {
        log.toTrace(String.format("Execute custom action in instance saver %s", action.alias));
        // The action always runs with low priority true, whatever lowPriority holds, and with the
        // record's current fill parameters.
        final CustomActionExecutionResult res = actionExecutorFactory.create(server)
                .withAction(action)
                .withInstance(instance)
                .withCO(co.getId())
                .withView(viewId)
                .withFieldId(parentFieldId)
                .withForm(formId)
                .withLowPriority(true)
                .withFillParameters(instance.getFillParameters())
                .forbidDeleteSnapshots(forbidDeleteSnapshots)
                .execute(environment);
        // Only an ERROR message becomes a StatusException; a null result, no message or any other
        // type counts as success.
        if (res != null && res.message != null && res.message.type != null) {
            if (res.message.type.equals(ActionMessageType.ERROR)) {
                throw new StatusException(res.message.getContent());
            }
        }
    }

    private boolean isOkByCondition(CustomAction updateAction) {
        // A fresh environment per check, released before returning the script result.
        final JSEnvironment externalEnv = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(server, co, instance);
        final boolean result = externalEnv.compileScript(updateAction.condition);
        externalEnv.release();
        return result;
    }

    private void updateInstanceOffline() throws StatusException {
        beforeUpdateInstanceOffline();
        updateInstanceOffline(OfflineEdit.Type.UPDATE);
    }

    /**
     * Stamps updated_at and updated_by, then compares each audit field's new value with the stored
     * record and writes UPDATE audit records; errors are only logged.
     */
    public void beforeUpdateInstanceOffline() {
        initUpdatedAtUpdatedByDynamics();
        //  we do not copy current instance, so we could safely use it
        //  TODO seems like we still copy;
        try {
            // Read before updateInstanceOffline(type) writes the record, so audits compare against
            // the previously saved state.
            final CustomInstance oldInstance =
                    instanceProvider.getInstance(server, instance.getCoID(), instance.getCiID());
            final ArrayList<CustomFillParameter> cfParams = instance.getFillParameters();
            for (CustomFillParameter cfParam : cfParams) {
                CField field = CollectionUtils.find(instanceFields, COPredicates.fieldById(cfParam.id));
                if(field != null && field.isAudit()) {
                    final CustomFillParameter oldCfParam =
                            CollectionUtils.find(oldInstance.getFillParameters(), COPredicates.dynamicById(cfParam.id));
                    boolean isEqualIDforSave = false;
                    // A change is recorded when the old value is non-empty and differs, or is
                    // empty and the new value differs from the old default; e.g. old "", default
                    // "5", new "5" adds nothing, new "6" adds a record.
                    if(oldCfParam != null && (!oldCfParam.getValue().equals("") && !oldCfParam.getValue().equals(cfParam.getValue())
                            || oldCfParam.getValue().equals("") && !oldCfParam.getDefaultValue().equals(cfParam.getValue()))) {
                        // For a reference the default holds ReferenceValue JSON; a new value equal
                        // to its id as text, e.g. "42" for id 42, counts as unchanged.
                        if (field.getType() == CFType.REFERENCE && !TextUtils.isEmpty(oldCfParam.getDefaultValue())) {
                            ReferenceValue refVal = Converter.fromJSON(ReferenceValue.class, oldCfParam.getDefaultValue());
                            if (cfParam.getValue().equals(String.valueOf(refVal.getID())))
                                isEqualIDforSave = true;
                        } else if (field.getType() == CFType.REFERENCE_TO_LIST && TextUtils.isEmpty(oldCfParam.getValue()) && !TextUtils.isEmpty(oldCfParam.getDefaultValue())) {
                            CFReferenceToList cfrList = new CFReferenceToList();
                            cfrList.setDefaultValue(oldCfParam.getDefaultValue());
                            if (cfParam.getValue().equals(cfrList.getValueAsPartOfString())) {
                                isEqualIDforSave = true;
                            }
                        }
                        if(!isEqualIDforSave)
                            this.fieldProvider.addAuditRecordToDB(server, instance.getCoID(), instance.getCiID(), cfParam.id, new AuditRecord(server, oldCfParam.getValue(), cfParam.getValue(), new Date(), AuditTypes.UPDATE, AuditStatuses.NOT_SYNC, userProvider.getCurrentUser(server)));
                    }
                    // A field with no stored parameter gets a record with an empty old value when
                    // its new value is non-empty.
                    if(oldCfParam == null && (cfParam.getValue() != null && !TextUtils.isEmpty(cfParam.getValue()))) {
                        this.fieldProvider.addAuditRecordToDB(server, instance.getCoID(), instance.getCiID(), cfParam.id, new AuditRecord(server, "", cfParam.getValue(), new Date(), AuditTypes.UPDATE, AuditStatuses.NOT_SYNC, userProvider.getCurrentUser(server)));
                    }
                }
            }
        } catch (Exception e) {
            log.toError(e);
        }
    }

    private void initUpdatedAtUpdatedByDynamics() {
        final Date currentDate = deviceManager.getCurrentRealDate();
        final String stringDate = DateUtils.INSTANCE.formatCreateUpdatedAt(currentDate);
        final User user = userProvider.getCurrentUser(server);
        final List<AliasValuePair> aliasValues = Arrays.asList(new AliasValuePair("updated_at", stringDate), new AliasValuePair("updated_by", user.getId()));
        COFieldHelper.updateDynamics(server, co, aliasValues, instance);
    }

    //  TODO pass this as a parameter so we would not compute it each time
    private boolean isInstanceNew() {
        // On engines above 1.0 a record is new until marked inserted; on older engines isNew
        // decides, e.g. engine 2.0 with inserted false is new even if isNew is false.
        final double coEngine = ConfigHelper.getCoEngine(configProvider);
        final boolean isCo2 =  coEngine > 1.0;
        return this.instance != null && ((isCo2 && !instance.isInserted()) || (!isCo2 && instance.isNew()));
    }

    private void updateInstanceOffline(final OfflineEdit.Type type) throws StatusException {
        // A denial throws a localized StatusException, which the calling save stores as an error.
        if (!hasPermissionFor(type)) {
            throw new StatusException(l10n.getStringFor(R.string.error_co_action_no_permission));
        }
        final OfflineEdit edit = getOfflineEdit(type);
        instance.setOfflineEdit(edit);
        // Stored time is in whole seconds, truncated; e.g. 1,999 ms becomes 1.
        final long currentTime = new Date(deviceManager.getCurrentRealDate().getTime()).getTime();
        instance.setTime(TimeUnit.MILLISECONDS.toSeconds(currentTime));
        if (instance.getCiID() < 0) {
            //  negative id marks an instance created on this device
            instance.setInserted(true);
        }
        // The record is written with its offline edit before view headers and snapshots are
        // touched.
        instanceProvider.createOrUpdateInstanceLocally(instance);
        // View headers are refreshed for create and update; a DELETE type is already rejected by
        // hasPermissionFor above.
        if (edit.getType() != OfflineEdit.Type.DELETE) {
            instanceProvider.updateViewHeaders(server, co, instance, viewId, false);
        }
        if (!forbidDeleteSnapshots) {
            presaveManager.deleteSnapshots(server, instance.getCoID(), instance.getCiID());
        }
    }

    private boolean hasPermissionFor(final OfflineEdit.Type type) {
        // Offline delete is never permitted through this saver.
        switch (type) {
            case UPDATE:
                return hasPermissionForUpdate();
            case CREATE:
                return hasPermissionForCreate();
            case DELETE:
                return false;
        }
        return false;
    }

    private boolean hasPermissionForCreate() {
        // Creating needs the CREATE rule and, when offline, also the CREATE_OFFLINE rule; online,
        // the offline rule is not evaluated.
        return hasPermissionFor(PermissionAction.CREATE) &&
                (networkManager.isInternetAvailable() || hasPermissionFor(PermissionAction.CREATE_OFFLINE));
    }

    private boolean hasPermissionForUpdate() {
        return hasPermissionFor(PermissionAction.UPDATE) &&
                (networkManager.isInternetAvailable() || hasPermissionFor(PermissionAction.UPDATE_OFFLINE));
    }

    private boolean hasPermissionFor(final PermissionAction action) {
        // Only the first permission with a matching action is evaluated; no match means allowed,
        // e.g. a single UPDATE rule returning false denies updates but allows creates.
        for (final CustomPermission permission : permissions) {
            if (permission.action != action) continue;
            if (!environment.compileScript(permission.rule)) return false;
            else break;
        }
        return true;
    }
    private OfflineEdit getOfflineEdit(final OfflineEdit.Type type) {
        // Attributes carry the parent field id and, when the record has a parent, the parent's
        // object and record ids.
        final OfflineEdit edit = new OfflineEdit(type);
        OfflineEditAttributes editAttributes = new OfflineEditAttributes();
        editAttributes.parentFieldId = parentFieldId;
        final CustomInstance parentInstance = instance.getParentInstance();
        if (parentInstance != null) {
            editAttributes.parentCoId = parentInstance.getCoID();
            editAttributes.parentCiId = parentInstance.getCiID();
        }
        edit.setAttributes(editAttributes);
        return edit;
    }

    private void saveExceptionsAsOfflineEdit() {
        if (instance == null) return;  //  TODO or return empty edit to return error
        if (saveExceptions == null || saveExceptions.isEmpty()) return;  //  TODO or return empty edit
        // Only the first error message is kept, and the edit type comes from isNew; the record is
        // stored so the failure stays with it.
        final OfflineEdit.Type editType = instance.isNew() ? OfflineEdit.Type.CREATE : OfflineEdit.Type.UPDATE;
        final OfflineEdit edit = new OfflineEdit(editType);
        final StatusException exception = new StatusException(saveExceptions.get(0));
        edit.setException(exception);
        instance.setOfflineEdit(edit);
        instanceProvider.createOrUpdateInstanceLocally(instance);
    }

    /**
     * Linear, case-sensitive search returning the first field whose alias matches, or null.
     */
    private CField findFieldByAlias(final List<CField> fields, final String alias) {
        for(CField field : fields) {
            if(field.getAlias().equals(alias)) {
                return field;
            }
        }
        return null;
    }

}
