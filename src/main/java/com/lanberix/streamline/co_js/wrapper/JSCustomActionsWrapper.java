/*
 * Lets scripts decide where the app goes after a custom action by building one
 * CustomActionExecutionResult, kept in a field that the caller reads back with
 * getActionExecutionResult. redirectTo accepts a path string, an instance wrapper or a view
 * wrapper. A string is tried against the core-event, view and form patterns and then the
 * activity-tracker keyword, in that order, with aliases resolved for the default host through
 * injected providers. Optional script arguments are then copied onto the result. Each non-null
 * redirect replaces the previous result, and the redirectToMsg overloads attach a message to the
 * new one afterwards.
 */
package com.lanberix.streamline.co_js.wrapper;

import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.ActionMessageType;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionResultMessage;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.core.controller.presenter.comap.MapMode;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.domain.entity.RecordParts;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeObject;

public class JSCustomActionsWrapper {

    /**
     * Found anywhere in the string, so "events/form/default/42" gives core table "events" (group
     * 1) and record 42 (group 3).
     */
    private static final String PATTERN_REDIRECT_TO_CORE = "(events|reports)(\\/form\\/default\\/)(\\d+)";
    /**
     * Greedy groups: "tasks/form/edit/15" gives custom object "tasks" (group 1) and instance id
     * "15" (group 5); group 3 is not read.
     */
    private static final String PATTERN_REDIRECT_TO_FORM = "(.+)(\\/form\\/)(.+)(\\/)(.+)";
    /**
     * "tasks/view/open" gives custom object "tasks" (group 1) and view alias "open" (group 3).
     */
    private static final String PATTERN_REDIRECT_TO_VIEW = "(.+)(\\/view\\/)(.+)";

    /**
     * Null until a redirect or message call sets it; a string that matches no pattern sets it back
     * to null.
     */
    private CustomActionExecutionResult actionExecutionResult;

    public void redirectTo(Object o) {
        redirectTo(o, null);
    }

    /**
     * A null target leaves the previous result untouched, and an unrecognised type falls back to
     * BACK_TO_VIEW. Arguments are applied only when a result exists, so they are dropped for an
     * unresolvable string.
     */
    public void redirectTo(Object o, NativeObject arguments) {
        if (o == null) return;
        if (o instanceof String) {
            // May be null when the string matches nothing.
            actionExecutionResult = parseFromString(o.toString());
        } else if (o instanceof JSCustomInstanceWrapper) {
            actionExecutionResult = redirectToInstance((JSCustomInstanceWrapper) o);
        } else if (o instanceof JSCustomViewWrapper) {
            actionExecutionResult = redirectToView((JSCustomViewWrapper) o);
        } else {
            actionExecutionResult = new CustomActionExecutionResult();
            actionExecutionResult.target = CustomActionResultTarget.BACK_TO_VIEW;
        }
        if (actionExecutionResult != null && arguments != null) {
            addArguments(actionExecutionResult, arguments);
        }
    }

    public void redirectToMsg(Object o, String message) {
        redirectToMsg(o, message, 0);
    }

    public void redirectToMsg(Object o, String message, int messageType) {
        // Redirect must run first: redirectTo replaces the result, so a message added before it
        // would be lost.
        redirectTo(o);
        addMessageToResult(message, messageType);
    }

    public void redirectToMsg(Object o, String message, int messageType, NativeObject arguments) {
        redirectTo(o, arguments);
        addMessageToResult(message, messageType);
    }

    public void redirectToMainMenu() {
        actionExecutionResult = new CustomActionExecutionResult();
        actionExecutionResult.target = CustomActionResultTarget.MAIN_MENU;
    }


    public void redirectBack(){
        redirectBack(null);
    }

    /**
     * A null or empty message leaves the BACK result without a message.
     */
    public void redirectBack(String message) {
        actionExecutionResult = new CustomActionExecutionResult();
        actionExecutionResult.target = CustomActionResultTarget.BACK;
        addMessageToResult(message, 0);
    }

    /**
     * tab, field and mapRecord are always assigned, so absent keys set them to null. form_mode,
     * map_form_mode and callback only overwrite when present; the callback is stored as its string
     * form.
     */
    private void addArguments(CustomActionExecutionResult actionExecutionResult, NativeObject arguments) {
        String isTabDefined = findStringArg(arguments, "tab");
        actionExecutionResult.tab = isTabDefined;
        String isFieldDefined = findStringArg(arguments, "field");
        actionExecutionResult.field = isFieldDefined;
        Integer isRecordIdPresent = findIntegerArg(arguments, "record_id");
        actionExecutionResult.mapRecord = isRecordIdPresent;
        String isFormMode = findStringArg(arguments, "form_mode");
        if(isFormMode!=null){
            actionExecutionResult.formMode=FormMode.fromString(isFormMode);
        }
        String isMapMode = findStringArg(arguments, "map_form_mode");
        if(isMapMode!=null){
            actionExecutionResult.mapMode=MapMode.fromString(isMapMode);
        }
        if(arguments.containsKey("callback")){
            Object callback=arguments.get("callback");
            if(callback!=null){
                actionExecutionResult.callbackScript=callback.toString();
            }
        }
    }

    private String findStringArg(NativeObject arguments, String key) {
        if (arguments.containsKey(key)) {
            Object argObject = arguments.get(key);
            if (argObject != null) {
                return argObject.toString();
            }
        }
        return null;
    }

    /**
     * A Number is truncated by intValue, so 12.7 becomes 12. Any other value goes through its
     * string form.
     */
    private Integer findIntegerArg(NativeObject arguments, String key) {
        if (arguments.containsKey(key)) {
            Object argObject = arguments.get(key);
            if (argObject != null) {
                // JS numbers arrive as doubles, e.g. "12.0"
                if (argObject instanceof Number) {
                    return ((Number) argObject).intValue();
                }
                // Stripping ".0" turns the text "12.0" into 12; text that still isn't an integer
                // makes parseInt throw NumberFormatException to the caller.
                return Integer.parseInt(argObject.toString().replace(".0", ""));
            }
        }
        return null;
    }

    /**
     * Order matters: "events/form/default/5" also matches the form pattern (object "events",
     * instance "5"), so the core check must come first. View and form return false when a name
     * can't be resolved, letting the next check run.
     */
    private CustomActionExecutionResult parseFromString(String redirect) {
        CustomActionExecutionResult result = new CustomActionExecutionResult();
        if (TryRedirectToCoreEvent(redirect, result)) return result;
        if (TryRedirectToView(redirect, result)) return result;
        if (TryRedirectToForm(redirect, result)) return result;
        if (TryRedirectToSysActivityTracker(redirect, result)) return result;

        return null;
    }

    private boolean TryRedirectToCoreEvent(String redirect, CustomActionExecutionResult outResult) {
        Pattern pattern = Pattern.compile(PATTERN_REDIRECT_TO_CORE);
        Matcher m = pattern.matcher(redirect);
        if (!m.find()) return false;

        outResult.target = CustomActionResultTarget.CORE;
        outResult.coreTable = m.group(1);
        String idString = m.group(3);
        // If the digits are too long for an int, coreTableRecord stays unset but the CORE target
        // is still returned.
        if (idString != null) {
            try {
                int id = Integer.parseInt(idString);
                outResult.coreTableRecord = id;
            } catch (NumberFormatException ignore) {
                // in the considered cases pattern should always match number format
            }
        }
        return true;
    }

    /**
     * Both the object name and the view alias must resolve on the default host; either failing
     * returns false so the form pattern is tried next.
     */
    private boolean TryRedirectToView(String redirect, CustomActionExecutionResult outResult) {
        Pattern pattern = Pattern.compile(PATTERN_REDIRECT_TO_VIEW);
        Matcher m = pattern.matcher(redirect);
        if (!m.find()) return false;

        MultiServerProvider mspp = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        String currentServer = mspp.getDefaultHost();
        int coId = getCustomObjectId(currentServer, m.group(1));
        if (coId == -1) return false;
        int viewId = getViewId(currentServer, coId, m.group(3));
        if (viewId == -1) return false;

        outResult.coID = coId;
        outResult.viewID = viewId;

        outResult.target = CustomActionResultTarget.VIEW;

        return true;
    }

    /**
     * Returns -1 for an empty alias or when none of the object's views has that alias.
     */
    private int getViewId(String server, int coId, String viewAlias) {
        if (TextUtils.isEmpty(viewAlias)) return -1;
        CustomResourceProvider<CustomView> coProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
        List<CustomView> views = coProvider.getResources(server, coId);
        CustomView customView = CollectionUtils.find(views, COPredicates.viewByAlias(viewAlias));
        if (customView == null) return -1;
        return customView.getId();
    }

    /**
     * Only the object name must resolve here: a non-numeric or unknown instance id still yields a
     * FORM result with a null instance.
     */
    private boolean TryRedirectToForm(String redirect, CustomActionExecutionResult outResult) {
        Pattern pattern = Pattern.compile(PATTERN_REDIRECT_TO_FORM);
        Matcher m = pattern.matcher(redirect);
        if (!m.find()) return false;

        MultiServerProvider mspp = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        String currentServer = mspp.getDefaultHost();
        int coId = getCustomObjectId(currentServer, m.group(1));
        if (coId == -1) return false;
        CustomInstance ci = getCustomInstance(currentServer, coId, m.group(5));

        outResult.coID = coId;
        outResult.target = CustomActionResultTarget.FORM;
        outResult.setInstanceForRedirect(ci);

        return true;
    }

    /**
     * Returns -1 as the not-found marker for an empty name, a NoSuchElementException from the
     * provider, or a null object.
     */
    private int getCustomObjectId(String server, String coIdOrAlias) {
        if (TextUtils.isEmpty(coIdOrAlias)) return -1;
        COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        CustomObject co;
        try {
            co = coProvider.getCustomBy(coIdOrAlias, server);
        } catch (NoSuchElementException ignore) {
            return -1;
        }
        if (co == null) return -1;
        return co.getId();
    }

    /**
     * Null for an empty or non-numeric id; otherwise loads the instance with all record parts.
     */
    private CustomInstance getCustomInstance(String server, int coId, String instanceIdString) {
        if (TextUtils.isEmpty(instanceIdString)) return null;
        int instanceId;
        try {
            instanceId = Integer.parseInt(instanceIdString);
        } catch (NumberFormatException ignore) {
            return null;
        }
        CustomInstanceProvider ciProv = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        return ciProv.getInstance(server, coId, instanceId, RecordParts.Companion.getFULL());
    }

    /**
     * Exact, case-insensitive keyword check; it runs only after every pattern has failed.
     */
    private boolean TryRedirectToSysActivityTracker(String redirect, CustomActionExecutionResult outResult) {
        if (!redirect.equalsIgnoreCase("sys_activity_tracker")) return false;
        outResult.target = CustomActionResultTarget.ACTIVITY_TRACKER;
        return true;
    }

    /**
     * Creates a result if none exists, so a message can be shown without a redirect. It replaces
     * any earlier message; type 1 is WARNING, 2 is ERROR, and any other number is INFO.
     */
    public void addMessageToResult(String message, int messageType) {
        if (!TextUtils.isEmpty(message)) {
            if (actionExecutionResult == null) {
                actionExecutionResult = new CustomActionExecutionResult();
            }
            actionExecutionResult.message = new CustomActionResultMessage();
            actionExecutionResult.message.message = message;
            switch (messageType) {

                case 1:
                    actionExecutionResult.message.type = ActionMessageType.WARNING;
                    break;
                case 2:
                    actionExecutionResult.message.type = ActionMessageType.ERROR;
                    break;
                default:
                    actionExecutionResult.message.type = ActionMessageType.INFO;
            }
        }
    }

    private CustomActionExecutionResult redirectToInstance(JSCustomInstanceWrapper instance) {
        CustomActionExecutionResult result = new CustomActionExecutionResult();
        result.coID = instance.getCoID();
        result.target = CustomActionResultTarget.FORM;
        // The form gets a new CustomInstance built from the wrapper rather than the wrapper
        // itself.
        result.setInstanceForRedirect(new CustomInstance(instance));
        return result;
    }

    private CustomActionExecutionResult redirectToView(JSCustomViewWrapper view) {
        CustomActionExecutionResult result = new CustomActionExecutionResult();
        result.coID = view.getCoId();
        result.viewID = view.getId();
        result.target = CustomActionResultTarget.VIEW;
        return result;
    }

    /**
     * Null if no redirect or message call has produced a result.
     */
    public CustomActionExecutionResult getActionExecutionResult() {
        return actionExecutionResult;
    }
}
