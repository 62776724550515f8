/*
 * Runs an event's callback script in the background and turns its outcome into navigation.
 * doInBackground builds a JS environment for the event, gives the script a fresh actions wrapper
 * under "actions", and keeps the result that wrapper reports. onCompleted then shows any message
 * and picks the target page. Field ids reported during the script go into a storage shared with
 * the argument merging, which only runs when the target form is already open. A StatusException or
 * a missing result or target leads to navigateInstead with the default redirect page.
 */
package com.lanberix.streamline.core.helper;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.providers.OpenedFormsProvider;
import com.lanberix.streamline.co.providers.OpenedFormsProviderImpl;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.action.ActionMessageType;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionResultMessage;
import com.lanberix.streamline.co_js.ChangedFieldProxy;
import com.lanberix.streamline.co_js.wrapper.JSCustomActionsWrapper;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventCOCallbackTask extends ProgressTaskDialog {
    private static final Logger log;
    /**
     * Null until doInBackground runs a script, and left as it was when the event has no relation
     * or an empty script; null here makes onCompleted take the default redirect.
     */
    CustomActionExecutionResult actionExecutionResult;
    private Event event;
    private NavigationManager navigationManager;
    private NavigationPage defaultRedirect;
    /**
     * Passed to the script environment as its ChangedFieldProxy; after the script, its ids decide
     * which fill parameters and modified ids get merged into an already open form.
     */
    private ChangedFieldsStorage changedFieldsStorage;

    public EventCOCallbackTask(Event event, NavigationManager navigationManager, NavigationPage defaultRedirect) {
        this.event = event;
        this.navigationManager = navigationManager;
        this.defaultRedirect = defaultRedirect;
        this.changedFieldsStorage = new ChangedFieldsStorage();
    }

    protected void doInBackground() throws StatusException {
        // No relation, or a null or empty callback script: nothing runs.
        if (this.event.coRelation != null && !TextUtils.isEmpty(this.event.coRelation.callbackScript)) {
            JSEnvironment environment = null;

            try {
                // Cleared first so ids from an earlier run don't reach this run's merge.
                this.changedFieldsStorage.clear();
                environment = JSEnvironmentHelper.makeForCoreEvent(this.event, this.changedFieldsStorage);
                JSCustomActionsWrapper actionsWrapper = new JSCustomActionsWrapper();
                // Must happen before compileScript, so the result read below is the one produced
                // through this wrapper.
                environment.changeFieldOnRuntime("actions", actionsWrapper);
                environment.compileScript(this.event.coRelation.callbackScript);
                this.actionExecutionResult = actionsWrapper.getActionExecutionResult();
            } finally {
                // environment stays null if makeForCoreEvent threw; otherwise it is released even
                // when the script fails.
                if (environment != null) {
                    environment.release();
                }

            }

        }
    }

    public void onCompleted() {
        // With no result or target, no message is shown and the default page replaces the current
        // one.
        if (this.actionExecutionResult == null || this.actionExecutionResult.target == null) {
            this.redirectToDefault();
            return;
        }
        // The message is shown before navigating, for every target.
        if (this.actionExecutionResult.message != null) {
            this.showMessage(this.actionExecutionResult.message);
        }
        switch (this.actionExecutionResult.target) {
            // A redirect instance replaces the current page; a null instance falls through to the
            // default redirect.
            case FORM: {
                CustomInstance instance = this.actionExecutionResult.getInstanceForRedirect();
                if(instance != null) {
                    this.navigateTo(instance);
                    return;
                }
                // no instance to open: falls through to the default redirect
            }
            default: {
                this.redirectToDefault();
                return;
            }
            case BACK_TO_FORM: {
                CONavigationHelper.navigateBackToForm();
                return;
            }
            case BACK_TO_VIEW: {
                CONavigationHelper.navigateBackToView();
                return;
            }
            // BACK goes through the injected manager, while BACK_TO_FORM and BACK_TO_VIEW use the
            // static CONavigationHelper.
            case BACK: {
                this.navigationManager.navigateBack();
            }
        }
    }

    private void showMessage(CustomActionResultMessage message) {
        ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        // ERROR and WARNING are shown even when empty; any other type shows as info only when it
        // has content.
        if (message.type == ActionMessageType.ERROR) {
            toastProvider.showError(message.header, message.getContent());
        } else if (message.type == ActionMessageType.WARNING) {
            toastProvider.showWarning(message.header, message.getContent());
        } else if (!message.isEmpty()) {
            toastProvider.showInfo(message.header, message.getContent());
        }

    }

    private void navigateTo(CustomInstance instance) {
        NavigationPage navigationPage = this.createNavigationPage(instance);
        this.navigationManager.navigateInstead(navigationPage);
    }

    private NavigationPage createNavigationPage(CustomInstance instance) {
        OpenedFormsProvider openedFormsProvider = DependencyInjector.getInstance(OpenedFormsProviderImpl.class);
        // An open form is taken off the stack and rebuilt as the same page class with need_restore
        // and merged arguments, instead of a new CustomFieldsFragment.
        if (openedFormsProvider.isFormInNavigationStack(instance)) {
            NavigationPage existentPage = openedFormsProvider.removeNavigationPage(instance);
            Bundle args = this.createOpenedFormArgs(existentPage.getArguments(), instance.getFillParameters());
            return (new NavigationPage.Builder()).setArguments(args).buildForClass(existentPage.getPageClassName());
        } else {
            return this.createNewFormPage(instance);
        }
    }

    private Bundle createOpenedFormArgs(Bundle existentPageArgs, ArrayList<CustomFillParameter> dynamicParameters) {
        // The old arguments are copied into a new Bundle before fill parameters and modified ids
        // are merged in.
        Bundle args = new Bundle(existentPageArgs);
        args.putBoolean("need_restore", true);
        this.mergeFillParametersArg(args, dynamicParameters);
        this.mergeModifiedFieldsArg(args, this.changedFieldsStorage.ids);
        return args;
    }

    private void mergeFillParametersArg(Bundle formPageArgs, ArrayList<CustomFillParameter> dynamicParameters) {
        Serializable formDynamicsArg = formPageArgs.getSerializable("ci_fill_parameters");
        ArrayList<CustomFillParameter> mergedDynamics = this.mergeDynamics(formDynamicsArg, dynamicParameters);
        formPageArgs.putSerializable("ci_fill_parameters", mergedDynamics);
    }

    private ArrayList<CustomFillParameter> mergeDynamics(Serializable formDynamicsArg, ArrayList<CustomFillParameter> newDynamics) {
        // With no existing parameters, every new parameter is used, changed by the script or not.
        if (formDynamicsArg == null) {
            return newDynamics;
        } else {
            ArrayList<CustomFillParameter> formDynamics = (ArrayList)formDynamicsArg;
            // Only new parameters whose id the script changed are merged. Example: form ids
            // [1,2,3], new ids [2,5,7], changed {2,5}: id 2 is replaced in place, 5 is appended, 7
            // is dropped, giving [1,new 2,3,new 5].
            Map<Integer, CustomFillParameter> modifiedDynamics = this.getModifiedDynamics(newDynamics);

            for(int i = 0; i < formDynamics.size(); ++i) {
                CustomFillParameter parameter = formDynamics.get(i);
                if (modifiedDynamics.containsKey(parameter.id)) {
                    CustomFillParameter modifiedDynamic = modifiedDynamics.remove(parameter.id);
                    formDynamics.set(i, modifiedDynamic);
                }
            }

            if (!modifiedDynamics.isEmpty()) {
                // Leftovers are appended in HashMap iteration order.
                formDynamics.addAll(modifiedDynamics.values());
            }

            return formDynamics;
        }
    }

    private Map<Integer, CustomFillParameter> getModifiedDynamics(List<CustomFillParameter> newDynamics) {
        Map<Integer, CustomFillParameter> modified = new HashMap();
        Iterator<CustomFillParameter> iterator = newDynamics.iterator();

        while(iterator.hasNext()) {
            CustomFillParameter parameter = iterator.next();
            // With duplicate ids, the later parameter wins.
            if (this.changedFieldsStorage.contains(parameter.id)) {
                modified.put(parameter.id, parameter);
            }
        }

        return modified;
    }

    private void mergeModifiedFieldsArg(Bundle formPageArgs, HashSet<Integer> newModifiedIds) {
        Serializable formModifiedIdsArg = formPageArgs.getSerializable("modifiedIDs");
        HashSet<Integer> mergedFieldsIds = this.mergeModifiedFieldsIds(formModifiedIdsArg, newModifiedIds);
        formPageArgs.putSerializable("modifiedIDs", mergedFieldsIds);
    }

    private HashSet<Integer> mergeModifiedFieldsIds(Serializable formFieldsArg, HashSet<Integer> newModifiedIds) {
        // With no stored set, the storage's own ids are used.
        if (formFieldsArg == null) {
            return newModifiedIds;
        } else {
            HashSet<Integer> formFieldsIds = (HashSet)formFieldsArg;
            formFieldsIds.addAll(newModifiedIds);
            return formFieldsIds;
        }
    }

    private NavigationPage createNewFormPage(CustomInstance instance) {
        // Capacity 3 matches the three entries put below.
        Bundle args = new Bundle(3);
        args.putString("server", instance.getServer());
        args.putSerializable("form_instance", instance);
        args.putBoolean("from_actions_presenter", true);
        return (new NavigationPage.Builder()).setArguments(args).buildForClass(CustomFieldsFragment.class);
    }

    public void onInterrupted(StatusException statusException) {
        // Logged and shown as an error toast before the default redirect.
        log.toError(statusException);
        DependencyInjector.getInstance(ToastProviderImpl.class).showError(statusException.getMessage());
        this.redirectToDefault();
    }

    public void redirectToDefault() {
        this.navigationManager.navigateInstead(this.defaultRedirect);
    }

    static {
        log = LoggerFactory.getLogger(EventCOCallbackTask.class);
    }

    // Collects ids of fields changed by the callback script.
    private class ChangedFieldsStorage implements ChangedFieldProxy {
        /**
         * Duplicate ids collapse; contains and isIdChanged answer the same question.
         */
        private HashSet<Integer> ids;

        private ChangedFieldsStorage() {
            this.ids = new HashSet();
        }

        public boolean contains(int id) {
            return this.ids.contains(id);
        }

        public void clear() {
            this.ids.clear();
        }

        public void onIdChanged(int id) {
            this.ids.add(id);
        }

        public boolean isIdChanged(int id) {
            return this.ids.contains(id);
        }
    }
}
