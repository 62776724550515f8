/*
 * Evaluates JavaScript with Rhino against one global scope prepared by the nested Builder.
 * buildEnvironment creates that scope and publishes the collected Runnables, Java objects and
 * wrappers as globals. It then runs setup scripts through the new environment that replace alert,
 * Date, JSON.stringify and console and add helpers. Snippets then run either as whole scripts or
 * as the body of a generated function, and each result is reduced to a boolean. Globals persist
 * between calls, so scripts share state. Failures are kept in a list, logged and, in debug mode,
 * shown through alert_.
 */
package com.lanberix.streamline.js;

import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.ui.ocr.OpenOCRWrapper;
import com.lanberix.streamline.co.utils.CODateTimeHelper;
import com.lanberix.streamline.co_js.JSEnvironmentUtils;
import com.lanberix.streamline.co_js.wrapper.JSBuffer;
import com.lanberix.streamline.co_js.wrapper.JSCMDWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCoreInventoriesWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustom;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSDateUtilsWrapper;
import com.lanberix.streamline.co_js.wrapper.JSMobileClient;
import com.lanberix.streamline.co_js.wrapper.JSPlasticine;
import com.lanberix.streamline.co_js.wrapper.JSRestService;
import com.lanberix.streamline.co_js.wrapper.JSUtils;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.base.ToastType;
import com.lanberix.streamline.domain.js.ExceptionListener;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.js.JSProgressDialogWrapper;
import com.lanberix.streamline.domain.js.JSUiObject;
import com.lanberix.streamline.domain.js.PopupFormWrapper;
import com.lanberix.streamline.js.wrapper.AskActualCoordinatesWrapper;
import com.lanberix.streamline.js.wrapper.JSAlertWrapper;
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper;
import com.lanberix.streamline.js.wrapper.JSPromptWrapper;
import com.lanberix.streamline.js.wrapper.JSRealDateWrapper;
import com.lanberix.streamline.utils.Constants;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Every evaluation method enters a Rhino Context on the calling thread and exits it in a finally
 * block, so calls may nest. For example, ui_params handling runs a script while a function body's
 * Context is still entered.
 */
public class JSEnvironmentCore implements JSEnvironment {

    static final Logger log = LoggerFactory.getLogger(JSEnvironmentCore.class);

    private final String server;
    /**
     * Only stored and returned by getCoId; the Builder passes 0 unless setCoId was called.
     */
    private final int coId;

    /**
     * Global scope shared by every call on this instance: variables and functions a script defines
     * stay visible to later scripts, and the setup scripts' overrides live here.
     */
    private final Scriptable executionScope;
    /**
     * Grows by one entry for each exception passed to onJSException. It is copy-on-write, so an
     * iterator from getLoggedException keeps reading the snapshot it was created on even if more
     * failures are added meanwhile.
     */
    private final CopyOnWriteArrayList<Exception> loggedException;

    /**
     * Protected: instances come from Builder.buildEnvironment, which fills the scope with globals
     * before handing it over.
     */
    protected JSEnvironmentCore(final String server, final int coId, final Scriptable scope) {
        this.server = server;
        this.coId = coId;
        this.executionScope = scope;
        this.loggedException = new CopyOnWriteArrayList<>();
    }

    @Override
    public String getServer() {
        return server;
    }

    @Override
    public int getCoId() {
        return coId;
    }

    /**
     * Runs with the debug alert enabled and no listener; see the private overload.
     */
    @Override
    public boolean compileScript(final String script) {
        return compileScript(script, true);
    }

    /**
     * A listener suppresses the debug alert; the listener is told of the failure instead.
     */
    @Override
    public boolean compileScript(final String script, final ExceptionListener exceptionListener) {
        return compileScript(script, false, exceptionListener);
    }

    @Override
    public boolean compileScript(final String script, final boolean showAlert) {
        return compileScript(script, showAlert, null);
    }

    /**
     * Swallowing wrapper around compileScriptOrThrow. Any Exception is logged with the script
     * text, recorded, optionally alerted and passed to the listener, and the call returns false.
     * Errors are not caught and still propagate.
     */
    private boolean compileScript(final String script, final boolean showAlert, final ExceptionListener exceptionListener) {
        boolean result = true;
        // The literal texts true and false, in any letter case, are answered without Rhino, and
        // null counts as false; e.g. "TRUE" returns true and "False" returns false.
        if (script == null || script.toLowerCase().equals("false")) {
            result = false;
        } else if (script.toLowerCase().equals("true")) {
            result = true;
        } else {
            try {
                result = compileScriptOrThrow(script);
            } catch (Exception e) {
                log.toError(String.format("Execute next script failed:    %s", script));
                onJSException(e, showAlert);
                if (exceptionListener != null) {
                    exceptionListener.onException(e);
                }
                result = false;
            }
        }
        return result;
    }

    /**
     * Throwing form: returns true only when the script's completion value is the JavaScript
     * boolean true; any failure propagates to the caller without being recorded.
     */
    @Override
    public boolean compileScriptOrThrow(final String script) {
        if (script == null || script.equalsIgnoreCase("false")) {
            return false;
        } else if (script.equalsIgnoreCase("true")) {
            return true;
        }

        // Literal newlines inside '...' strings are flattened first. Then every occurrence of the
        // texts "const ", "async " and "await " is rewritten as plain text, so the rewriting also
        // applies inside string contents and comments; e.g. const x = await f(); becomes var x =
        // f();.
        String replacedScript = replaceLineBreaksInStringLiterals(script)
                .replaceAll("const ", "var ")
                // Support async await.
                .replaceAll("async ", "")
                .replaceAll("await ", "");

        // The context entered here is exited again once the script has run.
        Context cx = Context.enter();
        Script compiledScript;
        Object result = null;
        try {
        // -1 makes Rhino interpret the script instead of generating JVM bytecode.
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_1_7);
        // With primitive wrapping off, Java strings, numbers and booleans returned by host methods
        // reach the script as JavaScript primitives, so === and typeof behave as for native
        // values.
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        // The value of exec is the completion value of the script, i.e. the value of its last
        // evaluated expression statement.
        compiledScript = cx.compileString(replacedScript, "", 1, null);
        result = compiledScript.exec(cx, executionScope);
        } finally {
            // Runs even when compilation or execution throws, so the enter/exit count of this
            // thread stays balanced.
            Context.exit();
        }
        // Only a JavaScript boolean counts: e.g. "1 < 2" yields true, while "'yes'" or "1" yield
        // false.
        if (result instanceof Undefined) {
            return false;
        }
        if (result instanceof Boolean) {
            return (Boolean) result;
        } else {
            return false;
        }
    }

    // Replaces line breaks inside single-quoted string literals with spaces.
    private String replaceLineBreaksInStringLiterals(String javascriptCode) {
        // Matches each pair of single quotes with no quote between them; text outside such pairs,
        // including double-quoted strings, is left alone. Both \r\n and \n count as one break, so
        // a literal 'a<CR><LF>b' becomes 'a b'.
        Pattern pattern = Pattern.compile("'([^']*)'");
        Matcher matcher = pattern.matcher(javascriptCode);

        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String originalLiteral = matcher.group(1);
            String replacedLiteral = originalLiteral.replaceAll("\\r?\\n", " ");
            String replacement = "'" + replacedLiteral + "'";
            // quoteReplacement stops $ and \ inside the literal from being read as group
            // references or escapes by appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last matched literal, or the whole input when nothing matched.
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Central failure path for the swallowing overloads: records the exception and logs it. In
     * debug mode with showAlert set, it also shows the message by running a script that calls
     * alert_.
     */
    private void onJSException(Exception e, boolean showAlert) {
        loggedException.add(e);
        log.toError(e);

        if (ConfigHelper.isDebugModeTurnedOn() && showAlert) {
            final String message;
            if (isNativeError(e)) {
                String nativeMessage = getNativeErrorMessage(e);
                // Backticks replace single quotes because the message is spliced into a
                // single-quoted JavaScript literal below; a null message is formatted as the text
                // null.
                message = nativeMessage == null ? null : nativeMessage.replace("'", "`");
            } else {
                message = e.getLocalizedMessage() == null ? "" :
                        e.getLocalizedMessage().replace("'", "`");
            }

            // Backslashes are doubled before CR and LF become \r and \n escapes, so the literal
            // survives compilation; e.g. the message line1<LF>it's becomes 'line1\nit`s'. The
            // alert script runs with showAlert false, so if it fails too it is recorded and logged
            // but cannot trigger another alert. The typeof test skips it when no alert_ was
            // registered.
            compileScript(
                    String.format("if (typeof alert_ === \"function\") alert_('%s', '%d');",
                            message == null ? null : message.replace("\\", "\\\\")
                                    .replace("\r", "\\r").replace("\n", "\\n"),
                            ToastType.ERROR.getValue()), false);
        }
    }

    /**
     * True when the failure is a value thrown by script that is a Rhino scripted object, such as
     * the result of throw new Error('x'). A thrown string or number, or a Java-side exception,
     * gives false.
     */
    private boolean isNativeError(Exception exception) {
        if (exception instanceof JavaScriptException) {
            if (((JavaScriptException) exception).getValue() instanceof IdScriptableObject) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the message property of a thrown scripted object; null when the exception is not such
     * a thrown object or the property holds null. E.g. throw new Error('bad') yields bad.
     */
    private String getNativeErrorMessage(Exception exception) {
        if (!(exception instanceof JavaScriptException)) {
            return null;
        }

        JavaScriptException jsException = (JavaScriptException) exception;
        if (!(jsException.getValue() instanceof IdScriptableObject)) {
            return null;
        }

        IdScriptableObject nativeError = (IdScriptableObject) jsException.getValue();
        if (nativeError.get("message") == null) {
            return null;
        }

        return nativeError.get("message").toString();
    }

    /**
     * Binds the function to this scope and stores it in the global func, replacing any earlier
     * value. It then calls the function with arguments spliced in as source text; e.g. arguments
     * "1, 'a'" runs func(1, 'a');. The boolean outcome is discarded, and failures go through
     * onJSException with the alert enabled.
     */
    @Override
    public void compileFunction(final NativeFunction nativeFunction, final String arguments) {
        nativeFunction.setParentScope(executionScope);
        executionScope.put("func", executionScope, nativeFunction);
        compileScript("func(" + arguments + ");");
    }

    /**
     * Calls the function directly with this scope as both its scope and its this object; the raw
     * result is returned unconverted and exceptions propagate without being recorded.
     */
    @Override
    public Object compileFunction(final Function func, final Object[] args) {
        Context cx = Context.enter();
        Object result = null;
        try {
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_1_7);

        result = func.call(cx, executionScope, executionScope, args);
        } finally {
            Context.exit();
        }

        return result;
    }


    /**
     * Empty-outcome default false, debug alert enabled.
     */
    @Override
    public boolean compileFunction(final String script) {
        return compileFunction(script, false);
    }

    /**
     * Same defaults as compileFunction(script), plus a listener; unlike the listener overload of
     * compileScript, the debug alert stays enabled here.
     */
    @Override
    public boolean compileFunction(final String script, final ExceptionListener exceptionListener) {
        return compileFunction(script, exceptionListener, false, true);
    }

    @Override
    public boolean compileFunction(final String script, final boolean defaultValueIfScriptIsEmpty) {
        return compileFunction(script, defaultValueIfScriptIsEmpty, true);
    }

    @Override
    public boolean compileFunction(final String script, final boolean defaultValueIfScriptIsEmpty,
                                   final boolean showAlert) {
        return compileFunction(script, null, defaultValueIfScriptIsEmpty, showAlert);
    }

    /**
     * Swallowing wrapper around compileFunctionOrThrow. Exceptions are recorded, alerted and
     * passed to the listener, while other Throwables, such as Errors, are only logged and never
     * reach the logged list or the listener. Either way the result is false, and the function body
     * itself is not written to the log.
     */
    private boolean compileFunction(final String script, final ExceptionListener exceptionListener,
                                    final boolean defaultValueIfScriptIsEmpty, final boolean showAlert) {
        boolean result = true;
        String scriptAsString = "null";
        try {
            result = compileFunctionOrThrow(script, defaultValueIfScriptIsEmpty);
        } catch (Exception e) {
            scriptAsString = script != null ? "" : scriptAsString;
            log.toError(String.format("Execute next function failed:    %s", scriptAsString));
            onJSException(e, showAlert);
            if (exceptionListener != null) {
                exceptionListener.onException(e);
            }
            result = false;
        } catch (Throwable e) {
            scriptAsString = script != null ? "" : scriptAsString;
            log.toError(String.format("Execute next function failed:    %s", scriptAsString));
            result = false;
        }
        return result;
    }

    /**
     * Runs script as the body of a global function named a and interprets what it returns. Null or
     * the exact texts return false / return true, with or without the semicolon and in any letter
     * case, are answered without Rhino.
     */
    @Override
    public boolean compileFunctionOrThrow(final String script,
                                          final boolean defaultValueIfScriptIsEmpty) {
        if (script == null || script.equalsIgnoreCase("return false;")
                || script.equalsIgnoreCase("return false")) {
            return false;
        } else {
            if (!script.equalsIgnoreCase("return true;") && !script.equalsIgnoreCase("return true")) {
                // Plain-text rewriting as in compileScriptOrThrow, without the step that flattens
                // line breaks in string literals.
                String replacedScript = script
                        .replace("const ", "var ")
                        // Support async await.
                        .replaceAll("async ", "")
                        .replaceAll("await ", "");
                Context cx = Context.enter();
                try {
                Function fct;
                Object result;

                cx.setOptimizationLevel(-1);
                cx.setLanguageVersion(Context.VERSION_1_7);
                replacedScript = "function a() {\n" + replacedScript + "\n}";
                cx.evaluateString(executionScope, replacedScript, "script", 1, null);
                // Evaluating the declaration redefines the global a, replacing any variable of
                // that name a script created earlier.
                fct = (Function) executionScope.get("a", executionScope);
                // Called with an empty argument list and this scope as this.
                result = fct.call(cx, executionScope, executionScope,
                        Constants.ZERO_LENGTH_OBJECT_ARRAY);
                // A boolean is returned as is, and an object counts only when its result property
                // holds a boolean. Anything else, including undefined from a body with no return,
                // yields defaultValueIfScriptIsEmpty. E.g. return {result: false}; gives false,
                // and return 1; gives the default.
                if (result instanceof Boolean || result instanceof NativeObject) {
                    if (result instanceof Boolean) {
                        return (Boolean) result;
                    } else {
                        if (((NativeObject) result).containsKey("result")
                                && ((NativeObject) result).get("result") instanceof Boolean) {
                            // A ui_params object is published as the global ui_params first, so
                            // the following script can copy it into p.ui_params. The nested
                            // compileScript runs while this Context is still entered, which Rhino
                            // allows.
                            if (((NativeObject) result).containsKey("ui_params")
                                    && ((NativeObject) result).get("ui_params") instanceof NativeObject) {
                                changeFieldOnRuntime("ui_params", ((NativeObject) result).get("ui_params"));
                                compileScript("p.ui_params = ui_params", false);
                            }
                            return (Boolean) ((NativeObject) result).get("result");
                        }
                        return defaultValueIfScriptIsEmpty;
                    }
                } else {
                    return defaultValueIfScriptIsEmpty;
                }
                } finally {
                    Context.exit();
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Iterator over a snapshot of the recorded failures, oldest first; copy-on-write iterators
     * throw UnsupportedOperationException on remove, set or add.
     */
    @Override
    public ListIterator<Exception> getLoggedException() {
        return loggedException.listIterator();
    }

    /**
     * Context.javaToJS needs a current Context, hence the enter/exit pair. putProperty then sets
     * or replaces the global named fieldName with the converted object.
     */
    @Override
    public void changeFieldOnRuntime(final String fieldName, final Object object) {
        Context.enter();
        try {
        ScriptableObject.putProperty(executionScope, fieldName,
                Context.javaToJS(object, executionScope));
        } finally {
            Context.exit();
        }
    }

    /**
     * Exits one Context level on the calling thread, matching the one buildEnvironment leaves
     * entered. When none is entered, Context.exit throws and the exception is ignored.
     */
    @Override
    public void release() {
        try {
            Context.exit();
        } catch (Exception ignored) {

        }
    }

    /**
     * Collects what scripts may reach, and buildEnvironment then assembles the scope and
     * environment. Definitions stay mutable between builds, and buildEnvironment itself appends a
     * dt field to the field list.
     */
    public static class Builder {

        /**
         * Registered in the scope as alert_, not alert; the script-level alert is defined
         * afterwards as a wrapper that calls alert_.
         */
        private static final String FUNCTION_GLOBAL_ALERT = "alert";
        private static final String FUNCTION_GLOBAL_CONFIRM = "confirm";
        private static final String FUNCTION_GLOBAL_PROMPT = "prompt";
        private static final String FUNCTION_GLOBAL_GET_REAL_DATE = "getRealDate";
        private static final String FUNCTION_GLOBAL_DATE_TO_STRING = "dateToString";
        private static final String FUNCTION_GLOBAL_GET_REAL_TIME = "getRealTime";
        /**
         * Global names under which buildEnvironment places the host objects it creates.
         */
        private static final String FIELD_REST_SERVICE = "restservice";
        private static final String FIELD_CMD_WRAPPER = "cmdWrapper";
        private static final String FIELD_PLASTICINE = "p";
        private static final String FIELD_UTILS = "utils";
        private static final String FIELD_BUFFER = "Buffer";
        private static final String FIELD_CORE_INVENTORIES_WRAPPER = "coreInventoriesWrapper";
        private static final String FIELD_ASK_ACTUAL_COORDINATES_WRAPPER = "askActualCoordinatesWrapper";

        private final String server;

        /**
         * Keyed by global name, so registering a name twice keeps only the later Runnable; the
         * HashMap gives no fixed order of registration.
         */
        private final Map<String, Runnable> injectFunctions;
        /**
         * Kept in insertion order. A name may appear more than once, and then the later entry is
         * the one left in the scope.
         */
        private final ArrayList<JSInjectField> injectFields;
        /**
         * Receiver object for the global alert_, confirm, prompt, getRealDate, dateToString and
         * getRealTime functions; the define* methods set its wrapper fields.
         */
        private final ScriptableGlobalFunctions globalFunctions;

        private JSCMDWrapper.JSStartActivityWrapper startActivityWrapper = null;
        private JSProgressDialogWrapper progressDialogWrapper;
        private PopupFormWrapper popupFormWrapper;
        private Logger plasticineLogger;
        private OpenOCRWrapper openOCRWrapper = null;
        private InvalidateActionsDelegate invalidateActionsDelegate = null;
        private AskActualCoordinatesWrapper askActualCoordinatesWrapper = null;
        private JSCoreInventoriesWrapper coreInventoriesWrapper = null;
        /**
         * Left 0 when setCoId is never called.
         */
        private int coId;
        private JSUiObject uiObject = null;

        public Builder(final String serverAddress) {
            this.server = serverAddress;
            injectFunctions = new HashMap<>(4);
            injectFields = new ArrayList<>(2);
            globalFunctions = new ScriptableGlobalFunctions();
        }

        /**
         * Ignored when canInsertJSField rejects the pair; otherwise the object is published under
         * name during buildEnvironment.
         */
        public Builder insertJSField(String name, Object reference) {
            if (canInsertJSField(name, reference)) {
                injectFields.add(new JSInjectField(name, reference));
            }

            return this;
        }

        /**
         * Requires a non-empty name and a non-null reference, except oldValue and newValue, which
         * are accepted with null. E.g. ("x", null) is dropped while ("newValue", null) is kept.
         */
        protected boolean canInsertJSField(String name, Object reference) {
            return !(TextUtils.isEmpty(name)) && (name.equals("oldValue") || name.equals("newValue") || reference != null);
        }

        /**
         * Null or empty names and null Runnables are ignored without notice.
         */
        public Builder registerJSFunction(final String name, final Runnable function) {
            if (name != null && name.length() > 0 && function != null) {
                injectFunctions.put(name, function);
            }
            return this;
        }

        /**
         * Without this wrapper no alert_ global is registered, and the debug alert in
         * onJSException skips itself through its typeof check.
         */
        public Builder defineSystemAlertFunction(final JSAlertWrapper alertWrapper) {
            globalFunctions.alertWrapper = alertWrapper;
            return this;
        }

        /**
         * confirm and prompt exist as globals only when their wrappers are set.
         */
        public Builder defineSystemConfirmFunction(final JSConfirmWrapper confirmWrapper) {
            globalFunctions.confirmWrapper = confirmWrapper;
            return this;
        }

        public Builder defineSystemPromptFunction(final JSPromptWrapper promptWrapper) {
            globalFunctions.promptWrapper = promptWrapper;
            return this;
        }

        /**
         * Optional: when unset, buildEnvironment supplies the device-manager-backed wrapper that
         * also backs dt.
         */
        public Builder defineGetRealDateFunction(final JSRealDateWrapper realDateWrapper) {
            globalFunctions.realDateWrapper = realDateWrapper;
            return this;
        }

        public Builder defineSystemStartActivityFunction(
                final JSCMDWrapper.JSStartActivityWrapper wrapper) {
            startActivityWrapper = wrapper;
            return this;
        }

        public Builder defineProgressDialogWrapper(final JSProgressDialogWrapper wrapper) {
            progressDialogWrapper = wrapper;
            return this;
        }

        public Builder definePopupFormWrapper(final PopupFormWrapper wrapper) {
            popupFormWrapper = wrapper;
            return this;
        }

        public Builder definePlasticineLogger(final Logger logger) {
            plasticineLogger = logger;
            return this;
        }

        public Builder defineOpenOCRWrapper(final OpenOCRWrapper openOCRWrapper) {
            this.openOCRWrapper = openOCRWrapper;
            return this;
        }

        public Builder defineInvalidateActionsDelegate(final InvalidateActionsDelegate invalidateActionsDelegate) {
            this.invalidateActionsDelegate = invalidateActionsDelegate;
            return this;
        }

        public Builder defineAskActualCoordinatesWrapper(final AskActualCoordinatesWrapper askActualCoordinatesWrapper) {
            this.askActualCoordinatesWrapper = askActualCoordinatesWrapper;
            return this;
        }

        public Builder defineCoreInventoriesWrapper(final JSCoreInventoriesWrapper wrapper) {
            this.coreInventoriesWrapper = wrapper;
            return this;
        }

        public Builder setCoId(final int coId) {
            this.coId = coId;
            return this;
        }

        /**
         * Optional; when set it is passed to setThis on the p object.
         */
        public Builder defineUiObject(JSUiObject uiObject) {
            this.uiObject = uiObject;
            return this;
        }

        /**
         * Builds the scope in a fixed order: injected Runnables, global functions, the date
         * wrapper, named fields and the MC class, then the environment, setup scripts and host
         * objects. Any failure is logged and rethrown as RuntimeException, such as a missing
         * reflective method or a field of the wrong type under ctx or custom.
         */
        public JSEnvironment buildEnvironment() {
            Context cx;
            try {
                // This Context is still entered when the method returns. The nested evaluations
                // only add and remove levels above it, and release() is what exits it.
                cx = Context.enter();
                cx.setOptimizationLevel(-1);
                cx.setLanguageVersion(Context.VERSION_1_7);
                // ImporterTopLevel provides the standard JavaScript objects plus Rhino's
                // importPackage and importClass.
                Scriptable executionScope = new ImporterTopLevel(cx);
                for(String name: injectFunctions.keySet()) {
                    // Each Runnable is wrapped in its own ScriptableDynamicFunction and published
                    // as a FunctionObject built from that class's run method.
                    ScriptableDynamicFunction scriptableDynamicFunction
                            = new ScriptableDynamicFunction(injectFunctions.get(name));
                    Method method = ScriptableDynamicFunction.class.getMethod("run");
                    executionScope.put(name, executionScope,
                            new FunctionObject(name, method, scriptableDynamicFunction));
                }

                Method method;

                // alert_ takes a String message and an int type, matching how the alert override
                // and onJSException call it.
                if (globalFunctions.alertWrapper != null) {
                    method = ScriptableGlobalFunctions.class.getMethod(FUNCTION_GLOBAL_ALERT,
                            String.class, int.class);
                    executionScope.put(FUNCTION_GLOBAL_ALERT + "_", executionScope,
                            new FunctionObject(FUNCTION_GLOBAL_ALERT + "_", method,
                                    globalFunctions));
                }

                if (globalFunctions.confirmWrapper != null) {
                    method = ScriptableGlobalFunctions.class.getMethod(FUNCTION_GLOBAL_CONFIRM,
                            String.class);
                    executionScope.put(FUNCTION_GLOBAL_CONFIRM, executionScope,
                            new FunctionObject(FUNCTION_GLOBAL_CONFIRM, method, globalFunctions));
                }

                if (globalFunctions.promptWrapper != null) {
                    method = ScriptableGlobalFunctions.class.getMethod(FUNCTION_GLOBAL_PROMPT,
                            String.class, Object.class);
                    executionScope.put(FUNCTION_GLOBAL_PROMPT, executionScope,
                            new FunctionObject(FUNCTION_GLOBAL_PROMPT, method, globalFunctions));
                }

                // The built-in real date wrapper is created on every build and always published as
                // dt through the field list, even when a custom getRealDate wrapper was supplied.
                JSRealDateWrapper realDateWrapper = makeRealDateWrapper();
                JSDateUtilsWrapper dateUtilsWrapper = new JSDateUtilsWrapper(realDateWrapper);
                insertJSField("dt", dateUtilsWrapper);

                if (globalFunctions.realDateWrapper == null) {
                    globalFunctions.realDateWrapper = realDateWrapper;
                }

                // These three globals are registered unconditionally; realDateWrapper was filled
                // in just above, so it is non-null by now.
                method = ScriptableGlobalFunctions.class.getMethod(FUNCTION_GLOBAL_GET_REAL_DATE);
                executionScope.put(FUNCTION_GLOBAL_GET_REAL_DATE, executionScope,
                        new FunctionObject(FUNCTION_GLOBAL_GET_REAL_DATE, method, globalFunctions));

                method = ScriptableGlobalFunctions.class.getMethod(FUNCTION_GLOBAL_DATE_TO_STRING, String.class);
                executionScope.put(FUNCTION_GLOBAL_DATE_TO_STRING, executionScope,
                        new FunctionObject(FUNCTION_GLOBAL_DATE_TO_STRING, method, globalFunctions));

                method = ScriptableGlobalFunctions.class.getMethod(FUNCTION_GLOBAL_GET_REAL_TIME);
                executionScope.put(FUNCTION_GLOBAL_GET_REAL_TIME, executionScope,
                        new FunctionObject(FUNCTION_GLOBAL_GET_REAL_TIME, method, globalFunctions));

                JSCustomContext ctx = null;
                JSCustom custom = null;
                // Fields are published in list order, so for a repeated name the last entry wins,
                // both in the scope and for ctx or custom.
                for (JSInjectField field : injectFields) {
                    if (field.name.equals("ctx")) {
                        // A field named ctx must hold a JSCustomContext and one named custom a
                        // JSCustom; otherwise the cast throws and the build fails.
                        ctx = (JSCustomContext) field.reference;
                    }

                    if (field.name.equals("custom")) {
                        custom = (JSCustom) field.reference;
                    }

                    // javaToJS wraps the object for script access; a null reference, allowed only
                    // for oldValue and newValue, publishes null.
                    ScriptableObject.putProperty(executionScope, field.name,
                            Context.javaToJS(field.reference, executionScope));
                }

                // defineClass turns the ScriptableObject subclass JSMobileClient into a
                // constructor in the scope.
                ScriptableObject.defineClass(executionScope, JSMobileClient.class);

                // The environment exists before the setup scripts because they run through it,
                // each with the debug alert enabled and no listener.
                JSEnvironment environment = new JSEnvironmentCore(server, coId, executionScope);

                // These scripts only define functions that mention p, utils, alert_ and
                // dateToString. Those names are looked up when the functions are called, so
                // setting p and utils further down is enough.
                overrideGlobalFunctionAlert(environment);
                overrideDateToString(environment);
                overrideNativeDate(environment);
                overrideJSONStringify(environment);
                overrideLodashGet(environment);
                overrideConsoleLog(environment);
                overrideCustomRun(environment);
                overrideArrayFindCustomRunWithUndefined(environment);

                // Receives this environment and the OCR wrapper, which may be null. It is
                // published as cmdWrapper and also assigned to utils.cmd.
                JSCMDWrapper cmdWrapper = new JSCMDWrapper(startActivityWrapper, environment);
                cmdWrapper.setOpenOCRWrapper(openOCRWrapper);
                executionScope.put(FIELD_CMD_WRAPPER, executionScope, cmdWrapper);

                // Published even when null, so the global is then defined with value null.
                executionScope.put(FIELD_CORE_INVENTORIES_WRAPPER, executionScope, coreInventoriesWrapper);

                executionScope.put(FIELD_REST_SERVICE, executionScope,
                        new JSRestService(server, environment));

                executionScope.put(FIELD_ASK_ACTUAL_COORDINATES_WRAPPER, executionScope, askActualCoordinatesWrapper);

                // p combines the ctx and custom fields found above, which are null when absent,
                // with the optional UI callbacks. Later, compileFunctionOrThrow writes
                // p.ui_params, and the console and alert overrides call p.log.info.
                final JSPlasticine plasticine = new JSPlasticine(ctx, custom, environment, openOCRWrapper,
                        invalidateActionsDelegate, progressDialogWrapper, popupFormWrapper, plasticineLogger);
                if (uiObject != null) {
                    plasticine.setThis(uiObject);
                }
                executionScope.put(FIELD_PLASTICINE, executionScope,
                        Context.javaToJS(plasticine, executionScope));

                // utils exposes the same command wrapper and inventories wrapper instances as the
                // cmdWrapper and coreInventoriesWrapper globals.
                JSUtils jsUtils = new JSUtils(server,environment);
                jsUtils.cmd = cmdWrapper;
                jsUtils.coreInventories = coreInventoriesWrapper;
                executionScope.put(FIELD_UTILS, executionScope, jsUtils);

                // Must run after utils is in the scope, since the script adds isEmpty to that
                // object.
                defineIsEmpty(environment);
                // Creates the global mc from the server address by running new MC(...); the MC
                // constructor must already be defined in the scope by then.
                defineMC(environment, server);
                addArrayIncludesSupport(environment);

                // Buffer is the last global added; each environment gets its own JSBuffer.
                executionScope.put(FIELD_BUFFER, executionScope, new JSBuffer());

                return environment;
            } catch (Exception e) {
                log.toError(e);
                throw new RuntimeException(e);
            }
        }

        /**
         * lodash.get always returns undefined, whatever arguments it gets.
         */
        private void overrideLodashGet(final JSEnvironment environment) {
            environment.compileScript("var lodash = { get: function() { return undefined; } };");
        }

        /**
         * Resulting utils.isEmpty: null, undefined, '', '   ' and {} give true, while 0, false,
         * 'a' and {a:1} give false. [] gives true because String([]) is empty, and [1] gives false
         * because String([1]) is 1.
         */
        private void defineIsEmpty(final JSEnvironment environment) {
            environment.compileScript(
                    "utils.isEmpty = function(args){var args = arguments[0];if(args !== null && typeof args === 'object'){" +
                            "    var objType = Object.prototype.toString.call(args).slice(8, -1);" +
                            "    if(objType === 'Object')" +
                            "        return Object.keys(args).length === 0 || utils.isEmpty(String(args));" +
                            "    return args === undefined || utils.isEmpty(String(args));" +
                            "}" +
                            "if(typeof args === 'string') return !args || !args.trim();" +
                            "if(args === 0 || args === false)  return false;" +
                            "return (!args || /^\\\\s*$/.test(args)); }");
        }

        /**
         * Stores a new MC built from the server address in the global mc; e.g. server srv runs mc
         * = new MC("srv");.
         */
        private void defineMC(final JSEnvironment environment, final String server) {
            environment.compileScript(String.format("mc = new MC(\"%s\");", server));
        }

        /**
         * Every date's toString now delegates to the host dateToString and passes the epoch
         * milliseconds as a string, since that host method takes a String. E.g. a date at 1500 ms
         * calls dateToString('1500').
         */
        private void overrideDateToString(final JSEnvironment environment) {
            environment.compileScript(
                    "Date.prototype.toString = function() {" +
                            "        return dateToString(''+this.getTime());\n" +
                            "    };\n");
        }

        /**
         * Replaces the global Date with MyDate. instantiate builds new Date(...args) for any
         * argument count by binding the constructor, since unbind(C, null) equals C.bind(null),
         * and calling new on the bound result. A first argument that is a string with exactly one
         * space has that space replaced by T, e.g. 'A B' becomes 'ATB'. A no-argument new Date()
         * takes its time from getRealTime, and Date.now follows it.
         */
        private void overrideNativeDate(final JSEnvironment environment) {
            // MyDate shares the original Date.prototype, so instanceof Date, the toString override
            // above and other prototype methods keep working for dates made by either constructor.
            // Date.UTC is copied unchanged, and Date.parse goes through the same space rewrite.
            environment.compileScript("var bind = Function.bind;\n" +
                    "var unbind = bind.bind(bind);\n" +
                    "function countSpaces(str) {\n"+
                    "    return str.split(' ').length - 1;\n" +
                    "}"+
                    "function instantiate(constructor, args) {\n" +
                    "    if (typeof args[0] === 'string' && countSpaces(args[0]) == 1) {\n" +
                    "        args[0] = args[0].replace(' ', 'T');\n" +
                    "    }\n" +
                    "    return new (unbind(constructor, null).apply(null, args));\n" +
                    "}\n" +
                    "Date = function (Date) {\n" +
                    "    MyDate.prototype = Date.prototype;\n" +
                    "    MyDate.parse = function (dateString) {\n" +
                    "        return instantiate(Date, [dateString]).getTime();\n" +
                    "    };" +
                    "    MyDate.now = function () {\n" +
                    "        return new MyDate().getTime();\n" +
                    "    };\n" +
                    "    MyDate.UTC = Date.UTC;\n" +
                    "    return MyDate;\n" +
                    "    function MyDate() {\n" +
                    "        var date = instantiate(Date, arguments);\n" +
                    "        var args = arguments.length;\n" +
                    "        if (args == 0)\n" +
                    "            date.setTime(getRealTime());\n" +
                    "        return date;\n" +
                    "    }\n" +
                    "}(Date);"
            );
        }

        /**
         * Only the first argument reaches utils.stringify, so replacer and indentation arguments
         * are ignored; the ''+ forces a JavaScript string result.
         */
        private void overrideJSONStringify(final JSEnvironment environment) {
            environment.compileScript(
                    "JSON.stringify = function(args) {\n" +
                            "    return '' + utils.stringify(args);\n" +
                            "}");
        }

        /**
         * console becomes an object with only a log method, forwarding each message to p.log.info
         * tagged console.
         */
        private void overrideConsoleLog(final JSEnvironment environment) {
            environment.compileScript(
                    "console = {\n" +
                            "   log: function(msg) {\n" +
                            "        p.log.info(msg, 'console')\n" +
                            "   }\n}");
        }

        /**
         * Adds a non-enumerable run method to every object, returning valueOf(), so for..in loops
         * do not list it. E.g. (5).run() gives 5.
         */
        private void overrideCustomRun(final JSEnvironment environment) {
            environment.compileScript(
                    "Object.defineProperty(Object.prototype, 'run', {\n" +
                    "    value: function run() {\n" +
                    "        return this.valueOf();\n" +
                    "    },\n" +
                    "    enumerable: false\n" +
                    "});");
        }

        /**
         * Wraps the existing find so that a missing element yields an object whose run returns
         * undefined. With the run method on Object.prototype, arr.find(f).run() gives the
         * element's value or undefined instead of throwing. Code that compares the find result
         * with undefined directly now sees an object.
         */
        private void overrideArrayFindCustomRunWithUndefined(final JSEnvironment environment) {
            environment.compileScript(
                    "Array.prototype.find = (function(originalFind) {\n" +
                    "    return function(callback) {\n" +
                    "        var result = originalFind.call(this, callback);\n" +
                    "        if (result === undefined) {\n" +
                    "            return { run: function() { return undefined; } };\n" +
                    "        }\n" +
                    "        return result;\n" +
                    "    };\n" +
                    "})(Array.prototype.find);");
        }

        /**
         * Script-level alert: with no arguments it calls alert_() bare. With one argument the type
         * is the value of ToastType.WARNING; otherwise it is the second argument. Dates are shown
         * through their toString override, other non-null objects through the JSON.stringify
         * override, and everything else through String(), e.g. alert(null) shows null. Each
         * message is also logged via p.log.info tagged alert_.
         */
        private void overrideGlobalFunctionAlert(final JSEnvironment environment) {
            environment.compileScript(
                    "alert = function(args) {\n" +
                            "if (arguments.length == 0) {\n" +
                            "alert_();\n" +
                            "} else {\n" +
                            "    var alertType = arguments.length == 1 \n" +
                            "        ? " + ToastType.WARNING.getValue() + "\n" +
                            "        : arguments[1];\n" +
                            "    var alertMessage;\n" +
                            "    if (typeof arguments[0] === 'object' && arguments[0] !== null) {\n" +
                            "        if (arguments[0] instanceof Date) {\n" +
                            "            alertMessage = arguments[0].toString();\n" +
                            "        } else {\n" +
                            "            alertMessage = JSON.stringify(arguments[0]);\n" +
                            "        }" +
                            "    } else {\n" +
                            "        alertMessage = String(arguments[0]);\n" +
                            "    }" +
                            "    p.log.info(alertMessage, \"alert_\");" +
                            "alert_(alertMessage, alertType);\n" +
                            "}\n}");
        }

        /**
         * Replaces includes on every array with a version based on indexOf.
         */
        private void addArrayIncludesSupport(final JSEnvironment environment) {
            environment.compileScript("Array.prototype.includes = function(item) { return this.indexOf(item) > -1 };");
        }

        /**
         * Returns a fresh wrapper, so its cached date format belongs to one build.
         */
        private JSRealDateWrapper makeRealDateWrapper() {
            return new MyJSRealDateWrapper();
        }

        // Real date wrapper backed by the device manager and the configured date-time format.
        private static class MyJSRealDateWrapper
                implements JSRealDateWrapper {

            /**
             * Built by init on the first dateToString call and reused afterwards, so a later
             * change of the configured pattern does not reach this instance.
             */
            SimpleDateFormat format;

            /**
             * Milliseconds of the device manager's current real date; the device manager is looked
             * up through the injector on each call.
             */
            @Override
            public long getRealTime() {
                DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
                return deviceManager.getCurrentRealDate().getTime();
            }

            /**
             * Converts the current real time to a JavaScript Date through JSEnvironmentUtils.
             */
            @Override
            public Object getRealDate() {
                DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
                return JSEnvironmentUtils.getNativeDate(deviceManager.getCurrentRealDate().getTime());
            }

            /**
             * The device manager first maps time to its real time, which is then converted to a
             * JavaScript Date.
             */
            @Override
            public Object getRealDate(long time) {
                DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
                return JSEnvironmentUtils.getNativeDate(deviceManager.getRealTime(time));
            }

            /**
             * Formats with the cached pattern in Locale.UK; with no time zone set on the format,
             * SimpleDateFormat renders the instant in the JVM's default zone.
             */
            @Override
            public String dateToString(long date) {
                init();

                return format.format(new Date(date));
            }

            /**
             * The pattern comes from CODateTimeHelper applied to the injected config provider;
             * only the first call builds the format.
             */
            private void init() {
                if (format == null) {
                    ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
                    String datePattern = CODateTimeHelper.getCODateTimeFormat(configProvider);
                    format = new SimpleDateFormat(datePattern, Locale.UK);
                }
            }
        }

    }
}
