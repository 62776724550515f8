/*
 * Collects the outcome of a script-run custom action into one CustomActionExecutionResult, which
 * the host reads through getActionExecutionResult. Scripts call redirectTo with a string path, an
 * instance wrapper or a view wrapper. A string is tried in a fixed order: core record path, view
 * path, form path, then the activity tracker keyword. Optional arguments then fill tab, field,
 * record id, modes and callback. Messages attach to whatever result is current and create one if
 * none exists. Each redirect replaces the previous result, so the redirect must come before its
 * message.
 */
package com.lanberix.streamline.co_js;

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

import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeObject;

public class JSCustomActionsWrapper {

    /**
     * Null until a redirect or message sets it; it can become null again when a string target
     * matches no pattern.
     */
    private CustomActionExecutionResult actionExecutionResult;

    /**
     * Example: "events/form/default/12" gives core table "events" and record 12.
     */
    private static final String PATTERN_REDIRECT_TO_CORE = "(events|reports)(\\/form\\/default\\/)(\\d+)";
    /**
     * Group 1 is the object alias and group 5 the instance id; for "orders/form/main/34" these are
     * "orders" and "34".
     */
    private static final String PATTERN_REDIRECT_TO_FORM = "(.+)(\\/form\\/)(.+)(\\/)(.+)";
    /**
     * Group 1 is the object alias and group 3 the view alias; for "orders/view/open" these are
     * "orders" and "open".
     */
    private static final String PATTERN_REDIRECT_TO_VIEW = "(.+)(\\/view\\/)(.+)";

    private boolean TryRedirectToCoreEvent(String redirectTarget, CustomActionExecutionResult res) {
        Pattern pattern = Pattern.compile(PATTERN_REDIRECT_TO_CORE);
        Matcher matcher = pattern.matcher(redirectTarget);

        // find() allows a prefix, so "x/events/form/default/5" also matches.
        if (matcher.find()) {
            res.target = CustomActionResultTarget.CORE;
            res.coreTable = matcher.group(1);
            String recordId = matcher.group(3);
            // we have a record
            if (recordId != null) {
                // Group 3 holds only digits, so parsing fails only on overflow (e.g.
                // "99999999999"); coreTableRecord then stays unset while the method still returns
                // true.
                try {
                    res.coreTableRecord = Integer.parseInt(recordId);
                } catch (NumberFormatException ex) {
                }
            }

            return true;
        }

        return false;
    }

    private boolean TryRedirectToForm(String redirectTarget, CustomActionExecutionResult res) {
        Pattern pattern = Pattern.compile(PATTERN_REDIRECT_TO_FORM);
        Matcher matcher = pattern.matcher(redirectTarget);

        if (matcher.find()) {
            MultiServerProvider msProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
            String host = msProvider.getDefaultHost();
            // The object alias is resolved on the default host only.
            int coID = getCustomObjectId(host, matcher.group(1));
            if (coID == -1) {
                return false;
            } else {
                // The instance is null when group 5 is not an integer; for example
                // "orders/form/main/new" still yields a FORM target with a null instance.
                CustomInstance instance = getCustomInstance(host, coID, matcher.group(5));
                res.coID = coID;
                res.target = CustomActionResultTarget.FORM;
                res.setInstanceForRedirect(instance);
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean TryRedirectToSysActivityTracker(String redirectTarget, CustomActionExecutionResult res) {
        if (redirectTarget.equalsIgnoreCase("sys_activity_tracker")) {
            res.target = CustomActionResultTarget.ACTIVITY_TRACKER;
            return true;
        }

        return false;
    }

    private boolean TryRedirectToView(String redirectTarget, CustomActionExecutionResult res) {
        Pattern pattern = Pattern.compile(PATTERN_REDIRECT_TO_VIEW);
        Matcher matcher = pattern.matcher(redirectTarget);

        if (matcher.find()) {
            MultiServerProvider msProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
            String host = msProvider.getDefaultHost();
            int coID = getCustomObjectId(host, matcher.group(1));
            if (coID == -1) {
                return false;
            } else {
                // An unknown view alias fails the whole view match, so parseFromString goes on to
                // try the form pattern.
                int viewID = getViewId(host, coID, matcher.group(3));
                if (viewID == -1) {
                    return false;
                } else {
                    res.coID = coID;
                    res.viewID = viewID;
                    res.target = CustomActionResultTarget.VIEW;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Absent keys write null into tab, field and mapRecord, so these values are overwritten rather
     * than kept.
     */
    private void addArguments(CustomActionExecutionResult res, NativeObject args) {

        res.tab = findStringArg(args, "tab");
        res.field = findStringArg(args, "field");

        res.mapRecord = findIntegerArg(args, "record_id");

        String modeStr = findStringArg(args, "form_mode");
        if (modeStr != null) {
            res.formMode = FormMode.fromString(modeStr);
        }

        String mapModeStr = findStringArg(args, "map_form_mode");
        if (mapModeStr != null) {
            res.mapMode = MapMode.fromString(mapModeStr);
        }

        // Callback
        if (args.containsKey("callback")) {
            // Any non-null callback value is stored as its string form.
            Object key = args.get("callback");
            if (key != null) {
                res.callbackScript = key.toString();
            }
        }
    }

    /**
     * Numbers are truncated by intValue (3.7 becomes 3). Strings have ".0" removed, so "12.0"
     * gives 12, while "12.5" throws NumberFormatException out through redirectTo.
     */
    private Integer findIntegerArg(NativeObject args, String s) {
        String val = null;
        if (args.containsKey(s)) {
            Object key = args.get(s);
            if (key instanceof Number) {
                return ((Number) key).intValue();
            }
            if (key != null) {
                val = key.toString();
                if (val != null) {
                    return Integer.parseInt(val.replace(".0", ""));
                }
            }
        }
        return null;
    }

    private String findStringArg(NativeObject args, String s) {
        String res = null;
        if (args.containsKey(s)) {
            Object key = args.get(s);
            if (key != null) {
                res = key.toString();
            }
        }
        return res;
    }

    /**
     * Returns null for an empty or non-numeric id; otherwise the provider is asked for the full
     * record.
     */
    private CustomInstance getCustomInstance(String host, int coid, String redirTarget) {
        if (TextUtils.isEmpty(redirTarget)) {
            return null;
        }

        int instanceId = -1;
        try {
            instanceId = Integer.parseInt(redirTarget);
        } catch (NumberFormatException ex) {
            return null;
        }

        CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        return instanceProvider.getInstance(host, coid, instanceId, RecordParts.Companion.getFULL());
    }

    /**
     * Returns -1 for an empty alias and for an object that is missing or null.
     */
    private int getCustomObjectId(String host, String redirTarget) {
        if (TextUtils.isEmpty(redirTarget)) {
            return -1;
        }

        COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        try {
            CustomObject co = coProvider.getCustomBy(redirTarget, host);
            if (co == null) {
                return -1;
            }

            return co.getId();
        } catch (NoSuchElementException ex) {
            return -1;
        }
    }

    private int getViewId(String host, int coID, String redirTarget) {
        if (TextUtils.isEmpty(redirTarget)) {
            return -1;
        }

        CustomResourceProvider<CustomView> coProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);

        // Takes the first view whose alias matches; returns -1 when none does.
        CustomView view = (CustomView) CollectionUtils.find(coProvider.getResources(host, coID),
                COPredicates.viewByAlias(redirTarget));

        return view != null ? view.getId() : -1;
    }

    /**
     * The order decides ambiguous strings: "a/view/b/form/c/d" resolves as a view if that view
     * exists. Returns null when nothing matches.
     */
    private CustomActionExecutionResult parseFromString(String redirTarget) {
        CustomActionExecutionResult result = new CustomActionExecutionResult();
        if (TryRedirectToCoreEvent(redirTarget, result)) {
            return result;
        }

        if (TryRedirectToView(redirTarget, result)) {
            return result;
        }

        if (TryRedirectToForm(redirTarget, result)) {
            return result;
        }

        if (TryRedirectToSysActivityTracker(redirTarget, result)) {
            return result;
        }

        return null;
    }

    /**
     * The redirect carries a new CustomInstance built from the script wrapper, with the target set
     * to FORM.
     */
    private CustomActionExecutionResult redirectToInstance(JSCustomInstanceWrapper instaceWrapper) {
        CustomActionExecutionResult result = new CustomActionExecutionResult();
        result.coID = instaceWrapper.getCoID();
        result.target = CustomActionResultTarget.FORM;
        result.setInstanceForRedirect(new CustomInstance(instaceWrapper));

        return result;
    }

    private CustomActionExecutionResult redirectToView(JSCustomViewWrapper viewWrapper) {
        CustomActionExecutionResult result = new CustomActionExecutionResult();
        result.coID = viewWrapper.getCoId();
        result.viewID = viewWrapper.getId();
        result.target = CustomActionResultTarget.VIEW;

        return result;
    }

    /**
     * A null or empty message is ignored. Otherwise the message is replaced and the current target
     * is kept. Type 1 maps to warning, 2 to error, and anything else to info.
     */
    public void addMessageToResult(String msg, int type) {
        if (!TextUtils.isEmpty(msg)) {
            if (actionExecutionResult == null) {
                actionExecutionResult = new CustomActionExecutionResult();
            }

            actionExecutionResult.message = new CustomActionResultMessage();
            actionExecutionResult.message.message = msg;

            // 1 - warning, 2 - error, anything else - information
            switch (type) {
                case 2:
                    actionExecutionResult.message.type = ActionMessageType.ERROR;
                    break;
                case 1:
                    actionExecutionResult.message.type = ActionMessageType.WARNING;
                    break;
                default:
                    actionExecutionResult.message.type = ActionMessageType.INFO;
                    break;
            }
        }
    }

    public CustomActionExecutionResult getActionExecutionResult() {
        return actionExecutionResult;
    }

    public void redirectBack() {
        redirectBack(null);
    }

    /**
     * Replaces any earlier result with BACK; with a null message no message is attached.
     */
    public void redirectBack(String message) {
        actionExecutionResult = new CustomActionExecutionResult();
        actionExecutionResult.target = CustomActionResultTarget.BACK;
        addMessageToResult(message, 0);
    }

    public void redirectTo(Object redirTarget) {
        redirectTo(redirTarget, null);
    }

    /**
     * A null target leaves the current result untouched; any object other than a string, instance
     * wrapper or view wrapper becomes BACK_TO_VIEW.
     */
    public void redirectTo(Object redirTarget, NativeObject args) {
        if (redirTarget == null) {
            return;
        }

        if (redirTarget instanceof String) {
            // An unmatched string stores null here, which discards any earlier result.
            actionExecutionResult = parseFromString(redirTarget.toString());

        } else if (redirTarget instanceof JSCustomInstanceWrapper) {
            actionExecutionResult = redirectToInstance((JSCustomInstanceWrapper) redirTarget);
        } else if (redirTarget instanceof JSCustomViewWrapper) {
            actionExecutionResult = redirectToView((JSCustomViewWrapper) redirTarget);
        } else {
            actionExecutionResult = new CustomActionExecutionResult();
            actionExecutionResult.target = CustomActionResultTarget.BACK_TO_VIEW;
        }

        // Arguments are applied only when a result exists, so they are dropped for unmatched
        // strings.
        if (actionExecutionResult != null && args != null) {
            addArguments(actionExecutionResult, args);
        }
    }

    public void redirectToMainMenu() {
        actionExecutionResult = new CustomActionExecutionResult();
        actionExecutionResult.target = CustomActionResultTarget.MAIN_MENU;
    }

    public void redirectToMsg(Object redirTarget, String message) {
        redirectToMsg(redirTarget, message, 0);
    }

    /**
     * The message is added after the redirect so that it survives the result being replaced; if
     * the string target matched nothing, the message creates a fresh result with no target.
     */
    public void redirectToMsg(Object redirTarget, String message, int type) {
        redirectTo(redirTarget);
        addMessageToResult(message, type);
    }

    public void redirectToMsg(Object redirTarget, String message, int type, NativeObject args) {
        redirectTo(redirTarget, args);
        addMessageToResult(message, type);
    }
}
