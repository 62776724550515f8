/*
 * Runs one custom action for a record and applies its outcome to local storage, snapshots and
 * cached views. A caller sets up the executor through the chained with… setters and then calls
 * execute. If a JS environment is given and the action has a mobile client script, the script runs
 * first. The portal is called through CI_ACTION only when the script produced no result and did
 * not block server execution. processResult then invalidates views and reconciles the sent and
 * returned records. It also queues syncs of additional records on a single background thread, and
 * syncs affected views or records when the action submits or the server saved. The builder fields
 * are shared state read throughout that pipeline, so they must be set before execute.
 */
package com.lanberix.streamline.co.delegates;

import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.managers.PresaveManager;
import com.lanberix.streamline.co.managers.PresaveManagerImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomViewHeaderProvider;
import com.lanberix.streamline.co.providers.CustomViewHeaderProviderImpl;
import com.lanberix.streamline.co.providers.SubmittedCustomInstancesManager;
import com.lanberix.streamline.co.providers.entities.SendInstanceConverter;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomRelatedDynamicCount;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.OfflineEditAttributes;
import com.lanberix.streamline.co_core.action.ActionMessageType;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionAdditionalInfo;
import com.lanberix.streamline.co_core.action.CustomActionAdditionalRecord;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionResultMessage;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_js.wrapper.JSCustomActionsWrapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.core.json.parameters.custom.ExecByType;
import com.lanberix.streamline.core.json.parameters.custom.ExecuteActionParameters;
import com.lanberix.streamline.core.json.parameters.custom.ExecuteGlobalActionParameters;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.utils.Generation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CustomActionExecutor {

    private static final Logger log = LoggerFactory.getLogger(CustomActionExecutor.class);

    /**
     * Collaborators are resolved once in the constructor from DependencyInjector; they are
     * protected and therefore visible to subclasses.
     */
    protected NetworkManager networkManager;
    protected CustomInstanceProvider instanceProvider;
    protected CustomViewHeaderProvider viewHeaderProvider;
    protected COProvider coProvider;
    protected SubmittedCustomInstancesManager submittedInstancesManager;
    protected DeviceManager deviceManager;
    protected PresaveManager presaveManager;
    protected VisibleViewsSynchroniser viewsSynchroniser;
    protected ConfigProvider configProvider;
    protected RepositoryProvider repositoryProvider;
    /**
     * Server key passed to every network, provider and repository call, so all local data read or
     * written here is scoped to it.
     */
    protected String server;
    /**
     * Record the action runs on; when null, a record returned by the server is handled as one
     * created by the server, and the request carries a null ciID.
     */
    protected CustomInstance instance;
    protected CustomAction action;
    /**
     * Owner record when the action runs on a related record; it supplies the parent ids of the
     * request and of offline edits, and drives related-attribute invalidation.
     */
    private CustomInstance parentInstance;
    /**
     * Fallback object and view ids, used whenever the server result carries no positive coID or
     * viewID.
     */
    private int coID;
    private int viewID;
    /**
     * Nullable boxed ids sent as-is; fieldId is sent as parentFieldId and also stored in offline
     * edit attributes.
     */
    private Integer formID;
    private Integer fieldId;
    private ExecBy execBy;
    private List<CustomFillParameter> fillParameters;
    /**
     * When true, skips the snapshot deletions in onCreateInstanceOnServer and in the saved
     * branches of onUpdateInstanceOnServer. Deletions triggered by differing dynamics, or by a
     * saved result with no returned record, still happen.
     */
    private boolean forbidDeleteSnapshots;
    /**
     * When true the request type is "global"; otherwise the type stays null.
     */
    private boolean isGlobal = false;

    /**
     * Maps to request priority 100 when true and 0 otherwise.
     */
    private boolean requestLowPriority = false;

    /**
     * Runs AdditionalInfoSynchronizer tasks one at a time, off the caller's thread, in submission
     * order.
     */
    private ExecutorService executorService;

    /**
     * Called right after the mobile script is compiled, whatever the script decided.
     */
    private Runnable onMobileScriptExecuted = null;

    @Deprecated
    public CustomActionExecutor(String server) {
        this.server = server;
        networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        viewHeaderProvider = DependencyInjector.getInstance(CustomViewHeaderProviderImpl.class);
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        submittedInstancesManager = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        presaveManager = DependencyInjector.getInstance(PresaveManagerImpl.class);
        viewsSynchroniser = DependencyInjector.getInstance(VisibleViewsSynchroniserImpl.class);
        configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        repositoryProvider = DependencyInjector.getInstance(RepositoryProvider.class);

        // One core thread and one maximum thread with an unbounded queue, so submitted tasks are
        // queued rather than rejected and run strictly one after another.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets the single worker stop after 60 idle seconds, so an idle executor holds no thread;
        // the next submit starts a new one.
        pool.allowCoreThreadTimeOut(true);
        executorService = pool;
    }

    /**
     * The action must be set before execute, since execute, processResult and the submit and
     * delete checks all read it.
     */
    public CustomActionExecutor withAction(CustomAction action) {
        this.action = action;
        return this;
    }

    public CustomActionExecutor withInstance(CustomInstance instance) {
        this.instance = instance;
        return this;
    }

    public CustomActionExecutor withOnMobileScriptExecuted(Runnable onMobileScriptExecuted) {
        this.onMobileScriptExecuted = onMobileScriptExecuted;
        return this;
    }

    public CustomActionExecutor withParentInstance(CustomInstance parentInstance) {
        this.parentInstance = parentInstance;
        return this;
    }

    public CustomActionExecutor withCO(int coID) {
        this.coID = coID;
        return this;
    }

    public CustomActionExecutor withView(int viewID) {
        this.viewID = viewID;
        return this;
    }

    public CustomActionExecutor withForm(Integer formID) {
        this.formID = formID;
        return this;
    }

    public CustomActionExecutor withFieldId(Integer fieldId) {
        this.fieldId = fieldId;
        return this;
    }

    /**
     * Replaces any ExecBy set earlier; this overload carries no parent id or type.
     */
    public CustomActionExecutor withExecBy(ExecByType execByType) {
        this.execBy = new ExecBy(execByType);
        return this;
    }

    /**
     * Builds an ExecBy that carries the parent id and type, then delegates to the ExecBy overload.
     */
    public CustomActionExecutor withExecBy(ExecByType execByType, int parentId, String parentType) {
        ExecBy execBy = new ExecBy(execByType, parentId, parentType);
        return withExecBy(execBy);
    }

    public CustomActionExecutor withExecBy(ExecBy execBy) {
        this.execBy = execBy;
        return this;
    }

    /**
     * The list is passed through prepareFillParameters just before the portal request and is then
     * sent as params.fillParameters.
     */
    public CustomActionExecutor withFillParameters(List<CustomFillParameter> parameters) {
        fillParameters = parameters;
        return this;
    }

    public CustomActionExecutor forbidDeleteSnapshots(boolean forbidDeleteSnapshots) {
        this.forbidDeleteSnapshots = forbidDeleteSnapshots;
        return this;
    }

    public CustomActionExecutor withLowPriority(boolean lowPriority){
        this.requestLowPriority = lowPriority;
        return this;
    }

    public CustomActionExecutor setGlobal(boolean isGlobal) {
        this.isGlobal = isGlobal;
        return this;
    }

    /**
     * Requests global actions of type "on_login" from CI_GLOBAL_ACTIONS. Of the builder state it
     * uses only server, and it does not run processResult, so the response is returned without
     * local side effects here.
     */
    public CustomActionExecutionResult getOnLoginGlobalResult() throws StatusException {
        ExecuteGlobalActionParameters params = new ExecuteGlobalActionParameters();
        params.type = "on_login";
        RequestTransmissionHolder holder = networkManager.getRequestBuilder(server)
                .setCommand(NetCommands.CI_GLOBAL_ACTIONS)
                .setRequestParameters(params)
                .setResponseType(CustomActionExecutionResult.class)
                .build();
        return (CustomActionExecutionResult) networkManager.execute(holder);
    }

    /**
     * Example: a script that sets a result through the actions wrapper means the portal is never
     * called. A script whose compileFunction returns false and sets no result leaves
     * executionResult null, so processResult does nothing and execute returns null.
     */
    public CustomActionExecutionResult execute(JSEnvironment jsEnvironment) throws StatusException {

        CustomActionExecutionResult executionResult = null;
        boolean canExecuteOnServer = true;

        // A null or empty mobileClientScript skips the client step, leaving canExecuteOnServer
        // true.
        if (jsEnvironment != null && !TextUtils.isEmpty(action.mobileClientScript)) {
            JSCustomActionsWrapper jsCustomActionsWrapper = new JSCustomActionsWrapper();
            // A fresh wrapper is installed as the JS "actions" field for this run; the result is
            // read back from this same object after compilation.
            jsEnvironment.changeFieldOnRuntime("actions", jsCustomActionsWrapper);

            // The boolean returned by compileFunction decides whether the portal may still be
            // called.
            canExecuteOnServer = jsEnvironment.compileFunction(action.mobileClientScript, false);
            executionResult = jsCustomActionsWrapper.getActionExecutionResult();

            if (onMobileScriptExecuted != null) {
                onMobileScriptExecuted.run();
            }
        }

        // The portal is used only when no script result exists and the script did not block it; a
        // null jsEnvironment always reaches this call.
        if (executionResult == null && canExecuteOnServer) {
            executionResult = executeActionOnPortal(jsEnvironment);
        }

        // processResult ignores a null result, so this call is harmless when neither step produced
        // anything.
        processResult(executionResult);

        return executionResult;
    }

    /**
     * Builds ExecuteActionParameters from the builder fields, sends them through the network
     * manager, and assigns ids to any redirect record before returning the parsed result.
     */
    protected CustomActionExecutionResult executeActionOnPortal(JSEnvironment jsEnvironment) throws StatusException {

        // Runs before params are built, because params.fillParameters refers to this same list.
        prepareFillParameters();

        ExecuteActionParameters params = new ExecuteActionParameters();
        params.actionID = action.getId();
        params.ciID = instance == null ? null : instance.getCiID();
        params.coID = coID;
        params.viewID = viewID;
        params.formID = formID;
        params.parentFieldId = fieldId;
        params.execBy = execBy;
        params.fillParameters = fillParameters;
        params.type = isGlobal ? "global" : null;
        // Hook that returns null here; subclasses may supply UI parameters from the JS
        // environment.
        params.uiParams = getUiParams(jsEnvironment);

        // Parent ids are sent only when a parent record was set; otherwise they keep their
        // defaults.
        if (parentInstance != null) {
            params.parentCOID = parentInstance.getCoID();
            params.parentCIID = parentInstance.getCiID();
        }

        RequestTransmissionHolder holder = networkManager.getRequestBuilder(server)
                .setCommand(NetCommands.CI_ACTION)
                .setRequestParameters(params)
                .setPriority(requestLowPriority ? 100 : 0)
                .setResponseType(CustomActionExecutionResult.class)
                .build();

        CustomActionExecutionResult executionResult = (CustomActionExecutionResult) networkManager.execute(holder);
        // The redirect record gets its ids here, before the result reaches processResult.
        checkAndUpdateInstanceIds(executionResult);

        return executionResult;
    }

    /**
     * A null list is a no-op. Reference-to-list parameters first go through
     * COFieldHelper.clearRTLValueWithNoAccess, then every parameter, of any type, goes through
     * SendInstanceConverter.
     */
    private void prepareFillParameters() {
        if (fillParameters == null) {
            return;
        }
        for (CustomFillParameter customFillParameter : fillParameters) {
            if (customFillParameter.getType() == CFType.REFERENCE_TO_LIST) {
                COFieldHelper.clearRTLValueWithNoAccess(customFillParameter);
            }
            SendInstanceConverter.convertFillParameter(customFillParameter);
        }
    }

    protected String getUiParams(JSEnvironment jsEnvironment) {
        return null;
    }

    /**
     * Order matters: views are invalidated, then records are reconciled, then additional records
     * are queued without waiting. Affected data is synced only for submit actions or results the
     * server saved.
     */
    protected void processResult(CustomActionExecutionResult result) {
        if (result != null) {
            markViewsUnreliable(result);
            handleAffectedInstances(instance, result);
            syncAdditionalInstances(result);
            if (action.isSubmit() || result.saved) {

                syncAffectedData(result);
            }
        }
    }

    /**
     * VIEW marks only the returned coID and viewID, then returns. BACK marks every view of the
     * result's coID (or the coID field) when saved or offline. FORM and BACK_TO_FORM mark no
     * views. Any other target returns.
     */
    private void markViewsUnreliable(CustomActionExecutionResult actionResult) {

        if (actionResult.target == null) {
            return;
        }

        switch (actionResult.target) {

            case VIEW:
                viewHeaderProvider.markViewUnreliable(server, actionResult.coID, actionResult.viewID);
                return;

            case BACK:
                // Example: BACK with saved false and internet available marks nothing here, though
                // the parent step below may still run for a submit action.
                if (actionResult.saved || !networkManager.isInternetAvailable()) {

                    int coId;
                    if (actionResult.coID != null) {
                        coId = actionResult.coID;
                    } else {
                        coId = coID;
                    }

                    viewHeaderProvider.markViewsUnreliable(server, coId);
                }
                break;

            // FORM falls through to BACK_TO_FORM; both go to the parent step without marking
            // views.
            case FORM:

            case BACK_TO_FORM:
                break;
            default:
                return;
        }

        // Reached only for BACK, FORM and BACK_TO_FORM. For each related parameter of the parent
        // that has a view header, the related-attribute cache of that header's object is
        // invalidated, blocking the caller.
        if (parentInstance != null && (action.isSubmit() || actionResult.saved)) {

            for (CustomRelatedDynamicCount relatedAttr : parentInstance.getRelatedParameters()) {

                if (relatedAttr.relatedViewHeader != null) {
                    repositoryProvider.getRelatedAttrsRepository()
                            .makeUnreliableBlocking(server, relatedAttr.relatedViewHeader.getCoID());
                }
            }
        }
    }

    /**
     * Gives the redirect record a generated ciID when its ciID is negative. Example: ciID -1 and
     * coID 12 lead to setIDs(server, generated id, 12); a ciID of zero or more is kept and only
     * re-set with the server.
     */
    private void checkAndUpdateInstanceIds(CustomActionExecutionResult result) {

        if (result == null) {
            return;
        }

        // This local variable shadows the instance field; only the redirect record is changed
        // here.
        CustomInstance instance = result.getInstanceForRedirect();
        if (instance != null) {

            int coID = instance.getCoID();
            int customInstanceID = instance.getCiID();

            if (customInstanceID < 0) {
                customInstanceID = Generation.newCustomInstanceID(configProvider);
            }

            instance.setIDs(server, customInstanceID, coID);
        }
    }

    /**
     * A null or empty addInfos array is logged and skipped. Otherwise one task is submitted per
     * entry; processResult does not wait for them, and their failures are caught inside each task.
     */
    private void syncAdditionalInstances(CustomActionExecutionResult executionResult) {

        if (!isAdditionalInfosExists(executionResult.addInfos)) {
            log.toInfo("CustomActionExecutionResult.add_info is not valid or empty");
            return;
        }

        for (CustomActionAdditionalInfo additionalInfo : executionResult.addInfos) {
            AdditionalInfoSynchronizer synchronizer = new AdditionalInfoSynchronizer(additionalInfo);
            executorService.submit(synchronizer);

            logAdditionalInfoSynchronizerAdded(additionalInfo);
        }
    }

    private boolean isAdditionalInfosExists(CustomActionAdditionalInfo[] addInfos) {
        return addInfos != null && addInfos.length > 0;
    }

    private void logAdditionalInfoSynchronizerAdded(CustomActionAdditionalInfo additionalInfo) {
        // -1 and 0 are used only in this log message when coID or ciIDs are null.
        int coId = additionalInfo.getCoID() != null ? additionalInfo.getCoID() : -1;
        int ciIdsCount = additionalInfo.getCiIDs() != null ? additionalInfo.getCiIDs().size() : 0;

        log.toInfo(String.format("AdditionalInfoSynchronizer added to queue for coId: %d | ciIds count: %d", coId, ciIdsCount));
    }

    /**
     * Branches on the returned record: none (cleanup only when saved), one with no sent record
     * (created from server), or a sent record that is new or existing.
     */
    protected void handleAffectedInstances(CustomInstance sentInstance, CustomActionExecutionResult result) {

        CustomInstance receivedInstance = result.getSavedInstance();
        // Fixes a returned record with coID zero or less. Example: coID 0, result.coID null and
        // field coID 7 give setIDs(server, ciId, 7).
        if (receivedInstance != null && receivedInstance.getCoID() <= 0) {
            int coId = (result.coID != null && result.coID > 0) ? result.coID : coID;
            int ciId = receivedInstance.getCiID();
            receivedInstance.setIDs(server, ciId, coId);
        }

        boolean sentSavedOnServer = result.saved;

        if (receivedInstance == null) {

            // With no returned record, a saved result still clears the sent record's snapshots,
            // marks it as last submitted and invalidates related attributes of its object.
            if (sentSavedOnServer && sentInstance != null) {
                presaveManager.deleteSnapshots(server, sentInstance.getCoID(), sentInstance.getID());
                submittedInstancesManager.markLastSubmittedInstance(server, sentInstance);
                repositoryProvider.getRelatedAttrsRepository().makeUnreliableBlocking(server, sentInstance.getCoID());
            }
        } else {

            // The server is set before any branch, so every later save and lookup on the returned
            // record uses it.
            receivedInstance.setServer(server);

            CustomActionResultMessage message = result.message;

            if (sentInstance == null) {
                onCreateInstanceFromServer(receivedInstance, sentSavedOnServer, message);
            } else {

                if (sentInstance.isNew()) {
                    onCreateInstanceOnServer(sentInstance, receivedInstance, sentSavedOnServer, message);
                } else {
                    onUpdateInstanceOnServer(sentInstance, receivedInstance, sentSavedOnServer, message);
                }
            }
        }
    }

    /**
     * A saved result only invalidates related attributes. An unsaved result with an error stores
     * the record locally as a failed CREATE edit; otherwise the record is stored if needed.
     */
    private void onCreateInstanceFromServer(CustomInstance receivedInstance, boolean sentSavedOnServer, CustomActionResultMessage message) {

        if (sentSavedOnServer) {

            repositoryProvider.getRelatedAttrsRepository().makeUnreliableBlocking(server, receivedInstance.getCoID());
        } else {

            // Any message whose type is not INFO counts as an error; a null message counts as
            // none.
            boolean existsError = withError(message);
            if (existsError) {

                saveOfflineEdit(receivedInstance, OfflineEdit.Type.CREATE, message.getContent());

            } else {

                saveActionReceivedInstanceIfNeeded(server, receivedInstance);
            }
        }
    }

    /**
     * Saved: the local copy of the sent record is deleted, its snapshot too unless forbidden, and
     * onSaveInstanceOnServer is called only when both records share an object id. Unsaved: an
     * error keeps the sent record as a failed CREATE edit.
     */
    private void onCreateInstanceOnServer(CustomInstance sentInstance, CustomInstance receivedInstance, boolean sentSavedOnServer, CustomActionResultMessage message) {

        if (sentSavedOnServer) {

            instanceProvider.deleteInstanceLocally(server, sentInstance.getCoID(), sentInstance.getID());

            if (!forbidDeleteSnapshots) {
                presaveManager.deleteSnapshot(server, sentInstance.getCoID(), sentInstance, sentInstance.getParentInstance());
            }

            if (sentInstance.getCoID() == receivedInstance.getCoID()) {
                instanceProvider.onSaveInstanceOnServer(server, sentInstance, receivedInstance);
            }

            repositoryProvider.getRelatedAttrsRepository().makeUnreliableBlocking(server, sentInstance.getCoID());

        } else {

            boolean existsError = withError(message);
            if (existsError) {

                saveOfflineEdit(sentInstance, OfflineEdit.Type.CREATE, message.getContent());

            } else {

                // A returned record that is not new and differs from local by dynamics has its
                // snapshots dropped before it is stored.
                if (!receivedInstance.isNew()) {
                    if (COFieldHelper.isDifferentFromLocalByDynamics(receivedInstance, true)) {
                        presaveManager.deleteSnapshots(server, receivedInstance.getCoID(), receivedInstance.getCiID());
                    }
                }

                saveActionReceivedInstanceIfNeeded(server, receivedInstance);
            }
        }
    }

    /**
     * Uses CustomInstance.equals between the sent and returned records and the saved flag. The
     * branches are: saved and different, saved and equal, unsaved with error, and unsaved without
     * error.
     */
    private void onUpdateInstanceOnServer(CustomInstance sentInstance, CustomInstance receivedInstance, boolean sentInstanceSavedOnServer, CustomActionResultMessage message) {

        boolean isUiTheSame = receivedInstance.equals(sentInstance);
        if (isUiTheSame) {

            // Attachments are merged only when both records are equal.
            instanceProvider.mergeAttachments(sentInstance, receivedInstance);
        }

        if (sentInstanceSavedOnServer) {

            submittedInstancesManager.markLastSubmittedInstance(server, sentInstance);
        }

        boolean existsError = withError(message);

        // Saved but different: the sent copy is stamped with the device's current real time,
        // marked SYNCHRONIZED and stored. The returned record is then handled on its own unless
        // there is an error.
        if (sentInstanceSavedOnServer && !receivedInstance.equals(sentInstance)) {

            sentInstance.setLastSyncTime(deviceManager.getCurrentRealDate().getTime());
            sentInstance.setStatus(InstanceStatuses.SYNCHRONIZED);
            instanceProvider.saveInstanceFromServer(sentInstance);

            if (!forbidDeleteSnapshots) {
                presaveManager.deleteSnapshots(server, sentInstance.getCoID(), sentInstance.getCiID());
            }

            instanceProvider.syncNotSynchronisedAttachmentsIfExists(server, sentInstance);

            repositoryProvider.getRelatedAttrsRepository().makeUnreliableBlocking(server, sentInstance.getCoID());

            if (!existsError) {

                if (!receivedInstance.isNew()) {

                    if (COFieldHelper.isDifferentFromLocalByDynamics(receivedInstance, true)) {
                        presaveManager.deleteSnapshots(server, receivedInstance.getCoID(), receivedInstance.getCiID());
                    }
                }

                saveActionReceivedInstanceIfNeeded(server, receivedInstance);
            }

        } else if (sentInstanceSavedOnServer) {

            // Saved and equal: the returned record replaces the local one after
            // beforeSaveReceivedInstanceFromServer is called with the sent copy.
            instanceProvider.beforeSaveReceivedInstanceFromServer(server, sentInstance, receivedInstance);

            if (!forbidDeleteSnapshots) {
                presaveManager.deleteSnapshots(server, receivedInstance.getCoID(), receivedInstance.getCiID());
            }

            instanceProvider.saveInstanceFromServer(receivedInstance);

            instanceProvider.syncNotSynchronisedAttachmentsIfExists(server, receivedInstance);

            repositoryProvider.getRelatedAttrsRepository().makeUnreliableBlocking(server , sentInstance.getCoID());

        } else if (existsError) {

            // Unsaved with an error: the sent record is stored locally carrying the message text
            // as a failed UPDATE edit.
            saveOfflineEdit(sentInstance, OfflineEdit.Type.UPDATE, message.getContent());

        } else {

            saveActionReceivedInstanceIfNeeded(server, receivedInstance);
        }
    }

    private boolean withError(CustomActionResultMessage message) {
        return message != null && message.type != ActionMessageType.INFO;
    }

    /**
     * Wraps errorText in a StatusException inside an OfflineEdit, adds fieldId and any parent ids
     * as attributes, attaches it to the record and writes the record locally.
     */
    private void saveOfflineEdit(CustomInstance instance, OfflineEdit.Type offlineEditType, String errorText) {

        OfflineEdit offlineEdit = new OfflineEdit(offlineEditType);
        offlineEdit.setException(new StatusException(errorText));

        OfflineEditAttributes offlineEditAttributes = new OfflineEditAttributes();
        offlineEditAttributes.parentFieldId = fieldId;

        if (parentInstance != null) {
            offlineEditAttributes.parentCiId = parentInstance.getCiID();
            offlineEditAttributes.parentCoId = parentInstance.getCoID();
        }

        offlineEdit.setAttributes(offlineEditAttributes);

        instance.setOfflineEdit(offlineEdit);

        instanceProvider.createOrUpdateInstanceLocally(instance);
    }

    /**
     * New records are skipped. A stored record is overwritten only if the local copy exists, is
     * not edited offline and has a different time; for example, times 100 and 100 change nothing.
     * An unstored record is fetched instead, and StatusException is logged rather than thrown.
     */
    private void saveActionReceivedInstanceIfNeeded(String server, CustomInstance receivedInstance) {

        if (receivedInstance.isNew()) {
            return;
        }

        try {

            if (instanceProvider.isSavedToDB(server, receivedInstance.getCoID(), receivedInstance.getID())) {

                CustomInstance localInstance = instanceProvider.getInstance(
                        server, receivedInstance.getCoID(), receivedInstance.getID());

                if (localInstance != null && (!localInstance.isEditedOffline()) && (localInstance.getTime() != receivedInstance.getTime())) {

                    instanceProvider.beforeSaveReceivedInstanceFromServer(server, localInstance, receivedInstance);

                    instanceProvider.saveInstanceFromServer(receivedInstance);

                    instanceProvider.syncNotSynchronisedAttachmentsIfExists(server, receivedInstance);
                }

            } else {

                instanceProvider.syncAndUpdateInstance(server, receivedInstance.getID(), receivedInstance.getCoID());
            }

        } catch (StatusException se) {
            log.toError(se);
        }
    }

    /**
     * Called only for submit actions or saved results.
     */
    private void syncAffectedData(CustomActionExecutionResult result) {

        if (parentInstance != null) {

            if (!parentInstance.isWaitingForSync()) {
                log.toTrace("PreSave: do not sync parent record, avoid break of case 7.3.1");
            }

            // True only for a saved delete action with a parent, which hands the deleted record
            // and its parent to the related-instances synchronizer.
            if (isRelatedInstanceDeleted(result)) {
                onRelatedInstanceDeleted(result);
            }
        }

        // VIEW or BACK syncs the view using the positive result ids, or else the fields,
        // preferring the saved record over the sent one.
        if (result.target == CustomActionResultTarget.VIEW || result.target == CustomActionResultTarget.BACK) {

            CustomInstance savedInstance = result.getSavedInstance();
            viewsSynchroniser.sync(
                    server,
                    (result.coID != null && result.coID > 0) ? result.coID : coID,
                    (result.viewID != null && result.viewID > 0) ? result.viewID : viewID,
                    savedInstance != null ? savedInstance : instance
            );

        } else if (result.mapRecord != null) {

            // Unlike the branch above, result.coID is used whenever it is non-null, even if it is
            // zero or negative.
            Integer coId = result.coID != null ? result.coID : coID;
            int ciId = result.mapRecord;

            // Only a positive record id that is not yet stored is fetched; fetch failures are
            // logged.
            if (ciId > 0 && !instanceProvider.isSavedToDB(server, coId, ciId)) {
                try {
                    instanceProvider.syncAndUpdateInstance(server, ciId, coId);
                } catch (StatusException se) {
                    log.toError(se);
                }
            }
        }
    }

    private boolean isRelatedInstanceDeleted(CustomActionExecutionResult result) {
        return parentInstance != null && result.saved && action.isDelete();
    }

    /**
     * Resolves the synchronizer from the injector on each call.
     */
    private void onRelatedInstanceDeleted(CustomActionExecutionResult result) {
        RelatedInstancesSynchronizer synchronizer = DependencyInjector.getInstance(RelatedInstancesSynchronizerImpl.class);
        synchronizer.onRelatedInstanceDeleteCompleted(instance, parentInstance);
    }

    /**
     * Runs on executorService and reads the executor's server, instanceProvider and coProvider
     * from the worker thread. It finds which listed records are outdated, fetches them, and
     * updates the object's view headers.
     */
    private class AdditionalInfoSynchronizer implements Runnable {
        private CustomActionAdditionalInfo info;

        public AdditionalInfoSynchronizer(CustomActionAdditionalInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            if (!isAdditionalInfoValid()) {
                log.toError(String.format("AdditionalInfo sync failed for coId: %d. Additional info is not valid", info.getCoID()));
                return;
            }

            log.toInfo(String.format("AdditionalInfoSynchronizer started for coId: %d", info.getCoID()));
            sync();
            log.toInfo(String.format("AdditionalInfo sync completed for coId: %d", info.getCoID()));
        }

        private boolean isAdditionalInfoValid() {
            // Requires a coID and a non-empty record list; otherwise run logs an error and does
            // nothing.
            return info.getCoID() != null && info.getCiIDs() != null && !info.getCiIDs().isEmpty();
        }

        /**
         * Any exception is caught and logged, so one failing entry does not stop the queue; an
         * empty outdated list is still passed to syncInstancesFor.
         */
        private void sync() {
            try {
                List<Integer> outdatedRecords = findOutdatedRecordsIds();
                List<CustomInstance> instances = instanceProvider.syncInstancesFor(server, outdatedRecords, info.getCoID());
                CustomObject customObject = coProvider.getCustomBy(info.getCoID(), server);
                instanceProvider.updateViewHeaders(server, customObject, instances, new ArrayList<>(), true);
            } catch (Exception e) {
                log.toError(String.format("Outdated additional records sync failed for coId: %d. Error: %s", info.getCoID(), e.getMessage()));
            }
        }

        private List<Integer> findOutdatedRecordsIds() {
            List<Integer> outdatedRecordsIds = new ArrayList<>();
            for (CustomActionAdditionalRecord record : info.getCiIDs()) {
                if (needUpdateRecord(record)) {
                    outdatedRecordsIds.add(record.getId());
                }
            }
            return outdatedRecordsIds;
        }

        /**
         * An entry with a null id or time is logged and skipped. An unstored record needs an
         * update. A stored one whose header does not load, or that is edited offline, does not.
         * Otherwise the times decide; for example, server 500 against 480 in the DB needs an
         * update.
         */
        private boolean needUpdateRecord(CustomActionAdditionalRecord recordAdditionalInfo) {
            if (!isRecordInfoValid(recordAdditionalInfo)) {
                log.toError(String.format("RecordAdditionalInfo sync failed for ciId: %d. Record additional info is not valid", recordAdditionalInfo.getId()));
                return false;
            }

            boolean needUpdate = false;

            if (!instanceProvider.isSavedToDB(server, info.getCoID(), recordAdditionalInfo.getId())) {
                needUpdate = true;
            } else {
                // Only the header part is loaded, which is enough for the time and offline-edit
                // checks.
                CustomInstance recordInDB = instanceProvider.getInstance(server, info.getCoID(), recordAdditionalInfo.getId(), RecordParts.Companion.getHEADER());
                if (recordInDB == null) {
                    needUpdate = false;
                } else if (recordInDB.isEditedOffline()) {
                    needUpdate = false;
                } else {
                    // Unboxing is safe here because isRecordInfoValid already rejected a null
                    // time.
                    long timeOnServer = recordAdditionalInfo.getTime();
                    long timeInDB = recordInDB.getTime();
                    if (timeInDB != timeOnServer) {
                        needUpdate = true;
                    }
                }
            }

            return needUpdate;
        }

        private boolean isRecordInfoValid(CustomActionAdditionalRecord record) {
            return record.getId() != null && record.getTime() != null;
        }
    }
}
