package com.lanberix.streamline.co.delegates;

import android.text.TextUtils;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_js.wrapper.JSPlasticine;
import com.lanberix.streamline.co_js.wrapper.JSPlasticineActionsWrapper;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.utils.Converter;

import org.mozilla.javascript.NativeObject;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Action executor of the CO2 (Plasticine) engine. The mobile client script works through
 * p.actions instead of the CO1 "actions" object: a fresh p.actions is installed before the script
 * runs, and a navigation it records is the result, with no portal call. Otherwise the portal is
 * called (unless the script returned false) and gets the p.ui_params the script left, as JSON.
 * An environment without p falls back to the CO1 behaviour.
 */
public class PlasticineActionExecutor extends CustomActionExecutor {

    private static final Logger log = LoggerFactory.getLogger(PlasticineActionExecutor.class);

    private static final String FIELD_PLASTICINE_HOLDER = "__plasticineHolder";

    private Runnable onScriptExecuted = null;

    public PlasticineActionExecutor(String server) {
        super(server);
    }

    @Override
    public CustomActionExecutor withOnMobileScriptExecuted(Runnable onMobileScriptExecuted) {
        this.onScriptExecuted = onMobileScriptExecuted;
        return super.withOnMobileScriptExecuted(onMobileScriptExecuted);
    }

    @Override
    public CustomActionExecutionResult execute(JSEnvironment jsEnvironment) throws StatusException {
        JSPlasticine plasticine = getPlasticine(jsEnvironment);
        if (plasticine == null) {
            return super.execute(jsEnvironment);
        }

        CustomActionExecutionResult executionResult = null;
        boolean canExecuteOnServer = true;
        // ui_params of an earlier run must not be sent with this action.
        plasticine.setUi_params(null);

        if (!TextUtils.isEmpty(action.mobileClientScript)) {
            JSPlasticineActionsWrapper actionsWrapper = new JSPlasticineActionsWrapper(jsEnvironment);
            plasticine.setActions(actionsWrapper);

            canExecuteOnServer = jsEnvironment.compileFunction(action.mobileClientScript, false);
            executionResult = actionsWrapper.getExecutionResult();

            if (onScriptExecuted != null) {
                onScriptExecuted.run();
            }
        }

        if (executionResult == null && canExecuteOnServer) {
            executionResult = executeActionOnPortal(jsEnvironment);
        }

        processResult(executionResult);

        return executionResult;
    }

    /**
     * p.ui_params as JSON, or null when the script left none.
     */
    @Override
    protected String getUiParams(JSEnvironment jsEnvironment) {
        JSPlasticine plasticine = getPlasticine(jsEnvironment);
        if (plasticine == null) return null;
        NativeObject uiParams = plasticine.getUi_params();
        if (uiParams == null) return null;
        try {
            return Converter.stringify(uiParams);
        } catch (Exception e) {
            log.toError(e);
            return null;
        }
    }

    /**
     * The JSPlasticine object the environment exposes as p, or null when there is none.
     */
    private JSPlasticine getPlasticine(JSEnvironment jsEnvironment) {
        if (jsEnvironment == null) return null;
        AtomicReference<Object> holder = new AtomicReference<>();
        jsEnvironment.changeFieldOnRuntime(FIELD_PLASTICINE_HOLDER, holder);
        jsEnvironment.compileScript("if (typeof p !== 'undefined') " + FIELD_PLASTICINE_HOLDER + ".set(p);", false);
        Object plasticine = holder.get();
        return plasticine instanceof JSPlasticine ? (JSPlasticine) plasticine : null;
    }
}
