package com.lanberix.streamline.co.delegates;

import android.text.TextUtils;

import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSEnvironmentMapper;

import java.util.List;

/**
 * Qualifier for instances of refObj, resolved once at construction. A null or empty filter leaves
 * no qualifier, so every instance matches.
 */
public class QualifierFilter {
    private final String server;
    private final CustomObject refObj;
    private String qualifier;

    public QualifierFilter(String server, CustomObject ownerObj, CustomInstance ownerInstance, List<CField> ownerInstanceFields, CustomObject refObj, String filter) {
        this.server = server;
        this.refObj = refObj;

        if (TextUtils.isEmpty(filter)) {
            return;
        }

        // Plain filters are used verbatim. Filters containing JS are simplified against an
        // environment built from the owner instance's fields, after the global scripts have run in
        // it. That environment is released once the qualifier is computed.
        if (!CustomFilterHelper.containsJS(filter)) {
            this.qualifier = filter;

        } else {
            JSEnvironment parameterHolder = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(server, ownerObj, ownerInstanceFields, ownerInstance);
            GlobalScriptExecutor scriptProcessor = GlobalScriptExecutorProvider.getExecutor();
            try {
                scriptProcessor.executeSync(JSEnvironmentMapper.toDomain(parameterHolder));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            this.qualifier = CustomFilterHelper.simplifyJS(filter, parameterHolder);
            parameterHolder.release();
        }
    }

    public boolean matchesQualifier(CustomInstance refInstance) throws StatusException {
        if (TextUtils.isEmpty(qualifier)) {
            return true; // if no qualifier, then nothing to validate, we're ok
        }

        return CustomFilterHelper.matchesFilter(server, refObj, qualifier, refInstance);
    }
}
