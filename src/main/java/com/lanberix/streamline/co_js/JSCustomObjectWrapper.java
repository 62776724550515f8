/*
 * Lets scripts work with the records of one custom object: build or create single records, find
 * records by field values, look up the nearest record, read field names, and create records in
 * bulk. Single records go through build(params, insert) and then createNewCustomInstance, which
 * generates an id, computes the default field parameters inside a short-lived script environment
 * holding this wrapper, applies the supplied alias/value pairs and marks the record as an offline
 * CREATE; the delegate then wraps it for scripts. massCreate checks the parallel "fields" and
 * "values" arrays, sends each row to the server when the internet is available or stores it
 * locally otherwise, then refreshes view headers for the whole batch in one call. Field names come
 * from translations first and fall back to the field definition.
 */
package com.lanberix.streamline.co_js;

import androidx.annotation.NonNull;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.entities.InstanceSearchQueryRule;
import com.lanberix.streamline.co.providers.entities.SentInstanceData;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.AliasValuePair;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.field.CFBase;
import com.lanberix.streamline.co_core.field.CFSubject;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.delegates.CustomInstanceWrapDelegate;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.Translation;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.Generation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * @apiNote Wrapper for CustomObject
 */
public class JSCustomObjectWrapper {
    /**
     * Rule id given to a search key that matches no field of the custom object.
     */
    private static final int FAKE_ID = -1;
    private static final Logger log = LoggerFactory.getLogger(JSCustomObjectWrapper.class);

    /**
     * Name under which makeEnvironment exposes this wrapper, "rec_" followed by this object's hash
     * code; it is rewritten on every makeEnvironment call.
     */
    private String nameInJS;
    CustomInstanceProvider ciProvider;
    CustomObject customObject;
    private String server;
    private NetworkManager networkManager;
    private DeviceManager deviceManager;
    private CustomInstanceWrapDelegate customInstanceWrapDelegate;

    public JSCustomObjectWrapper(String server,
                                 CustomObject customObject,
                                 CustomInstanceProvider provider,
                                 NetworkManager networkManager,
                                 DeviceManager deviceManager,
                                 CustomInstanceWrapDelegate customInstanceDelegate) {
        this.server = server;
        this.customObject = customObject;
        this.ciProvider = provider;
        this.networkManager = networkManager;
        this.deviceManager = deviceManager;
        this.customInstanceWrapDelegate = customInstanceDelegate;
    }

    /**
     * Builds a new record from the given values; in insert mode the record is also saved locally.
     */
    private JSCustomInstanceWrapper build(NativeObject params, boolean insert) {
        // Each own property of the script object becomes one alias/value pair, in the order
        // getAllIds returns them; for example { name: "A", qty: 2 } gives two pairs.
        final Object[] ids = params.getAllIds();
        final List<AliasValuePair> valuePairs = new ArrayList<>(ids.length);
        for (Object field : ids) {
            valuePairs.add(new AliasValuePair(field.toString(), params.get(field)));
        }
        final CustomInstance instance = createNewCustomInstance(valuePairs, insert);
        final JSCustomInstanceWrapper ciWrap = customInstanceWrapDelegate.wrap(instance,
                CustomInstanceWrapDelegate.WrapFieldsMode.WITH_EMPTY_MODEL_FIELDS);
        // Saving goes through the wrapper, after wrapping, and only in insert mode, so
        // build(params) leaves the record unsaved.
        if (insert) ciWrap.saveLocally(true);
        return ciWrap;
    }

    /**
     * Pairs aliases[i] with values[i] by position, so values must be at least as long as aliases;
     * massCreate guarantees equal lengths through isMassArgsValid. The record is built as
     * inserted, and a StatusException from the online path reaches massCreate, which collects it
     * as that row's error.
     */
    private CustomInstance createInstance(final String[] aliases,
                                          final String[] values) throws StatusException {
        final List<AliasValuePair> fields = new ArrayList<>();
        for (int i = 0; i < aliases.length; i++) {
            fields.add(new AliasValuePair(aliases[i], values[i]));
        }
        final CustomInstance instance = createNewCustomInstance(fields, true);

        // Connectivity is checked for each record, so within one bulk call some rows can go to the
        // server and later ones be stored locally if the connection changes.
        if (networkManager.isInternetAvailable()) {
            createInstanceOnline(instance);
        } else {
            createInstanceOffline(instance);
        }
        return instance;
    }

    private void createInstanceOffline(final CustomInstance instance) {
        long currentTime = deviceManager.getCurrentRealDate().getTime();
        // The time is set in whole seconds: the milliseconds are truncated, so 5,999 ms becomes 5
        // s.
        instance.setTime(TimeUnit.MILLISECONDS.toSeconds(currentTime));
        ciProvider.createOrUpdateInstanceLocally(instance);
    }

    private void createInstanceOnline(final CustomInstance instance) throws StatusException {
        // Sent at low priority and without syncing views; massCreate refreshes view headers for
        // the whole batch afterwards.
        SentInstanceData sentIData = SentInstanceData.from(server, instance)
                .withLowPriority(true)
                .syncViews(false);
        ciProvider.createInstanceOnServer(sentIData);
    }

    /**
     * Needs both keys, at least one alias, and every value row exactly as long as the alias list.
     * A "values" entry that is empty, or is not a script array, parses to zero rows and still
     * passes, which gives a bulk call that creates nothing.
     */
    private boolean isMassArgsValid(NativeObject nObj) {
        if (nObj.isEmpty() || !nObj.containsKey("fields") || !nObj.containsKey("values")) {
            return false;
        }
        final String[] fields = parseFieldAliases(nObj);
        if (fields.length == 0) {
            return false;
        }
        final String[][] values = parseFieldValues(nObj);
        if (!isValuesAndAliasesCountMatches(fields.length, values)) {
            return false;
        }

        return true;
    }

    /**
     * For example, with 2 aliases the rows [["a","b"],["c"]] fail on the second row.
     */
    private boolean isValuesAndAliasesCountMatches(int fieldAliasCount, String[][] values) {
        for (String[] value : values) {
            if (value.length != fieldAliasCount) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new environment for this server with this wrapper inserted under nameInJS; the
     * caller must release it, as createNewCustomInstance does straight after use.
     */
    private JSEnvironment makeEnvironment() {
        nameInJS = String.format("rec_%s", this.hashCode());
        return new JSEnvironmentCore.Builder(server)
                .insertJSField(nameInJS, this)
                .buildEnvironment();
    }

    /**
     * Returns an empty array when "fields" is not a script array; otherwise each element is cast
     * to String, so the elements must be strings.
     */
    private String[] parseFieldAliases(NativeObject args) {
        Object fieldsNObj = args.get("fields");
        if (!(fieldsNObj instanceof NativeArray)) return new String[0];
        NativeArray fieldsArr = (NativeArray) fieldsNObj;
        String[] fields = new String[(int) fieldsArr.getLength()];
        int i = 0;
        for (Object o : fieldsArr) {
            fields[i++] = (String) o;
        }
        return fields;
    }

    /**
     * Returns zero rows when "values" is not a script array. Each row must itself be a script
     * array, because it is cast, and each entry is converted with String.valueOf, so a null entry
     * becomes the text "null".
     */
    private String[][] parseFieldValues(NativeObject args) {
        Object valuesNObj = args.get("values");
        if (!(valuesNObj instanceof NativeArray)) return new String[0][];
        NativeArray valuesArr = (NativeArray) valuesNObj;
        String[][] values = new String[(int) valuesArr.getLength()][];
        int i = 0;

        for (Object recordValuesObj : valuesArr) {
            NativeArray recordValues = (NativeArray) recordValuesObj;
            String[] rec = new String[(int) recordValues.getLength()];
            int j = 0;
            for (Object val : recordValues) {
                rec[j++] = String.valueOf(val);
            }
            values[i++] = rec;
        }
        return values;
    }

    /**
     * Builds a new record with the given set of fields. The record is not saved.
     *
     * @param params set of values in format of
     *
     *               <code>
     *               obj_id = co_1.build({ alias : value });
     *               </code>
     * @return {@link JSCustomInstanceWrapper} object
     */
    public JSCustomInstanceWrapper build(NativeObject params) {
        log.toDebug(String.format("Build rec %s, co: %s %s with params: %s", server,
                customObject.getId(), customObject.getAlias(), Converter.toString(params)));
        return build(params, false);
    }

    /**
     * Creates a new record with the given set of fields and saves it locally.
     *
     * @param params set of values in format of
     *
     *               <code>
     *               obj_id = co_1.create({ alias : value });
     *               </code>
     * @return {@link JSCustomInstanceWrapper} object
     */
    public JSCustomInstanceWrapper create(NativeObject params) {
        log.toDebug(String.format("Create rec %s, co: %s %s with params: %s", server,
                customObject.getId(), customObject.getAlias(), Converter.toString(params)));
        return build(params, true);
    }

    /**
     * The order of steps matters. The id is generated first because the default field parameters
     * are computed for that id. The environment is released before the record is built. The
     * supplied pairs are applied through updateDynamics only after the defaults are in place.
     * Status CREATING and an offline CREATE edit are set whatever insert is; insert only sets the
     * inserted flag.
     */
    protected CustomInstance createNewCustomInstance(final List<AliasValuePair> valuePairs,
                                                     final boolean insert) {
        // The device manager and config come from the injector here, not from the deviceManager
        // field set in the constructor.
        final DeviceManager dm = DependencyInjector.getInstance(DeviceManagerImpl.class);
        final int instanceId = Generation.newCustomInstanceID(DependencyInjector.getInstance(ConfigProviderImpl.class));
        final long time = dm.getCurrentRealDate().getTime();
        final JSEnvironment env = makeEnvironment();
        final List<CustomFillParameter> fieldsParams = COFieldHelper.makeCustomFillParameters(
                server, customObject, instanceId, env);
        // The environment is needed only while the field parameters are computed, so it is
        // released at once.
        env.release();
        final CustomInstance instance = new CustomInstance(server,
                customObject.getId(),
                instanceId,
                time,
                fieldsParams,
                InstanceStatuses.CREATING);
        COFieldHelper.updateDynamics(server, customObject, valuePairs, instance);
        instance.setOfflineEdit(new OfflineEdit(OfflineEdit.Type.CREATE));
        instance.setInserted(insert);
        return instance;
    }

    /**
     * @return {@link JsQueryBuilder}
     */
    public JsQueryBuilder createQuery() {
        // Each call returns a new builder that shares this wrapper's object, server, provider and
        // delegate.
        return new JsQueryBuilder(customObject, server, ciProvider,
                customInstanceWrapDelegate);
    }

    /**
     * Finds records whose fields match the given values.
     */
    public JSCustomInstanceWrapper[] find(NativeObject params) throws StatusException {
        log.toDebug(String.format("Find in %s, co: %s %s with params: %s", server,
                customObject.getId(), customObject.getAlias(), Converter.toString(params)));
        // Each property of params becomes one search rule; matches are wrapped with only the
        // record dynamics.
        final ArrayList<InstanceSearchQueryRule> rules = getInstanceSearchQueryRules(params);
        final List<CustomInstance> items = ciProvider.find(server, customObject, rules);
        return customInstanceWrapDelegate.wrap(items,
                CustomInstanceWrapDelegate.WrapFieldsMode.RECORD_DYNAMICS_ONLY);
    }

    /**
     * Get field alias by id
     *
     * @return null - if field was not found
     */
    public String getFieldAliasById(int fieldId) {
        final CField field = customObject.getCopyCustomFieldBy(fieldId);
        if (field == null) {
            return null;
        }
        return field.getAlias();
    }

    /**
     * @return null - if field was not found
     */
    public String getFieldName(String fieldAlias) {
        // Uses the "en" locale.
        return getFieldName(fieldAlias, "en");
    }

    /**
     * @return null - if field was not found
     */
    public String getFieldName(String fieldAlias, String locale) {
        final CFBase field = customObject.getCopyCustomFieldBy(fieldAlias);
        if (field == null) {
            return null;
        }
        return getFieldNameById(field.getId(), locale);
    }

    /**
     * @return null - if field was not found
     */
    public String getFieldNameById(int fieldId) {
        return getFieldNameById(fieldId, "en");
    }

    /**
     * @return null - if field was not found
     */
    public String getFieldNameById(int fieldId, String locale) {
        // Looks up the translation keyed "fields.<id>.name" for this object, blocking the calling
        // thread, and prefers the requested locale, then "en". For example, locale "de" with only
        // an "en" entry returns the English text.
        final RepositoryProvider repo = DependencyInjector.getInstance(RepositoryProvider.class);
        final Translation translation = repo.getTranslationsRepository().getBlocking(server,
                customObject.getId(), String.format("fields.%s.name", fieldId));
        if (translation != null) {
            if (translation.getValue().containsKey(locale)) {
                return translation.getValue().get(locale);
            } else if (translation.getValue().containsKey("en")) {
                return translation.getValue().get("en");
            }
        }

        // Reached when there is no translation, or when it has neither the locale nor "en"; the
        // field's own name is then used.
        final CFSubject field = customObject.getCopyCustomFieldBy(fieldId);
        if (field == null) {
            return null;
        }
        return field.getName();
    }

    /**
     * Builds one rule per key of params, keeping the key as given and setting the id to the
     * field's id, or FAKE_ID when the alias is unknown. A script array gives one value per element
     * and anything else gives one value; null, whether as the whole value or as an element,
     * becomes "". For example, { status: ["new", null] } gives status with the values ["new", ""].
     */
    @NonNull
    protected ArrayList<InstanceSearchQueryRule> getInstanceSearchQueryRules(NativeObject params) {
        final Set<Object> ids = params.keySet();
        final ArrayList<InstanceSearchQueryRule> rules = new ArrayList<>(ids.size());
        for (Object id : ids) {
            InstanceSearchQueryRule rule = new InstanceSearchQueryRule();
            rule.key = id.toString();

            CFBase field = customObject.getCopyCustomFieldBy(id.toString());
            rule.id = field != null ? field.getId() : FAKE_ID;

            rule.values = new ArrayList<>(1);
            Object param = params.get(id);
            if (param == null) {
                param = "";
            }
            // The class is compared exactly, so only a plain NativeArray is split into elements;
            // any other value is turned into a single string.
            if (param.getClass().equals(NativeArray.class)) {
                for (Object item : ((NativeArray) param)) {
                    if (item == null) {
                        item = "";
                    }
                    rule.values.add(item.toString());
                }
            } else {
                rule.values.add(param.toString());
            }
            rules.add(rule);
        }
        return rules;
    }

    /**
     * @return null if the coordinate fields or the nearest record are not found.
     */
    public JSCustomInstanceWrapper getNearestRecord(String aliasLatField,
                                                    String aliasLongField,
                                                    double latitude,
                                                    double longitude) {

        // Both coordinate aliases must resolve to fields, because the provider receives field ids,
        // not aliases.
        CFBase latField = customObject.getCopyCustomFieldBy(aliasLatField);
        if (latField == null) {
            log.toDebug(String.format("CustomObject %s without latitude field with alias: %s",
                    customObject.getId(), aliasLatField));
            return null;
        }

        CFBase longField = customObject.getCopyCustomFieldBy(aliasLongField);
        if (longField == null) {
            log.toDebug(String.format("CustomObject %s without longitude field with alias: %s",
                    customObject.getId(), aliasLongField));
            return null;
        }

        final CustomInstance near = ciProvider.getNearest(server,
                customObject.getId(),
                latField.getId(),
                longField.getId(),
                latitude,
                longitude);

        if (near == null) {
            return null;
        }

        return customInstanceWrapDelegate.wrap(near,
                CustomInstanceWrapDelegate.WrapFieldsMode.RECORD_DYNAMICS_ONLY);
    }

    /**
     * Creates rows one at a time; a failed row is skipped and its message collected, while rows
     * already created stay created. The result reports success only when no row failed, and all
     * messages are joined with newlines.
     */
    public JsMassResult massCreate(NativeObject nObj) {
        // Timing starts before validation, so argument parsing counts toward the reported time.
        final long before = System.currentTimeMillis();
        if (!isMassArgsValid(nObj)) {
            return JsMassResult.Companion.error("invalid arguments");
        }
        // The arguments are parsed a second time here, after validation.
        final String[] fields = parseFieldAliases(nObj);
        final String[][] values = parseFieldValues(nObj);
        final List<String> errors = new ArrayList<>();
        final List<CustomInstance> instances = new ArrayList<>(values.length);
        for (String[] value : values) {
            try {
                CustomInstance instance = createInstance(fields, value);
                instances.add(instance);
            } catch (StatusException e) {
                errors.add(e.getMessage());
            }
        }

        // View headers are refreshed for all created records in one call, both those sent
        // without view sync and those stored locally.
        ciProvider.updateViewHeaders(server, customObject, instances, new ArrayList(), true);
        final String combinedError = errors.isEmpty() ? null : StringUtils.join(errors, "\n");
        // Elapsed milliseconds on success: if 3 rows take 120 ms, time is 120. A single failed row
        // makes it -1.
        final float time = errors.isEmpty() ? System.currentTimeMillis() - before : -1;
        return new JsMassResult(errors.isEmpty(), combinedError, time);
    }
}
