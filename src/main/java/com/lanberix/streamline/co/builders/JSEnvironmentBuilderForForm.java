/*
 * Builds the Rhino JavaScript environment that runs scripts for an open custom-object form, and
 * supplies the native hooks those scripts call. build(view) stores the form view, wraps the parent
 * instance when there is one, and lets an inner builder assemble the environment. That environment
 * gets alert, confirm, prompt, checklist, location, call, OCR and GPS hooks plus the ctx, form,
 * window, custom and system globals. Most interactive hooks hide the form's progress dialog, block
 * the calling thread on a dialog or CountDownLatch until the user answers, then restore the
 * dialog. Scripts register per-field change callbacks in a map keyed by alias, and release() drops
 * the form and the environment.
 */
package com.lanberix.streamline.co.builders;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.JSUserLocationProvider;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.ui.JSConfirmDialog;
import com.lanberix.streamline.co.ui.JSPickLocationDialog;
import com.lanberix.streamline.co.ui.JSPromptDialog;
import com.lanberix.streamline.co.ui.dialogs.CallDialogFragment;
import com.lanberix.streamline.co.ui.fragments.form.CoreInventoryChecklistData;
import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co.ui.ocr.OpenOCRWrapper;
import com.lanberix.streamline.co.ui.ocr.TypeRecognizer;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.ChangedFieldProxy;
import com.lanberix.streamline.co_js.JSActionListener;
import com.lanberix.streamline.co_js.JSFieldHelper;
import com.lanberix.streamline.co_js.JsonSerializer;
import com.lanberix.streamline.co_js.ReferenceFieldsProvider;
import com.lanberix.streamline.co_js.form.JSCustomFormWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCMDWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCoreInventoriesWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustom;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustomViewWrapper;
import com.lanberix.streamline.co_js.wrapper.JSSystem;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.co_js.wrapper.JSWindow;
import com.lanberix.streamline.core.controller.CallLogProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.CallLogProviderImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.base.ToastType;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.js.JSAccurateGPSResult;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.js.wrapper.AskActualCoordinatesWrapper;
import com.lanberix.streamline.js.wrapper.ForceGPSWrapper;
import com.lanberix.streamline.js.wrapper.JSAlertWrapper;
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper;
import com.lanberix.streamline.js.wrapper.JSPickLocationResult;
import com.lanberix.streamline.js.wrapper.JSPromptWrapper;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.ForceGPSDialogFragment;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Function;

/**
 * Combines injected providers with per-form state. The listener, saver and action setters must be
 * called before build, because build and the inner builder read those fields only at that point.
 */
@Global
public class JSEnvironmentBuilderForForm {

    static final Logger log = LoggerFactory.getLogger(JSEnvironmentBuilderForForm.class);

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = CallLogProviderImpl.class)
    CallLogProvider callLogProvider;
    @Dependency(type = CustomFieldProviderImpl.class)
    protected CustomFieldProvider fieldProvider;
    @Dependency(type = NetworkManagerImpl.class)
    NetworkManager networkManager;
    @Dependency(type = CustomInstanceProviderImpl.class)
    CustomInstanceProvider instanceProvider;
    @Dependency(type = COProviderImpl.class)
    COProvider coProvider;
    @Dependency(type = GreenRobotEventBus.class)
    LanberixEventBus eventBus;
    @Dependency(type = UserProviderImpl.class)
    UserProvider userProvider;
    @Dependency(type = JSSystem.Creator.class)
    protected JSSystem.Creator jsSystemCreator;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency(type = StreamlineResourceProviderImpl.class)
    StreamlineResourceProvider streamlineResourceProvider;
    @Dependency(type = ToastProviderImpl.class)
    ToastProvider toastProvider;
    /**
     * Passed to the current instance wrapper during build; a value set after build has no effect
     * on the existing environment.
     */
    private JSCustomInstanceWrapper.InstanceSaver instanceSaver;
    /**
     * Read while the environment is configured: its related field goes to the UI object and the
     * action itself to ctx.cAction; null means no action.
     */
    private CustomAction cAction;
    /**
     * Set by build and cleared by release; refreshFormWrapper and the native field callbacks
     * require it to be non-null.
     */
    private JSEnvironment environment;
    private JSCustomContext.OnClientBackCalledListener clientBackCalledListener;
    private JSCustomContext.OnGetMapViewCoordinatesListener getMapViewCoordinatesListener;
    private JSCustomInstanceWrapper instanceWrapper;
    CustomFormView formView;
    /**
     * Last answers from the prompt, confirm and pick-location hooks; each hook overwrites its
     * field and also returns the value directly.
     */
    String promptResult;
    Boolean confirmResult;
    JSPickLocationResult pickLocationResult;
    /**
     * Maps the script's numeric type through ToastType; INFO and WARNING get their own toast, and
     * every other type is shown as an error toast.
     */
    final JSAlertWrapper alertFunctionWrapper = (msg, type) -> {

        ToastType toastType = ToastType.Companion.getByValue(type);
        switch (toastType) {
            case INFO:
                toastProvider.showInfoImmediately(null, msg);
                break;
            case WARNING:
                toastProvider.showWarningImmediately(null, msg);

                break;
            default:
                toastProvider.showErrorImmediately(null, msg);
                break;
        }
    };

    /**
     * Sleeps 500 ms, then hides a visible progress dialog so it cannot cover the confirm dialog.
     * It shows a dialog titled "Confirm", whose show() blocks and returns the answer, and restores
     * the progress dialog with a further 500 ms pause only if it was showing before.
     */
    final JSConfirmWrapper confirmFunctionWrapper = msg -> {
        DateUtils.sleep500millis();
        boolean progressShowingBefore = formView.isProgressDialogShowing();
        if (progressShowingBefore) {
            formView.hideProgressDialog();
        }
        JSConfirmDialog dialog = new JSConfirmDialog(formView.getActivity());
        dialog.setTitle("Confirm");
        dialog.setMessage(msg);
        confirmResult = dialog.show();
        if (progressShowingBefore) {
            formView.showProgressDialog();
            DateUtils.sleep500millis();
        }
        return confirmResult;
    };

    /**
     * Same hide, show and restore sequence as the confirm hook, but it presents a question with a
     * prefilled default answer and returns the text the dialog gives back.
     */
    final JSPromptWrapper promptFunctionWrapper = (question, answer) -> {
        DateUtils.sleep500millis();
        boolean progressShowingBefore = formView.isProgressDialogShowing();
        if (progressShowingBefore) {
            formView.hideProgressDialog();
        }
        JSPromptDialog dialog = new JSPromptDialog(formView.getActivity());
        dialog.setQuestion(question);
        dialog.setAnswer(answer);
        promptResult = dialog.show();
        if (progressShowingBefore) {
            formView.showProgressDialog();
            DateUtils.sleep500millis();
        }
        return promptResult;
    };

    /**
     * Blocks until the form's checklist UI counts down the latch carried in
     * CoreInventoryChecklistData. It returns data.values as they stand at that moment; if nothing
     * counts the latch down, the script thread waits indefinitely.
     */
    final JSCoreInventoriesWrapper coreInventoriesWrapper = (structure, values) -> {

        boolean progressShowingBefore = formView.isProgressDialogShowing();
        if (progressShowingBefore) {
            formView.hideProgressDialog();
        }

        CountDownLatch latch = new CountDownLatch(1);
        CoreInventoryChecklistData data = new CoreInventoryChecklistData(structure, values, latch);

        formView.showCoreInventoryChecklist(data);

        try {
            // An interrupt is only logged, so the values are still returned in whatever state they
            // are.
            latch.await();
        } catch (InterruptedException e) {
            log.toError(e);
        }

        if (progressShowingBefore) {
            formView.showProgressDialog();
            DateUtils.sleep500millis();
        }

        return data.values;
    };

    /**
     * Opens a blocking map picker centred on the given coordinates, titled with the script's
     * message, and returns the picked result.
     */
    final AskActualCoordinatesWrapper askLocationWrapper = (latitude, longitude, message) -> {
        boolean progressShowingBefore = formView.isProgressDialogShowing();
        if (progressShowingBefore) {
            formView.hideProgressDialog();
        }
        JSPickLocationDialog dialog = new JSPickLocationDialog(formView.getActivity());
        dialog.setTitle(message);
        dialog.setInitialLatitude(latitude);
        dialog.setInitialLongitude(longitude);
        pickLocationResult = dialog.show();
        if (progressShowingBefore) {
            formView.showProgressDialog();
            DateUtils.sleep500millis();
        }

        return pickLocationResult;
    };

    /**
     * Hooks that launch external activities from scripts, either as a fire-and-forget view intent
     * or as a blocking phone-call wait.
     */
    final JSCMDWrapper.JSStartActivityWrapper startActivityWrapper = new JSCMDWrapper.JSStartActivityWrapper() {
        @Override
        public Boolean startActivity(String params, int timeOut) {
            // Hands params to the system as an ACTION_VIEW URI. It returns true unless no
            // installed activity handles the URI, in which case the ActivityNotFoundException is
            // logged and false returned.
            boolean isActivityStart = false;
            try {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(params));
                isActivityStart = true;
                formView.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                log.toError(ex);
                isActivityStart = false;
            }
            return isActivityStart;
        }

        @Override
        public int startActivityAsync(ActivityAsyncActionType action, final String params, final int timeOut) {

            formView.hideProgressDialog();
            CountDownLatch downLatch = new CountDownLatch(1);
            CallDialogFragment dialog = new CallDialogFragment(null);
            dialog.setTitle("");

            String number = "";
            // find() matches "tel:" anywhere in params and captures the rest. For example
            // "tel:555" gives number "555" and message "Calling to 555", or "Waiting for call from
            // 555" for START_OUTBOUND; without a match the generic text stays.
            Pattern pattern = Pattern.compile("tel\\:(.*)");
            Matcher matcher = pattern.matcher(params);

            if (matcher.find()) {
                number = matcher.group(1);
            }

            String message = "Calling...";
            if (number.isEmpty() == false) {
                message = "Calling to " + number;
            }
            if (action == ActivityAsyncActionType.START_OUTBOUND) {
                message = "Waiting for call...";
                if (number.isEmpty() == false) {
                    message = "Waiting for call from " + number;
                }
            }

            dialog.setMessage(message);
            // The script's timeout is in seconds, for example 30 becomes 30000 ms before the
            // dialog closes itself through the event bus.
            dialog.setDismissDelay(eventBus, TimeUnit.SECONDS.toMillis(timeOut));
            dialog.setCancelable(false);
            // One day in milliseconds, 86,400,000.
            dialog.setThresholdInMillis(TimeUnit.DAYS.toMillis(1));
            // The dialog and the call-log listener share one latch, so whichever finishes first
            // releases the waiting script thread.
            dialog.setLatch(downLatch);

            // hashCode makes the tag distinct per dialog instance, so repeated calls do not
            // collide in the fragment manager.
            String tag = "call_" + dialog.hashCode();
            formView.showDialog(dialog, tag);

            if (action == ActivityAsyncActionType.START_OUTBOUND) {
                callLogProvider.startListenIncomingCall(formView.getActivity(), params, downLatch);
            } else {
                callLogProvider.startListenOutcomingCall(formView.getActivity(), params, downLatch);
            }

            try {
                // Unlike the other hooks, an interrupt here aborts the script call with an
                // unchecked exception instead of returning a result.
                downLatch.await();
            } catch (InterruptedException e) {
                log.toError(e);
                throw new RuntimeException();
            }
            // The dialog may already have removed itself after its dismiss delay, so it is
            // dismissed only while still attached.
            if (dialog.isAdded()) {
                dialog.dismiss();
            }

            if (action == ActivityAsyncActionType.START_OUTBOUND) {
                return callLogProvider.getLastIncomingCallDetails(formView.getActivity());
            } else {
                return callLogProvider.getLastOutcomingCallDetails(formView.getActivity());
            }
        }
    };

    public void setClientBackCalledListener(JSCustomContext.OnClientBackCalledListener listener) {
        this.clientBackCalledListener = listener;
    }

    public void setGetMapViewCoordinatesListener(JSCustomContext.OnGetMapViewCoordinatesListener getMapViewCoordinatesListener) {
        this.getMapViewCoordinatesListener = getMapViewCoordinatesListener;
    }

    public void setInstanceSaver(JSCustomInstanceWrapper.InstanceSaver instanceSaver) {
        this.instanceSaver = instanceSaver;
    }

    public void setCustomAction(CustomAction cAction) {
        this.cAction = cAction;
    }

    /**
     * Order matters: the parent wrapper must be set before getConfigureEnvironmentBuilder so
     * ctx.parent sees it. The instance wrapper only exists after that call, and the environment
     * must be built before it is handed back to the wrappers.
     */
    public JSEnvironment build(CustomFormView view) {
        this.formView = view;

        // getCFields reads the form's current fields at the moment the builder asks, not when this
        // object is created.
        JSCustomObjectEnvironmentBuilder builder = new JSCustomObjectEnvironmentBuilder() {
            @Override
            List<CField> getCFields() {
                return formView.getCurrentInstanceFields();
            }
        };

        List<CField> parentFields = view.getParentInstanceFields();
        // Calculate and set parent instance wrapper (from child form).
        if (parentFields != null && view.getInstance().getParentInstance() != null) {
            try {
                {
                    CustomInstance ci = view.getInstance().getParentInstance();
                    CustomObject co = coProvider.getCustomBy(ci.getCoID(), view.getServer());
                    JSCustomInstanceWrapper instanceWrapper = new JSCustomInstanceWrapper(view.getServer(),
                            co,
                            parentFields,
                            ci);
                    builder.setParentInstanceWrapper(instanceWrapper);
                }
            } catch (Exception e) {
                log.toError(e);
            }
        }

        // The form view receives every field_change_value call that scripts report through
        // onFunctionCall.
        builder.uiRuleExecuteRepeater = view;
        builder.setOnClientBackCalledListener(clientBackCalledListener);
        builder.setGetMapViewCoordinatesListener(getMapViewCoordinatesListener);
        builder.setMapModeListener(view.getMapModeListener());

        JSEnvironmentCore.Builder evironmentBuilder = builder.getConfigureEnvironmentBuilder();
        // Valid only after getConfigureEnvironmentBuilder, which creates the wrapper as a side
        // effect; earlier it is null.
        instanceWrapper = builder.getInstanceWrapper();
        instanceWrapper.defineInstanceSaver(instanceSaver);
        instanceWrapper.setEventsListener(new ReferenceRequestedListener());
        environment = evironmentBuilder.buildEnvironment();
        // Both the instance and the parent wrapper receive the same global environment that
        // scripts run in.
        instanceWrapper.setGlobalEnvironment(environment);
        JSCustomInstanceWrapper parentInstanceWrapper = builder.getParentInstanceWrapper();
        if (parentInstanceWrapper != null) {
            parentInstanceWrapper.setGlobalEnvironment(environment);
        }

        return environment;
    }

    /**
     * Replaces the script's "form" global with a fresh wrapper over the current form and instance
     * wrapper, carrying the instance's attachment-changed flag. It needs a prior build, since it
     * uses the stored environment and instanceWrapper.
     */
    public void refreshFormWrapper() {
        // Rebuild the form wrapper
        JSCustomFormWrapper newFormWrapper = new JSCustomFormWrapper(formView.getForm(), instanceWrapper);
        newFormWrapper.setAttachmentChanged(formView.getInstance().isAttachmentChanged());
        environment.changeFieldOnRuntime("form", newFormWrapper);
    }

    JSAlertWrapper getAlertWrapper() {
        return alertFunctionWrapper;
    }

    JSConfirmWrapper getConfirmWrapper() {
        return confirmFunctionWrapper;
    }

    /**
     * One callback per field alias; registering again for the same alias replaces the earlier
     * function.
     */
    private final Map<String, Function> onChangeCallbacks = new HashMap<>();

    /**
     * Reads both values with JSFieldHelper and looks up the callback by the changed field's alias;
     * the old field's alias is not consulted.
     */
    public Boolean executeNativeCallback(CField changedField, CField oldField) {
        Object newValue = JSFieldHelper.getValue(changedField);
        Object oldValue = JSFieldHelper.getValue(oldField);
        return executeNativeCallback(changedField.getAlias(), oldValue, newValue);
    }

    /**
     * Returns false only when a registered callback returns Boolean false. No callback, any other
     * result such as null or a string, or an exception thrown by the callback all yield true.
     */
    private boolean executeNativeCallback(String fieldAlias, Object fieldOldValue, Object fieldNewValue) {
        try {
            Function callback = onChangeCallbacks.get(fieldAlias);
            if (callback == null) {
                return true;
            }
            Object result = environment.compileFunction(callback, new Object[]{fieldOldValue, fieldNewValue});
            if (result instanceof Boolean && !((Boolean) result)) {
                return false;
            }
        } catch (Exception e) {
            log.toError(e);
        }

        return true;
    }

    public void clearNativeCallbackList() {
        onChangeCallbacks.clear();
    }

    /**
     * CONavigationHelper is invoked on the UI thread through the form view, because scripts call
     * this from a background thread.
     */
    protected void navigateToForm(String server, int coID, int ciID, int viewID, Bundle args) {

        formView.runOnUI(new Runnable() {
            @Override
            public void run() {
                CONavigationHelper.navigateToForm(server, coID, ciID, viewID, args);
            }
        });
    }

    /**
     * After release every hook and refreshFormWrapper would dereference a null formView or
     * environment, so build must run again before reuse.
     */
    public void release() {
        formView = null;
        if (environment != null) {
            environment.release();
        }
        environment = null;
    }

    /**
     * A single object serves the instance wrapper as change proxy, action listener, JSON
     * serializer, reference provider and validation listener, with all calls routed to the outer
     * form view and providers. Subclasses supply only the field list.
     */
    abstract class JSCustomObjectEnvironmentBuilder implements ChangedFieldProxy,
            JSActionListener, JsonSerializer, ReferenceFieldsProvider, JSCustomInstanceWrapper.ValidateFieldsListener {
        /**
         * Created by getConfigureEnvironmentBuilder and exposed to build through
         * getInstanceWrapper.
         */
        private JSCustomInstanceWrapper instanceWrapper;
        private JSCustomInstanceWrapper parentInstanceWrapper;
        private JSCustomContext.OnClientBackCalledListener onClientBackCalledListener;
        private JSCustomContext.OnGetMapViewCoordinatesListener getMapViewCoordinatesListener;
        private JSCustomContext.MapModeListener mapModeListener;

        abstract List<CField> getCFields();

        public JSCustomInstanceWrapper getInstanceWrapper() {
            return this.instanceWrapper;
        }

        public JSCustomInstanceWrapper getParentInstanceWrapper() {
            return this.parentInstanceWrapper;
        }
        public void setParentInstanceWrapper (JSCustomInstanceWrapper parentInstanceWrapper) {
            this.parentInstanceWrapper = parentInstanceWrapper;
        }

        public void setOnClientBackCalledListener(JSCustomContext.OnClientBackCalledListener listener) {
            this.onClientBackCalledListener = listener;
        }

        public void setGetMapViewCoordinatesListener(JSCustomContext.OnGetMapViewCoordinatesListener getMapViewCoordinatesListener) {
            this.getMapViewCoordinatesListener = getMapViewCoordinatesListener;
        }

        public void setMapModeListener(JSCustomContext.MapModeListener listener) {
            this.mapModeListener = listener;
        }

        /**
         * Assembles the core builder with every native hook, then builds the user, instance,
         * context, form, custom and system objects from the form's current state. It returns the
         * builder with five script globals inserted, leaving buildEnvironment to the caller.
         */
        protected JSEnvironmentCore.Builder getConfigureEnvironmentBuilder() {
            String server = formView.getServer();
            JSEnvironmentCore.Builder evironmentBuilder = new JSEnvironmentCore.Builder(server)
                    .defineSystemAlertFunction(alertFunctionWrapper)
                    .defineSystemConfirmFunction(confirmFunctionWrapper)
                    .defineSystemPromptFunction(promptFunctionWrapper)
                    .defineCoreInventoriesWrapper(coreInventoriesWrapper)
                    .defineAskActualCoordinatesWrapper(askLocationWrapper)
                    .defineSystemStartActivityFunction(startActivityWrapper)
                    .defineOpenOCRWrapper(new OpenOCRListener())
                    .defineInvalidateActionsDelegate(() ->
                            formView.runOnUI(() ->
                                    formView.invalidateActionbarMenu()))
                    .defineUiObject(new JSUiFormObject(formView, (cAction != null) ? cAction.getRelatedField() : null))
                    .defineProgressDialogWrapper(formView);

            // The script's current user takes its location from the positions repository and its
            // privilege level from the form; forced GPS fixes go through ForceGPSWrapperImpl.
            final JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
            PositionsRepository repository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
            JSUserLocationProvider locationProvider = new JSUserLocationProvider(repository);
            JSUserDirectionPrivilegeProvider privilegeProvider = new JSUserDirectionPrivilegeProvider(formView.getPrivilegeLevel());
            userWrapper.setCurrentUserLocationProvider(locationProvider);
            userWrapper.setCurrentUserPrivilegeProvider(privilegeProvider);
            userWrapper.setResourceProvider(streamlineResourceProvider);
            userWrapper.defineForceGPSWrapper(new ForceGPSWrapperImpl(formView));

            CustomInstance instance = formView.getInstance();
            instanceWrapper = new JSCustomInstanceWrapper(server,
                    formView.getCO(),
                    getCFields(), instance);
            // This builder answers all instance-wrapper callbacks, so field changes, validation
            // failures and reference lookups end up on the form view.
            instanceWrapper.setChangedFieldProxy(this);
            instanceWrapper.setJsActionListener(this);
            instanceWrapper.setJsonSerializer(this);
            instanceWrapper.setReferenceFieldsProvider(this);
            instanceWrapper.setValidateFieldsListener(this);
            JSCustomContext context = new JSCustomContext(server);
            // Scripts see "create" for a new instance and "edit" otherwise.
            context.action = formView.isNewInstance() ? "create" : "edit";
            context.cAction = cAction;
            context.currentUser = userWrapper;
            context.instance = instanceWrapper;
            context.parent = parentInstanceWrapper;
            context.networkManager = networkManager;
            context.onClientBackCalledListener = this.onClientBackCalledListener;
            context.onGetMapViewCoordinatesListener = this.getMapViewCoordinatesListener;
            context.mapModeListener = this.mapModeListener;
            context.openFormListener = new OpenFormListener();
            context.setUIType(JSCustomContext.UIType.FORM);
            // ctx.parentField gets a copy of the parent CO's field only when both the parent field
            // id and the parent CO are present.
            if(formView.getParentFieldId() != null && formView.getParentCO() != null) {
                context.parentField = formView.getParentCO().getCopyCustomFieldBy(formView.getParentFieldId().intValue());
            }

            CustomView view = formView.getOpenedView();
            if (view != null) {
                context.view = new JSCustomViewWrapper(view);
            }
            context.form_mode = formView.getJSFormMode();

            JSCustomFormWrapper formWrapper = new JSCustomFormWrapper(formView.getForm(), instanceWrapper);
            formWrapper.setAttachmentChanged(instance.isAttachmentChanged());

            JSCustom custom = new JSCustom(server, alertFunctionWrapper);
            custom.customObjectProvider = coProvider;
            custom.ciProvider = instanceProvider;
            custom.networkManager = networkManager;
            custom.deviceManager = deviceManager;
            // View ids are set only when a view is opened; the system object gets view id 0 in
            // that case.
            if (view != null) {
                custom.viewId = view.getId();
                custom.viewGroupId = formView.getViewGroupId();
            }

            JSSystem system = jsSystemCreator.create(server,
                    (view != null) ? view.getId() : 0,
                    formView.getViewGroupId());

            // These names are the script-side globals; refreshFormWrapper later swaps only "form".
            return evironmentBuilder.insertJSField("ctx", context)
                    .insertJSField("form", formWrapper)
                    .insertJSField("window", new JSWindow())
                    .insertJSField("custom", custom)
                    .insertJSField("system", system);
        }

        @Override
        public void onIdChanged(int fieldId) {
            formView.getModifiedFields().add(fieldId);
            formView.getInstance().setLastMod(deviceManager.getCurrentRealDate());
        }

        @Override
        public boolean isIdChanged(int fieldId) {
            return formView.getModifiedFields().contains(fieldId);
        }

        @Override
        public String toJson(Object object) {
            return Converter.toJSON(object);
        }

        @Override
        public boolean onFunctionCall(String functionName, Object[] args) {
            if ("field_change_value".equals(functionName)) {
                if (args == null) {
                    return true;
                }
                CField changedField = (CField) args[0];
                String oldValue = (String) args[1];
                String newValue = (String) args[2];
                if (uiRuleExecuteRepeater != null) {
                    uiRuleExecuteRepeater.onUIRuleRepeat(changedField, oldValue, newValue);
                }
            }

            if ("on_field_value_changed".equals(functionName)) {
                if (args == null) {
                    return true;
                }
                CField field = (CField) args[0];
                if (field == null) {
                    return true;
                }
                Object fieldOldValue = args[1];
                Object fieldNewValue = JSFieldHelper.getValue(field);
                return executeNativeCallback(field.getAlias(), fieldOldValue, fieldNewValue);
            }
            return true;
        }

        @Override
        public void addOnChangeNativeCallback(String fieldAlias, Function callback) {
            onChangeCallbacks.put(fieldAlias, callback);
        }

        @Override
        public ReferenceValue getReferenceValueByResource(int resourceModelID, CFReference reference) {
            ReferenceValue result = null;
            try {
                formView.refreshInstanceFillParameters();
                final String server = formView.getServer();
                CustomInstance instance = formView.getInstance();
                result = fieldProvider.getReferenceDetails(server,
                        formView.getCO(),
                        instance,
                        reference,
                        resourceModelID);
            } catch (StatusException e) {
                log.toError(e);
            }
            return result;
        }
        @Override
        public ArrayList<ReferenceToListValue> getRTLValues(CFReferenceToList references, Integer[] ids) {
            formView.refreshInstanceFillParameters();
            return fieldProvider.getRTLValues(formView.getServer(),
                    formView.getCO().getId(),
                    formView.getInstance().getID(),
                    references,
                    formView.getForm().getId(),
                    ids);
        }
        @Override
        public List<ReferenceToListValue> getRTLLocally(CFReferenceToList rtlReference, Integer[] ids) {
            formView.refreshInstanceFillParameters();
            return fieldProvider.getRTLLocally(formView.getServer(), rtlReference, ids);
        }

        @Override
        public ReferenceValue getGlobalReferenceValueByResource(int resourceID, int resourceModelId, CFGlobalReference globalReference) {
            formView.refreshInstanceFillParameters();
            ReferenceValue result = null;
            try {
                result = fieldProvider.getGlobalReferenceDetails(formView.getServer(), formView.getCO(), formView.getInstance(), globalReference, resourceID, resourceModelId);
            } catch (StatusException e) {
                log.toError(e);
            }
            return result;
        }

        @Override
        public void onFoundInvalidField() {
            formView.highlightEmptyMandatoryFields();

            formView.openFirstTabWithEmptyMandatoryField();

            formView.showError(l10n.getStringFor(R.string.ci_fill_all_fields));
        }

        @Override
        public void onFoundLongText(final String fieldName) {
            formView.showError(fieldName, l10n.getStringFor(R.string.error_co_text_exceed_max_length));
        }

        /**
         * Set by build to the form view; onFunctionCall checks it for null before use.
         */
        OnUIRuleExecuteRepeat uiRuleExecuteRepeater;
    }
    /**
     * Static, so it holds its own reference to the form view and activity taken at construction
     * instead of using the outer class.
     */
    private static final class ForceGPSWrapperImpl implements ForceGPSWrapper {

        private CustomFormView formView;

        private final Logger log = LoggerFactory.getLogger(ForceGPSWrapperImpl.class);

        private JSAccurateGPSResult result;

        /**
         * Replaced on every forceGPS call; the button listeners read the field at click time, so
         * they release the current call's latch.
         */
        private CountDownLatch latch;
        private Activity activity;

        public ForceGPSWrapperImpl(CustomFormView formView) {
            this.latch = new CountDownLatch(1);
            this.formView = formView;
            this.activity = formView.getActivity();
        }

        @Override
        public JSAccurateGPSResult forceGPS(int timeIntervalUpdate, int distanceBetweenPoint, int accuracy, int searchTime, boolean canManual) {

            boolean progressShowingBefore = formView.isProgressDialogShowing();
            if (progressShowingBefore) {
                formView.hideProgressDialog();
            }

            this.result = new JSAccurateGPSResult();
            this.result.setCanceled();
            this.latch = new CountDownLatch(1);
            ForceGPSDialogFragment dialog = new ForceGPSDialogFragment(activity);
            dialog.setCancelable(false);
            dialog.setGpsUpdateTime(timeIntervalUpdate);
            dialog.setGpsDistance(distanceBetweenPoint);
            dialog.setAccuracy(accuracy);
            dialog.setSearchTime(searchTime);
            dialog.setCanManual(canManual);
            dialog.setOnButtonListener(new ForceGPSDialogFragment.OnButtonListener() {
                @Override
                public void onPositiveClick() {
                    result.setSuccess();
                    latch.countDown();
                }

                @Override
                public void onNegativeClick() {
                    result.clear();
                    result.setCanceled();
                    latch.countDown();
                }
            });
            dialog.setOnValueChangedListener(value -> {
                // A null location marks a failure, but the latch stays closed until a button is
                // pressed.
                Location location = (Location) value;
                result.clear();
                if (location == null) {
                    result.setFail();
                    return;
                }
                // For a manual pick, the typed coordinates go into the manual fields, and the
                // repository's actual position supplies the normal coordinates only if it is
                // accurate enough. With accuracy 50, a stored accuracy of 30 is copied, while 80
                // records just the accuracy value.
                if (Objects.equals(location.getProvider(), "manual")) {
                    result.setP_lat_manual(location.getLatitude());
                    result.setP_lon_manual(location.getLongitude());

                    PositionsRepository repository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
                    Position position = repository.getActualPosition();
                    result.setAccuracy(position.getAccuracy());
                    if (position.getAccuracy() <= accuracy ) {
                        result.setP_lat(position.getLatitude());
                        result.setP_lon(position.getLongitude());
                    }

                } else {
                    result.setAccuracy(location.getAccuracy());
                    result.setP_lat(location.getLatitude());
                    result.setP_lon(location.getLongitude());
                }
                result.setSuccess();
            });
            DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
            // The dialog is shown on the UI thread, while this thread waits on the latch below.
            activity.runOnUiThread(() -> dialogProvider.show(dialog, "js_force_gps"));

            try {
                latch.await();
            } catch (InterruptedException e) {
                log.toError(e);
            }

            if (progressShowingBefore) {
                formView.showProgressDialog();
                DateUtils.sleep500millis();
            }

            return result;
        }

        @Override
        public void release() {

            latch = null;
            formView = null;
            activity = null;
        }
    }

    /**
     * OCR hooks for scripts: checks camera permission and hardware, asks for permission when
     * needed, and shows the OCR dialog with progress-dialog handling.
     */
    class OpenOCRListener implements OpenOCRWrapper {

        private CountDownLatch cameraPermissionLatch;

        @Override
        public boolean cameraPermissionGranted() {
            return this.isPermissionGranted(Manifest.permission.CAMERA);
        }

        protected boolean isPermissionGranted(String permission) {
            return ContextCompat.checkSelfPermission(formView.getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public void requestCameraPermission(OCRDialog.OCRPermissionsListener permissionsListener) {
            formView.requestCameraPermissions(permissionsListener);
        }

        @Override
        public void openOCRDialog(OCRDialog.ResultListener listener, TypeRecognizer typeRecognizer, boolean multipleSelection) {
            boolean progressShowingBefore = formView.isProgressDialogShowing();
            if (progressShowingBefore) {
                formView.hideProgressDialog();
            }

            OCRDialog dialog = new OCRDialog(typeRecognizer, multipleSelection);
            dialog.setResultListener(new OCRDialogResultListener(progressShowingBefore, listener));
            formView.showDialog(dialog, "ocr");
        }

        @Override
        public int getCamerasCount() {
            return Camera.getNumberOfCameras();
        }

        @Override
        public void showCamerasCountError() {
            toastProvider.showError(l10n.getStringFor(R.string.please_enable_camera_hardware));
        }

        @Override
        public void showOCRDialog(OCRDialog.ResultListener listener, TypeRecognizer typeRecognizer, boolean multipleSelection) {

            if (cameraPermissionGranted()) {
                openOCRDialogInternal(listener, typeRecognizer, multipleSelection);
            } else {
                //使用CountDownLatch等待权限请求的结果
                cameraPermissionLatch = new CountDownLatch(1);

                formView.requestCameraPermissions(new OCRDialog.OCRPermissionsListener() {
                    @Override
                    public void onPermissionsGranted() {
                        cameraPermissionLatch.countDown();
                        openOCRDialogInternal(listener, typeRecognizer, multipleSelection);
                    }

                    @Override
                    public void onPermissionsDenied() {
                        // On denial the user sees the camera error toast and any visible progress
                        // dialog is hidden; no result is sent to the listener here.
                        cameraPermissionLatch.countDown();
                        showCamerasCountError();

                        boolean progressShowingBefore = formView.isProgressDialogShowing();
                        if (progressShowingBefore) {
                            formView.hideProgressDialog();
                        }
                    }
                });
                try {
                    cameraPermissionLatch.await(); //等待权限请求的结果
                } catch (InterruptedException e) {
                    showCamerasCountError();
                }
            }
        }

        /**
         * With zero cameras the error is shown and the listener receives null, so the script still
         * gets an answer.
         */
        private void openOCRDialogInternal(OCRDialog.ResultListener listener, TypeRecognizer typeRecognizer, boolean multipleSelection) {
            if (getCamerasCount() == 0) {
                showCamerasCountError();
                listener.onResult(null);
            } else {
                openOCRDialog(listener, typeRecognizer, multipleSelection);
            }
        }
    }

    /**
     * Restores the progress dialog at most once even if onResult fires repeatedly; the
     * compareAndSet lets only the first call through. Every call is still forwarded to the wrapped
     * listener.
     */
    class OCRDialogResultListener implements OCRDialog.ResultListener {

        private final AtomicBoolean delivered = new AtomicBoolean(false);
        boolean progressShowingBefore;
        private OCRDialog.ResultListener listener;

        public OCRDialogResultListener(boolean progressShowingBefore, OCRDialog.ResultListener listener) {
            this.progressShowingBefore = progressShowingBefore;
            this.listener = listener;
        }

        public void onResult(final String text) {
            if (delivered.compareAndSet(false, true)) {
                if (progressShowingBefore) {
                    formView.showProgressDialog();
                }
            }
            if (listener != null) {
                listener.onResult(text);
            }
        }
    }


    /**
     * Opens the same CO instance in a new form, prefilled from the script wrapper's current field
     * values. The copy is passed as "form_instance" with auto_snapshot set, and view id -1 is used
     * when no view is open.
     */
    private class OpenFormListener implements JSCustomContext.OpenFormListener {
        @Override
        public void openForm(JSCustomInstanceWrapper instanceWrapper) {
            final String server = formView.getServer();
            final int coID = formView.getCO().getId();
            final int ciID = formView.getInstance().getID();
            final int viewID = formView.getOpenedView() != null ? formView.getOpenedView().getId() : -1;
            final Bundle args = new Bundle(1);
            final CustomInstance instance = new CustomInstance(server, coID, ciID);
            List<CField> fields = instanceWrapper.getAllCurrentFields();
            ArrayList<CustomFillParameter> params = new ArrayList<>(fields.size());
            for(CField field : fields) {
                params.add(new CustomFillParameter(field));
            }
            instance.setFillParameters(params);
            args.putSerializable("form_instance", instance);
            args.putBoolean("auto_snapshot", true);

            navigateToForm(server, coID, ciID, viewID, args);
        }
    }


    /**
     * Resolves a script request for a referenced instance by alias. Only REFERENCE and
     * GLOBAL_REFERENCE fields qualify and the first match wins; null means no such field or the
     * target could not be loaded.
     */
    class ReferenceRequestedListener implements JSCustomInstanceWrapper.EventsListener {
        @Override
        public JSCustomInstanceWrapper makeReferenceInstanceWrapper(String referenceFieldAlias) {
            for (CField field : formView.getCurrentInstanceFields()) {
                if ((field.getType() == CFType.REFERENCE || field.getType() == CFType.GLOBAL_REFERENCE) && field.getAlias().equals(referenceFieldAlias)) {
                    return (field.getType() == CFType.REFERENCE) ? makeInstanceWrapper((CFReference) field) : makeInstanceWrapper((CFGlobalReference) field);
                }
            }
            return null;
        }

        JSCustomInstanceWrapper makeInstanceWrapper(CFReference ref) {
            // An empty reference gives null; otherwise the target CO is built first, a
            // StatusException giving null, and the stored value is cast to the instance id.
            if (ref.isEmpty()) {
                return null;
            }
            int coID = ref.getCoID();
            String server = formView.getServer();

            try {
                coProvider.tryToBuildCO(coID, server);
            } catch (StatusException e) {
                log.toError(e);
                return null;
            }

            int ciID = (int) ref.getValueBySpecifyType();
            return makeInstanceWrapper(server, coID, ciID);
        }

        private JSCustomInstanceWrapper makeInstanceWrapper(CFGlobalReference ref) {
            if (ref.isEmpty()) {
                return null;
            }

            // The CO id comes from the resolved reference value and falls back to -1 when that
            // value or its coId is null.
            int coID = (ref.getReferenceValue() != null && ref.getReferenceValue().coId != null) ? ref.getReferenceValue().coId : -1;
            String server = formView.getServer();

            try {
                coProvider.tryToBuildCO(coID, server);
            } catch (StatusException e) {
                log.toError(e);
                return null;
            }

            int ciID = (int) ref.getValueBySpecifyType();
            return makeInstanceWrapper(server, coID, ciID);
        }

        /**
         * Loads the CO, then the instance; a missing instance is synced from the server once and
         * read again. Null is returned if the instance is still missing or the CO yields no
         * fields, and the form's dynamic parameters are applied before wrapping.
         */
        private JSCustomInstanceWrapper makeInstanceWrapper(String server, int coID, int ciID) {
            CustomObject giCO;
            try {
                giCO = coProvider.getCustomBy(coID, server);
            } catch (Exception e) {
                log.toError(e);
                return null;
            }

            CustomInstance giCI;
            try {
                giCI = instanceProvider.getInstance(server, coID, ciID);
                if (giCI == null) {
                    instanceProvider.syncAndUpdateInstance(server, ciID, coID);
                    giCI = instanceProvider.getInstance(server, coID, ciID);
                }
            } catch (StatusException e) {
                log.toError(e);
                return null;
            }
            List<CField> fields = giCO.makeFieldsList();
            if (giCI != null && (fields != null && !fields.isEmpty())) {
                formView.applyDynamicParameters(giCI, fields);
                return new JSCustomInstanceWrapper(server, giCO, fields, giCI);
            }
            return null;
        }
    }

    /**
     * Receives field_change_value events from scripts with the field and its old and new values as
     * strings; build registers the form view as the implementation.
     */
    public interface OnUIRuleExecuteRepeat {
        public void onUIRuleRepeat(CField rule, String oldValue, String newValue);
    }
}
