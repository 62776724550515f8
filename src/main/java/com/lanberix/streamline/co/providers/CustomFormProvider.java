/*
 * Chooses which form of a custom object to open. It starts the global scripts for the given
 * JavaScript environment and loads the object's forms. It then sorts them by order and returns the
 * first form whose condition script passes, or null when none does or the list is empty.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.common.injector.Global;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.core.db.CustomResourceDao;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSEnvironmentMapper;
import com.lanberix.streamline.net.NetCommands;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Global
public class CustomFormProvider extends BaseCustomResourceProvider<CustomForm> {
    // Forms without an order come first
    private static final Comparator<CustomForm> FORM_ORDER_COMPARATOR = new Comparator<CustomForm>() {
        @Override
        public int compare(CustomForm o1, CustomForm o2) {
            // Null orders map to Integer.MIN_VALUE, so orders null, 2, 1 sort as null, 1, 2, and
            // an explicit MIN_VALUE ties with null. Integer.compare avoids the overflow that
            // subtracting such values would cause.
            int o1Order = o1.order == null ? Integer.MIN_VALUE : o1.order;
            int o2Order = o2.order == null ? Integer.MIN_VALUE : o2.order;
            return Integer.compare(o1Order, o2Order);
        }
    };

    @Override
    protected CustomResourceDao<CustomForm> getDao() {
        return dbManager.getDao(CustomForm.class);
    }

    @Override
    protected NetCommands getNetCommand() {
        return NetCommands.CO_FORMS;
    }

    @Override
    protected Class<CustomForm[]> getDeserializableType() {
        return CustomForm[].class;
    }

    public CustomForm getFirstAllowedForm(String serverUrl, JSEnvironment environment, int customID) {
        executeGlobalScripts(environment);

        List<CustomForm> forms = getResources(serverUrl, customID);
        // Sorts the list returned by getResources in place; Collections.sort is stable, so forms
        // with equal order keep their loaded order.
        Collections.sort(forms, FORM_ORDER_COMPARATOR);
        for (CustomForm customForm : forms) {
            if (JSEnvironmentHelper.compileScriptSafe(environment, customForm.condition)) {
                return customForm;
            }
        }

        return null;
    }

    private void executeGlobalScripts(JSEnvironment environment) {
            GlobalScriptExecutor globalScriptExecutor = GlobalScriptExecutorProvider.getExecutor();
            // The environment is mapped to the domain type and the scripts are started through the
            // executor's asynchronous call.
            globalScriptExecutor.executeAsync(JSEnvironmentMapper.toDomain(environment));
    }
}
