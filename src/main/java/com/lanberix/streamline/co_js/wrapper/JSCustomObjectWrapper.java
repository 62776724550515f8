/*
 * Exposes one custom object to scripts. It looks up field names and aliases, turns a script query
 * object into search rules, finds records or the record nearest to a point given by two coordinate
 * fields, and builds, creates or mass-creates records. Found records are wrapped through the
 * delegate with their dynamics only, while built records also include empty model fields. Every
 * new record goes through createNewCustomInstance, which generates an id, computes fill parameters
 * in a short-lived script environment holding this wrapper, applies the given alias/value pairs
 * and marks the record as an offline create.
 */
package com.lanberix.streamline.co_js.wrapper;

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
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.delegates.CustomInstanceWrapDelegate;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.Translation;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.TranslationsRepository;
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

public class JSCustomObjectWrapper {
    /**
     * Rule id given by getInstanceSearchQueryRules when a query key matches no field alias of this
     * object.
     */
    private final static int FAKE_ID = -1;
    private final static Logger log = LoggerFactory.getLogger(JSCustomObjectWrapper.class);

    private String server;
    CustomObject customObject;
    CustomInstanceProvider ciProvider;
    private NetworkManager networkManager;
    private DeviceManager deviceManager;
    /**
     * Overwritten on each makeEnvironment call with the name this wrapper is registered under in
     * the script environment.
     */
    private String nameInJS;
    private CustomInstanceWrapDelegate customInstanceWrapDelegate;

    public JSCustomObjectWrapper(
            String server,
            CustomObject customObject,
            CustomInstanceProvider ciProvider,
            NetworkManager networkManager,
            DeviceManager deviceManager,
            CustomInstanceWrapDelegate customInstanceWrapDelegate
    ) {
        this.server = server;
        this.customObject = customObject;
        this.ciProvider = ciProvider;
        this.networkManager = networkManager;
        this.deviceManager = deviceManager;
        this.customInstanceWrapDelegate = customInstanceWrapDelegate;
    }

    public String getFieldName(String fieldAlias) {
        return getFieldName(fieldAlias, "en");
    }

    /**
     * Resolves the alias to a field id and defers to getFieldNameById; returns null when the
     * object has no field with that alias.
     */
    public String getFieldName(String fieldAlias, String localeName) {
        CField field = customObject.getCopyCustomFieldBy(fieldAlias);
        if (field == null) {
            return null;
        }

        return getFieldNameById(field.getId(), localeName);
    }

    public String getFieldNameById(int fieldId) {
        return getFieldNameById(fieldId, "en");
    }

    /**
     * Prefers the translation stored under "fields.<id>.name" for this server and object, first in
     * the requested locale, then in "en", and only then falls back to the field's own name. For
     * field 12 and locale "de", a translation holding only "en" gives the English text; with no
     * translation the field name is returned, and null if the id is unknown.
     */
    public String getFieldNameById(int fieldId, String localeName) {
        TranslationsRepository translationsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getTranslationsRepository();
        Translation translation = translationsRepository.getBlocking(server, customObject.getId(), String.format("fields.%s.name", fieldId));
        if (translation != null) {
            if (translation.getValue().containsKey(localeName)) {
                return translation.getValue().get(localeName);
            } else if (translation.getValue().containsKey("en")) {
                return translation.getValue().get("en");
            }
        }

        CField field = customObject.getCopyCustomFieldBy(fieldId);
        if (field == null) {
            return null;
        }

        return field.getName();
    }

    /**
     * Returns null when the object has no field with this id.
     */
    public String getFieldAliasById(int fieldId) {
        CField field = customObject.getCopyCustomFieldBy(fieldId);
        if (field == null) {
            return null;
        }

        return field.getAlias();
    }

    /**
     * Each key of the script object becomes one search rule.
     */
    public JSCustomInstanceWrapper[] find(NativeObject jsonObject) throws StatusException {
        log.toDebug(String.format("Find in %s, co: %s %s with params: %s",
                server, customObject.getId(), customObject.getAlias(), Converter.toString(jsonObject)));

        ArrayList<InstanceSearchQueryRule> rules = getInstanceSearchQueryRules(jsonObject);
        List<CustomInstance> found = ciProvider.find(server, customObject, rules);
        return customInstanceWrapDelegate.wrap(found, CustomInstanceWrapDelegate.WrapFieldsMode.RECORD_DYNAMICS_ONLY);
    }

    public JsQueryBuilder createQuery() {
        return new JsQueryBuilder(customObject, server, ciProvider, customInstanceWrapDelegate);
    }

    /**
     * Unlike the public build, the record is flagged as inserted and saved locally before it is
     * returned.
     */
    public JSCustomInstanceWrapper create(NativeObject json) {
        log.toDebug(String.format("Create rec %s, co: %s %s with params: %s", server, customObject.getId(), customObject.getAlias(), Converter.toString(json)));

        return build(json, true);
    }

    /**
     * Both aliases must name fields of this object, otherwise null is returned before any search;
     * null is also returned when the provider finds no record.
     */
    public JSCustomInstanceWrapper getNearestRecord(String latitudeAlias, String longitudeAlias, double latitude, double longitude) {
        CField latField = customObject.getCopyCustomFieldBy(latitudeAlias);
        if (latField == null) {
            log.toDebug(String.format("CustomObject %s without latitude field with alias: %s", customObject.getId(), latitudeAlias));
            return null;
        }

        CField longField = customObject.getCopyCustomFieldBy(longitudeAlias);
        if (longField == null) {
            log.toDebug(String.format("CustomObject %s without longitude field with alias: %s", customObject.getId(), longitudeAlias));
            return null;
        }

        CustomInstance customInstance = ciProvider.getNearest(
                server, customObject.getId(), latField.getId(), longField.getId(), latitude, longitude);

        if (customInstance == null) {
            return null;
        }

        return customInstanceWrapDelegate.wrap(customInstance, CustomInstanceWrapDelegate.WrapFieldsMode.RECORD_DYNAMICS_ONLY);
    }

    /**
     * Expects "fields", an array of aliases, and "values", an array of rows with one value per
     * alias in the same order; fields ["a","b"] with rows ["1","2"] and ["3","4"] builds two
     * records, a=1,b=2 and a=3,b=4. A row that throws StatusException is skipped and its message
     * kept while later rows still run. The result succeeds only when no row failed; messages are
     * joined with line breaks, and the time is in milliseconds, or -1 after any failure.
     */
    public JsMassResult massCreate(NativeObject args) {
        long startTime = System.currentTimeMillis();

        if (!isMassArgsValid(args)) {
            return JsMassResult.Companion.error("invalid arguments");
        }

        String[] fieldAliases = parseFieldAliases(args);
        String[][] fieldValues = parseFieldValues(args);
        List<String> errors = new ArrayList<>();
        // Only rows created without an exception are added, so the view update below covers just
        // those.
        List<CustomInstance> massCreated = new ArrayList<>(fieldValues.length);

        for (String[] instanceFieldValues : fieldValues) {
            try {
                massCreated.add(createInstance(fieldAliases, instanceFieldValues));
            } catch (StatusException e) {
                errors.add(e.getMessage());
            }
        }

        // All rows, sent without view sync or stored locally, get their view headers refreshed in
        // one call for the whole batch rather than one call per row.
        ciProvider.updateViewHeaders(server, customObject, massCreated, new ArrayList<>(), true);

        String jointErrors;
        if (errors.isEmpty()) {
            jointErrors = null;
        } else {
            jointErrors = StringUtils.join(errors, "\n");
        }

        float elapsedTime;
        if (errors.isEmpty()) {
            elapsedTime = (float) (System.currentTimeMillis() - startTime);
        } else {
            elapsedTime = -1;
        }
        return new JsMassResult(errors.isEmpty(), jointErrors, elapsedTime);
    }


    /**
     * Rejects an empty object, a missing key, an alias list that is empty or not an array, and any
     * row whose length differs from the alias count; fields ["a","b"] with values
     * [["1","2"],["3"]] fails on the second row. An empty values array passes, so massCreate then
     * creates nothing and reports success.
     */
    private boolean isMassArgsValid(NativeObject args) {
        if (args.isEmpty()
                || !args.containsKey("fields")
                || !args.containsKey("values")
        ) {
            return false;
        }

        String[] aliases = parseFieldAliases(args);
        if (aliases.length == 0) {
            return false;
        }

        String[][] values = parseFieldValues(args);
        if (!isValuesAndAliasesCountMatches(aliases.length, values)) {
            return false;
        }

        return true;
    }

    private boolean isValuesAndAliasesCountMatches(int aliasesCount, String[][] array) {
        for (String[] item : array) {
            if (item.length != aliasesCount) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty array when "fields" is not a script array, which isMassArgsValid treats as
     * invalid. Each element is cast to String, so a non-text alias throws ClassCastException.
     */
    private String[] parseFieldAliases(NativeObject args) {
        Object fields = args.get("fields");
        if (!(fields instanceof NativeArray)) {
            return new String[0];
        }

        NativeArray nativeArray = (NativeArray) fields;
        String[] aliases = new String[(int) nativeArray.getLength()];

        int i = 0;
        for (Object item : nativeArray) {
            aliases[i++] = (String) item;
        }

        return aliases;
    }

    /**
     * Each row is cast to a script array without a check; every value becomes text through
     * String.valueOf, so a null entry becomes the text "null".
     */
    private String[][] parseFieldValues(NativeObject args) {
        Object valuesArg = args.get("values");
        if (!(valuesArg instanceof NativeArray)) {
            return new String[0][];
        }
        NativeArray instancesValues = (NativeArray) valuesArg;
        String[][] values = new String[(int) instancesValues.getLength()][];

        int i = 0;
        for (Object item : instancesValues) {
            NativeArray instanceValuesArray = (NativeArray) item;
            String[] instanceValues = new String[(int) instanceValuesArray.getLength()];

            int j = 0;
            for (Object valueItem : instanceValuesArray) {
                instanceValues[j++] = String.valueOf(valueItem);
            }

            values[i++] = instanceValues;
        }
        return values;
    }

    /**
     * Pairs alias i with value i, relying on isMassArgsValid having checked every row against the
     * alias count. Connectivity is checked again for each row, so one batch can mix server and
     * local creations.
     */
    private CustomInstance createInstance(String[] fieldAliases, String[] fieldValues) throws StatusException {
        List<AliasValuePair> pairs = new ArrayList<>();
        for (int i = 0; i < fieldAliases.length; i++) {
            pairs.add(new AliasValuePair(fieldAliases[i], fieldValues[i]));
        }

        CustomInstance instance = createNewCustomInstance(pairs, true);

        if (networkManager.isInternetAvailable()) {
            createInstanceOnline(instance);
        } else {
            createInstanceOffline(instance);
        }
        return instance;
    }

    /**
     * Sent with low priority and without view sync; massCreate updates views for the whole batch
     * afterwards. A StatusException from the provider reaches massCreate, which records it as that
     * row's error.
     */
    private void createInstanceOnline(CustomInstance instance) throws StatusException {
        SentInstanceData data = SentInstanceData.from(server, instance)
                .withLowPriority(true) //mass creation is sent with low priority
                .syncViews(false);
        ciProvider.createInstanceOnServer(data);
    }

    /**
     * Replaces the creation time, set in milliseconds by createNewCustomInstance, with whole
     * seconds of the device's real date; 90,500 ms becomes 90 s.
     */
    private void createInstanceOffline(CustomInstance instance) {
        long millis = deviceManager.getCurrentRealDate().getTime();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        instance.setTime(seconds);
        ciProvider.createOrUpdateInstanceLocally(instance);
    }

    /**
     * Builds the record in memory only: it is neither flagged as inserted nor saved.
     */
    public JSCustomInstanceWrapper build(NativeObject json) {
        log.toDebug(String.format("Build rec %s, co: %s %s with params: %s", server, customObject.getId(), customObject.getAlias(), Converter.toString(json)));

        return build(json, false);
    }

    /**
     * Every property id of the script object becomes an alias/value pair with the script value
     * passed as is; the record is saved locally only when saveToDB is set.
     */
    private JSCustomInstanceWrapper build(NativeObject json, boolean saveToDB) {
        Object[] allIds = json.getAllIds();
        List<AliasValuePair> pairs = new ArrayList<>(allIds.length);
        for (Object id : allIds) {
            pairs.add(new AliasValuePair(id.toString(), json.get(id)));
        }

        CustomInstance customInstance = createNewCustomInstance(pairs, saveToDB);

        JSCustomInstanceWrapper instanceWrapper = customInstanceWrapDelegate.wrap(customInstance, CustomInstanceWrapDelegate.WrapFieldsMode.WITH_EMPTY_MODEL_FIELDS);

        if (saveToDB) {
            instanceWrapper.saveLocally(true);
        }

        return instanceWrapper;
    }

    /**
     * Takes the device manager and config provider from the injector rather than from the fields.
     * Fill parameters are computed first and the given pairs applied on top by updateDynamics. The
     * record starts in CREATING status with an offline create edit; isInserted only sets the
     * inserted flag.
     */
    protected CustomInstance createNewCustomInstance(List<AliasValuePair> pairs, boolean isInserted) {
        DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

        int ciID = Generation.newCustomInstanceID(configProvider);
        long time = deviceManager.getCurrentRealDate().getTime();

        JSEnvironment environment = makeEnvironment();
        List<CustomFillParameter> parameters = COFieldHelper.makeCustomFillParameters(server, customObject, ciID, environment);
        // The environment is needed only while fill parameters are computed, so it is released
        // right after.
        environment.release();

        CustomInstance customInstance = new CustomInstance(server, customObject.getId(), ciID, time, parameters, InstanceStatuses.CREATING);
        COFieldHelper.updateDynamics(server, customObject, pairs, customInstance);

        customInstance.setOfflineEdit(new OfflineEdit(OfflineEdit.Type.CREATE));
        customInstance.setInserted(isInserted);
        return customInstance;
    }

    /**
     * Registers this wrapper under "rec_" plus its hash code, e.g. "rec_12345", in a new
     * environment for this server.
     */
    private JSEnvironment makeEnvironment() {
        nameInJS = String.format("rec_%s", hashCode());
        return new JSEnvironmentCore.Builder(server)
                .insertJSField(nameInJS, this)
                .buildEnvironment();
    }

    /**
     * Makes one rule per key, holding the key as text, the matching field id or FAKE_ID, and a
     * value list. A null value becomes one empty string; a value whose class is exactly
     * NativeArray adds each element as text, with null elements as empty strings; anything else
     * adds its toString. For {status: ["open", null]} the rule gets "open" and "".
     */
    protected ArrayList<InstanceSearchQueryRule> getInstanceSearchQueryRules(NativeObject jsonObject) {
        Set<Object> keys = jsonObject.keySet();
        ArrayList<InstanceSearchQueryRule> rules = new ArrayList<>(keys.size());
        for (Object key : keys) {
            InstanceSearchQueryRule rule = new InstanceSearchQueryRule();
            rule.key = key.toString();
            CField field = customObject.getCopyCustomFieldBy(key.toString());
            rule.id = field != null ? field.getId() : FAKE_ID;
            rule.values = new ArrayList<>(1);

            Object value = jsonObject.get(key);
            if (value == null) {
                value = "";
            }
            if (value.getClass().equals(NativeArray.class)) {
                NativeArray array = (NativeArray) value;
                for (Object item : array) {
                    if (item == null) {
                        item = "";
                    }
                    rule.values.add(item.toString());
                }
            } else {
                rule.values.add(value.toString());
            }

            rules.add(rule);
        }
        return rules;
    }
}
