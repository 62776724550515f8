/*
 * Resolves reference field values for one custom instance, fixed at construction by server,
 * `CustomObject` and instance id. On each call it looks up the instance and field providers from
 * `DependencyInjector` and delegates to them. The two single-reference methods first load the
 * `CustomInstance` and then ask the field provider for details. Any exception there is logged and
 * turned into null, so callers must expect null. `getRTLValues` first needs the first form allowed
 * for this object, found through a temporary JS environment. `getRTLLocally` passes straight
 * through without loading the instance.
 */
package com.lanberix.streamline.co_js;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomFormProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;

import java.util.ArrayList;
import java.util.List;

public class ReferenceFieldsProviderDefault implements ReferenceFieldsProvider {

    private static final Logger log = LoggerFactory.getLogger(ReferenceFieldsProviderDefault.class);

    private String server;
    private CustomObject customObject;
    private int ciID;

    /**
     * Values are stored as given and no shown code reassigns them, so every lookup targets this
     * one instance.
     */
    public ReferenceFieldsProviderDefault(String server, CustomObject customObject, int ciID) {
        this.server = server;
        this.customObject = customObject;
        this.ciID = ciID;
    }

    @Override
    public ReferenceValue getReferenceValueByResource(int resourceID, CFReference reference) {
        // Failures in the provider lookup, the instance load or the detail fetch all end in the
        // same logged error and a null result.
        try {
            CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
            CustomInstance instance = instanceProvider.getInstance(server, customObject.getId(), this.ciID);
            return fieldProvider.getReferenceDetails(server, customObject, instance, reference, resourceID);
        } catch (Exception e) {
            log.toError(e);
            return null;
        }
    }

    @Override
    public ArrayList<ReferenceToListValue> getRTLValues(CFReferenceToList rtl, Integer[] ids) {
        final CustomFormProvider formProvider = DependencyInjector.getInstance(CustomFormProvider.class);
        // The environment exists only to decide the allowed form and is released in `finally`,
        // even if the lookup throws. Unlike the single-reference methods, exceptions here are not
        // caught and reach the caller.
        final JSEnvironment environment = JSEnvironmentHelper.makeForCO(server, customObject);
        final CustomForm form;
        try {
            form = formProvider.getFirstAllowedForm(server, environment, customObject.getId());
        } finally {
            environment.release();
        }
        // When no form is allowed, the result is null rather than an empty list.
        if (form != null) {
            final CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
            // The form id found above scopes the fetch together with this instance's id and the
            // requested ids.
            return fieldProvider.getRTLValues(server, customObject.getId(), this.ciID, rtl, form.getId(), ids);
        }
        return null;
    }

    @Override
    public List<ReferenceToListValue> getRTLLocally(CFReferenceToList rtlField, Integer[] ids) {
        CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
        // Neither the instance id nor a form is involved. Any exception from the provider
        // propagates.
        return fieldProvider.getRTLLocally(server, rtlField, ids);
    }

    @Override
    public ReferenceValue getGlobalReferenceValueByResource(int resourceID, int resourceModelID, CFGlobalReference globalReference) {
        ReferenceValue referenceValue;
        try {
            CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
            CustomInstance instance = instanceProvider.getInstance(server, customObject.getId(), this.ciID);
            // Same flow as `getReferenceValueByResource`, with the resource model id passed on as
            // well.
            referenceValue = fieldProvider.getGlobalReferenceDetails(server, customObject, instance, globalReference, resourceID,resourceModelID);
        } catch (Exception e) {
            log.toError(e);
            return null;
        }
        return referenceValue;
    }
}
