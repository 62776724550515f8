/*
 * Supplies the data behind custom-object fields: candidate values for reference and
 * reference-to-list fields, instance display names, journal and audit-record histories, and
 * per-object field metadata. Most lookups come in two variants. A server variant fills a
 * parameters object and runs it through NetworkManager. A local variant reads instances, views and
 * layouts through the injected providers and DAOs. Journal and audit replies from the server are
 * written to the database before they are returned, so the FromDB readers see what the last fetch
 * stored. Field metadata ends in FieldsSyncFinishedListener, which links dependents, translates,
 * saves, and then sets a per-server, per-object config flag that fieldsWereNeverSynchronized
 * reads.
 */
package com.lanberix.streamline.co.providers;

import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.delegates.COMetaTranslator;
import com.lanberix.streamline.co.delegates.COMetaTranslatorImpl;
import com.lanberix.streamline.co.delegates.QualifierFilter;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomObjectFull;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ext.AuditRecord;
import com.lanberix.streamline.co_core.ext.AuditStatuses;
import com.lanberix.streamline.co_core.ext.AuditTypes;
import com.lanberix.streamline.co_core.ext.GeoSearchResult;
import com.lanberix.streamline.co_core.ext.JournalMessage;
import com.lanberix.streamline.co_core.ext.JournalMessageList;
import com.lanberix.streamline.co_core.ext.LayoutSortOrder;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFBase;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.field.ReferenceData;
import com.lanberix.streamline.co_js.ChangedFieldProxy;
import com.lanberix.streamline.co_js.JSActionListener;
import com.lanberix.streamline.co_js.JsonSerializer;
import com.lanberix.streamline.co_js.ReferenceFieldsProvider;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.OfflineRequestWatcher;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.provider.BaseProviderImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.db.AuditRecordDao;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.db.JournalMessageDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.json.parameters.custom.AuditRecordsParameters;
import com.lanberix.streamline.core.json.parameters.custom.COIDParameters;
import com.lanberix.streamline.core.json.parameters.custom.COReferenceDetailsParameters;
import com.lanberix.streamline.core.json.parameters.custom.CustomFieldParameters;
import com.lanberix.streamline.core.json.parameters.custom.DeleteAuditRecordsParameters;
import com.lanberix.streamline.core.json.parameters.custom.GeoSearchParameters;
import com.lanberix.streamline.core.json.parameters.custom.GetRTLParameters;
import com.lanberix.streamline.core.json.parameters.custom.GetReferenceEnterVariantParameters;
import com.lanberix.streamline.core.json.parameters.custom.JournalListParameters;
import com.lanberix.streamline.domain.entity.AliasCondition;
import com.lanberix.streamline.domain.entity.Limit;
import com.lanberix.streamline.domain.entity.Order;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.entity.ValueCondition;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.utils.Converter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Function;

@Global
public class CustomFieldProviderImpl extends BaseProviderImpl implements CustomFieldProvider {

    /**
     * Looks up CustomObject metadata by id and server. A null result means the object is not
     * stored locally, and the local paths return early or return a placeholder in that case.
     */
    @Dependency(type = COProviderImpl.class)
    protected COProvider coProvider;
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    /**
     * The view and layout providers work as a pair: a view gives a filter and a layout, and
     * layoutProvider.refreshFromDB is called on that layout before any naming or sorting reads it.
     */
    @Dependency(type = CustomViewProviderImpl.class)
    protected CustomResourceProvider<CustomView> viewProvider;
    @Dependency(type = CustomLayoutProvider.class)
    protected CustomResourceProvider<CustomLayout> layoutProvider;
    @Dependency(type = COMetaTranslatorImpl.class)
    protected COMetaTranslator coMetaTranslator;
    /**
     * Besides instance access, this provider supplies the sync limit used as page size by the
     * server and local reference queries.
     */
    @Dependency(type = CustomInstanceProviderImpl.class)
    protected CustomInstanceProvider instanceProvider;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    /**
     * A single worker thread, so background instance syncs submitted by getReferenceDetails and
     * getGlobalReferenceDetails run one after another in submit order and never in parallel.
     */
    private ExecutorService syncReferenceTasks = Executors.newFixedThreadPool(1);

    public CustomFieldProviderImpl() {
        super(CustomFieldProviderImpl.class);
    }

    /**
     * Asks the server for autocomplete candidates for one reference field of an instance. The
     * instance's current fill values go along as the dynamic part after formatted-text,
     * connector-graph and unknown types are dropped. The page size is the same sync limit the
     * local queries use.
     */
    @Override
    public List<ReferenceValue> getVariantsForReferenceOnServer(String server, CustomInstance instance,
                                                                ReferenceData reference, String keyword, int offset)
            throws StatusException {

        GetReferenceEnterVariantParameters parameters = new GetReferenceEnterVariantParameters();
        parameters.coID = instance.getCoID();
        parameters.ciID = instance.getCiID();
        parameters.fieldID = reference.getId();
        parameters.referenceCoID = reference.getCoID();
        parameters.referenceViewID = reference.getViewID();
        parameters.keyWord = keyword;
        parameters.dynamic = filterDynamicsForServer(instance.getFillParameters());
        parameters.offset = offset;
        parameters.limit = instanceProvider.getInstancesSyncLimit();

        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).setRequestParameters(parameters).
                setCommand(NetCommands.CI_GET_REFERENCES_AUTOCOMPLETE).
                setResponseType(ReferenceValue[].class).build();

        // Arrays.asList is fixed-size, so the reply is copied into an ArrayList that callers can
        // add to or remove from.
        return new ArrayList<>(Arrays.asList((ReferenceValue[]) networkManager.execute(request)));
    }

    /**
     * Returns a new list and leaves the input unchanged, keeping the input order. For example,
     * parameters of types INTEGER, FORMATTED_TEXT, FLOAT become INTEGER, FLOAT. An empty input
     * gives an empty list; a null input fails on size().
     */
    private ArrayList<CustomFillParameter> filterDynamicsForServer(List<CustomFillParameter> params) {
        ArrayList<CustomFillParameter> result = new ArrayList<>(params.size());
        for (CustomFillParameter param : params) {
            switch (param.getType()) {
                case FORMATTED_TEXT:
                case CONNECTOR_GRAPH:
                case UNKNOWN:
                    // continue belongs to the for loop here, so parameters of these three types
                    // are never added.
                    continue;
                default:
                    result.add(param);
            }
        }
        return result;
    }

    /**
     * Local candidates for a reference whose choices depend on another field. The page of
     * referenced instances is narrowed by an alias equality condition when both alias and value
     * are given. The keyword, qualifier and view filters are then applied to that page in memory,
     * so the result can hold fewer values than the page limit.
     */
    @Override
    public List<ReferenceValue> getVariantsForReferenceLocally(String server, ReferenceData reference,
                                                               String dependentFieldAlias, String dependentFieldValue,
                                                               String keyword, QualifierFilter filter, int offset)
            throws StatusException {

        CustomObject refCO = coProvider.getCustomBy(reference.getCoID(), server);
        CustomLayout refViewLayout = getViewLayout(server, reference);
        // Without a view layout that has cells there is nothing to name instances by, so this case
        // is reported with the same no-local-data message as an empty result.
        if (refViewLayout == null) {
            String errorMessage = l10n.getStringFor(R.string.co_warning_no_local_data);
            throw new StatusException(errorMessage);
        }

        List<CustomInstance> instances = getInstancesByDependentField(server, refCO, refViewLayout, dependentFieldAlias,
                dependentFieldValue, offset);

        // An empty page is an error rather than an empty list. Callers get the localized
        // no-local-data text inside the StatusException.
        if (instances == null || instances.isEmpty()) {
            String errorMessage = l10n.getStringFor(R.string.co_warning_no_local_data);
            throw new StatusException(errorMessage);
        }

        return filterReferenceValues(instances, server, reference, refCO, refViewLayout, keyword, filter);
    }

    private List<CustomInstance> getInstancesByDependentField(String server, CustomObject customObject, CustomLayout
            viewLayout, String dependentFieldAlias, String dependentFieldValue, int offset) {

        List<ValueCondition> conditions = createDependentFieldConditions(dependentFieldAlias, dependentFieldValue,
                customObject, viewLayout, offset);

        // Only the dynamics record part is requested. When a keyword is given,
        // filterReferenceValues filters this returned list in place, so the list must be
        // modifiable.
        return instanceProvider.getAllInstancesByConditions(server, customObject.getId(), conditions,
                RecordParts.Companion.getDYNAMICS());
    }

    /**
     * Builds up to three conditions in this order: alias equality, only when both alias and value
     * are non-null; a sort on the layout's content-sort field; and a Limit built from the sync
     * limit and the offset. The sort is ascending when the layout order is A_Z, and isNumber
     * decides whether the Order compares numerically. For example, alias "city" = "Rome", sorting
     * on field 4 A_Z at offset 50 gives an AliasCondition, an Order on field 4 ascending, and a
     * Limit at offset 50.
     */
    private List<ValueCondition> createDependentFieldConditions(String dependentFieldAlias, String dependentFieldValue,
                                                                CustomObject customObject, CustomLayout viewLayout,
                                                                int offset) {

        List<ValueCondition> conditions = new ArrayList<>(3);

        if (dependentFieldAlias != null && dependentFieldValue != null) {
            conditions.add(new AliasCondition(0, dependentFieldAlias, "=", dependentFieldValue));
        }

        if (viewLayout.contentSort != null) {
            conditions.add(new Order(viewLayout.contentSort.field.getId(),
                    viewLayout.contentSort.direction == LayoutSortOrder.A_Z,
                    isNumber(customObject, viewLayout.contentSort.field.getId())));
        }

        conditions.add(new Limit(0, instanceProvider.getInstancesSyncLimit(), offset));
        return conditions;
    }

    /**
     * Local candidates without a dependent field. The flow matches the overload above, except that
     * the layout is checked before the object is loaded and the only conditions are limit and
     * sort.
     */
    @Override
    public List<ReferenceValue> getVariantsForReferenceLocally(String server, ReferenceData reference,
                                                               String keyword, QualifierFilter filter, int offset)
            throws StatusException {

        CustomLayout refViewLayout = getViewLayout(server, reference);
        if (refViewLayout == null) {
            String errorMessage = l10n.getStringFor(R.string.co_warning_no_local_data);
            throw new StatusException(errorMessage);
        }
        CustomObject refCO = coProvider.getCustomBy(reference.getCoID(), server);
        List<ValueCondition> conditions = createSortLimitConditions(refCO, refViewLayout, offset);

        // Instances are queried by reference.getCoID() directly. refCO serves only for number
        // detection, keyword matching, view filtering and naming.
        List<CustomInstance> instances = instanceProvider.getAllInstancesByConditions(server, reference.getCoID(),
                conditions, RecordParts.Companion.getDYNAMICS());
        if (instances == null || instances.isEmpty()) {
            String errorMessage = l10n.getStringFor(R.string.co_warning_no_local_data);
            throw new StatusException(errorMessage);
        }

        return filterReferenceValues(instances, server, reference, refCO, refViewLayout, keyword, filter);
    }

    /**
     * Uses the same limit and sort as createDependentFieldConditions, with the Limit added before
     * the Order and no alias condition. A capacity of 2 matches the most conditions this method
     * can add.
     */
    private List<ValueCondition> createSortLimitConditions(CustomObject customObject, CustomLayout viewLayout,
                                                           int offset) {
        List<ValueCondition> conditions = new ArrayList<>(2);
        conditions.add(new Limit(0, instanceProvider.getInstancesSyncLimit(), offset));
        if (viewLayout.contentSort != null) {
            conditions.add(new Order(viewLayout.contentSort.field.getId(),
                    viewLayout.contentSort.direction == LayoutSortOrder.A_Z,
                    isNumber(customObject, viewLayout.contentSort.field.getId())));
        }
        return conditions;
    }

    /**
     * Decides whether the sort field is numeric. AUTONUMBER, FLOAT, INTEGER and PRIMARY_KEY count
     * as numeric; any other type, or a field id the object does not know, counts as text. For
     * example, sorting on an INTEGER field gives true, and a missing field id gives false.
     */
    private boolean isNumber(CustomObject refObj, int fieldID) {
        CField field = refObj.getCopyCustomFieldBy(fieldID);
        if (field == null) {
            return false;
        }
        return (field.getType() == CFType.AUTONUMBER || field.getType() == CFType.FLOAT
                || field.getType() == CFType.INTEGER || field.getType() == CFType.PRIMARY_KEY);
    }

    /**
     * Turns a page of instances into ReferenceValues. The keyword step filters the caller's list
     * in place. Each remaining instance must pass the qualifier and, when the reference's view
     * carries a filter, CustomFilterHelper as well. Each survivor is named with makeInstanceName
     * using the reference's display format. qualifierFilter is called for every instance, so it
     * must not be null.
     */
    private List<ReferenceValue> filterReferenceValues(List<CustomInstance> instances, String server,
                                                       ReferenceData reference, CustomObject refCO,
                                                       CustomLayout refViewLayout, String keyword,
                                                       QualifierFilter qualifierFilter) throws StatusException {
        // A null or empty keyword skips keyword matching, so every instance on the page goes on to
        // the qualifier check.
        if (!TextUtils.isEmpty(keyword)) {
            CollectionUtils.filter(instances, COPredicates.containsKeyword(refCO,
                    keyword, refViewLayout));
        }

        // The view is fetched again here, separately from getViewLayout, to read its filter. A
        // missing view means no view filter applies.
        CustomView view = viewProvider.getResource(server, reference.getCoID(), reference.getViewID());

        CustomFilter filter = null;
        if (view != null) {
            filter = view.filter;
        }

        List<ReferenceValue> referenceValues = new ArrayList<>(instances.size());
        for (CustomInstance instance : instances) {
            if (qualifierFilter.matchesQualifier(instance)) {
                // A StatusException from filter matching ends the whole method rather than
                // skipping just this instance.
                if (filter == null || CustomFilterHelper.matchesFilter(server, refCO, filter, instance)) {
                    String name = makeInstanceName(refCO, refViewLayout, instance, reference.getDisplayFormat());
                    referenceValues.add(new ReferenceValue(instance, name));
                }
            }
        }
        return referenceValues;
    }

    /**
     * Returns the reference view's layout only when it is usable. It returns null when the view or
     * its layout is missing, or when the layout has no cells after refreshFromDB. The refresh is
     * called on the layout object the view itself holds, and the cells are checked after it.
     */
    private CustomLayout getViewLayout(String server, ReferenceData reference) throws StatusException {
        CustomView customView = viewProvider.getResource(server, reference.getCoID(), reference.getViewID());
        if (customView == null) {
            return null;
        }
        CustomLayout layout = customView.layout;
        if (layout == null) {
            return null;
        }
        layoutProvider.refreshFromDB(layout);
        if (layout.cells == null || layout.cells.isEmpty()) {
            return null;
        }
        return layout;
    }

    /**
     * Picks a display name in this order. First, a non-empty server-generated name on a
     * CustomInstance holder wins. Otherwise, with object, holder and layout all present, the first
     * layout field's value (or "Undefined") becomes the base name. A format without "{{" is read
     * as a single field alias, and its visual value replaces the base name, with the base name as
     * fallback. A templated format is filled only when every alias resolves: "{{code}} {{title}}"
     * with no title value returns the base name, not a half-filled string.
     */
    @Override
    public String makeInstanceName(CustomObject object, CustomLayout layout,
                                   CustomFillParameterHolder holder, String displayFormat) {

        if (holder instanceof CustomInstance) {
            String serverGeneratedName = ((CustomInstance) holder).getServerGeneratedName();
            if (!TextUtils.isEmpty(serverGeneratedName)) {
                return serverGeneratedName;
            }
        }

        // This fallback applies when an input is missing or the object has no fields. The same
        // literal is passed as the default for the first layout field.
        String name = "Undefined";
        if (object != null && holder != null && layout != null) {
            // An object with zero fields has no values to read, so the fallback is returned before
            // the layout is touched.
            if (object.getFieldsSize() == 0) {
                return name;
            }
            name = COFieldHelper.getFirstFieldValueInLayout(layout, holder, object, "Undefined");
            if (TextUtils.isEmpty(displayFormat)) {
                return name;
            }
            if (!displayFormat.contains("{{")) {
                CField cField = object.getCopyCustomFieldBy(displayFormat);
                return COFieldHelper.getVisualValueByAlias(holder, cField, name);
            }

            // Aliases are collected in template order and values are added in the same order, so
            // the i-th placeholder gets the i-th value.
            List<String> aliases = findAliasesInDisplayFormat(displayFormat);
            ArrayList<String> values = new ArrayList<>(aliases.size());
            for (String alias : aliases) {
                CField cField = object.getCopyCustomFieldBy(alias);
                String visualValue = COFieldHelper.getVisualValueByAlias(holder, cField, null);
                if (visualValue != null) {
                    values.add(visualValue);
                }
            }
            // trimToSize only shrinks capacity. The size check below compares how many aliases
            // produced a value, and any null value makes the counts differ.
            values.trimToSize();
            if (values.size() != aliases.size()) {
                return name;
            }
            // Converter turns the template into a String.format pattern, and the collected values
            // are passed as its arguments.
            String jFormatString = Converter.displayFormatToJavaFormatString(displayFormat);
            return String.format(jFormatString, values.toArray());
        } else {
            log.toError("Cannot make instance name");
            log.toError(String.format("object = %s", object));
            log.toError(String.format("holder = %s", holder));
            log.toError(String.format("layout = %s", layout));
        }
        return name;
    }

    /**
     * Layout-free variant with no base name. It returns null for a null object or holder, a null
     * or empty format, or an object with no fields. A format without "{{" comes back as literal
     * text instead of being looked up as an alias. Placeholders whose alias has no visual value
     * are filled with empty strings, so "{{a}}/{{b}}" with only a set still formats.
     */
    @Override
    public String makeInstanceName(CustomObject object, CustomFillParameterHolder holder, String displayFormat) {
        if (object != null && holder != null && displayFormat != null && !displayFormat.isEmpty()) {
            if (object.getFieldsSize() == 0) {
                return null;
            }
            if (!displayFormat.contains("{{")) {
                return displayFormat;
            }

            List<String> aliases = findAliasesInDisplayFormat(displayFormat);
            ArrayList<String> values = new ArrayList<>(aliases.size());
            for (String alias : aliases) {
                CField cField = object.getCopyCustomFieldBy(alias);
                String visualValue = COFieldHelper.getVisualValueByAlias(holder, cField, null);
                values.add(visualValue == null ? "" : visualValue);
            }
            String jFormatString = Converter.displayFormatToJavaFormatString(displayFormat);
            values.trimToSize();
            return String.format(jFormatString, values.toArray());
        } else {
            return null;
        }
    }

    /**
     * Extracts the names inside double braces in order of appearance, allowing only letters,
     * digits and underscores. For example, "{{first_name}} ({{id}})" gives first_name, id, while
     * "{{first name}}" gives nothing because of the space. A repeated placeholder appears once per
     * occurrence. The pattern is compiled on every call.
     */
    @Override
    public List<String> findAliasesInDisplayFormat(String displayFormat) {
        List<String> result = new ArrayList<>(4);
        Pattern pattern = Pattern.compile("\\{\\{([a-zA-Z0-9_]+)\\}\\}");
        Matcher matcher = pattern.matcher(displayFormat);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    /**
     * Returns every journal message stored for one server. A query failure is logged, and the
     * immutable empty list from Collections.emptyList is returned.
     */
    @Override
    public List<JournalMessage> getAllJournals(String server) {
        JournalMessageDao dao = dbManager.getDao(JournalMessage.class);
        try {
            return dao.queryForEq("server", server);
        } catch (SQLException e) {
            log.toError(e);
        }
        return Collections.emptyList();
    }

    /**
     * Same as the overload above, narrowed to one custom object by the server and co_id columns.
     */
    @Override
    public List<JournalMessage> getAllJournals(String server, int coId) {
        JournalMessageDao dao = dbManager.getDao(JournalMessage.class);
        try {
            return dao.getListByParameters("server", server,
                    "co_id", coId);
        } catch (SQLException e) {
            log.toError(e);
        }
        return Collections.emptyList();
    }

    /**
     * On a query failure this returns CloseableIterator.empty() rather than null, so callers can
     * iterate without a null check.
     */
    @Override
    public CloseableIterator<JournalMessage> getAllJournalsIterator(String server, int coId) {
        JournalMessageDao dao = dbManager.getDao(JournalMessage.class);
        try {
            return dao.getIteratorByParameters("server", server,
                    "co_id", coId);
        } catch (SQLException e) {
            log.toError(e);
            return CloseableIterator.empty();
        }
    }

    /**
     * Saves the messages in bulk as given. It neither clears existing rows nor stamps server and
     * ids, which saveJournalMessagesToDB does first.
     */
    @Override
    public void saveJournalToDB(List<JournalMessage> journal) {
        JournalMessageDao dao = dbManager.getDao(JournalMessage.class);
        try {
            dao.saveBulk(journal);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    /**
     * Resolves display values for the reference-to-list ids of a parent instance's field. A single
     * REFERENCE_TO_LIST fill parameter carries all requested ids, and the limit equals the id
     * count so one page covers them. When the server reports no internet, the values are built
     * locally instead. Any other StatusException gives null.
     */
    @Override
    public ArrayList<ReferenceToListValue> getRTLValues(String server, int parentObject, int parentInstance,
                                                        CFReferenceToList rtlField, Integer formID, final Integer[] rtlIDs) {
        GetRTLParameters parameters = new GetRTLParameters();
        parameters.object = parentObject;
        parameters.instance = parentInstance;
        parameters.field = rtlField.getId();
        parameters.dynamic = new ArrayList<>(1);
        CustomFillParameter parameter = new CustomFillParameter();
        parameter.setFieldType(CFType.REFERENCE_TO_LIST);
        parameter.id = rtlField.getId();
        parameter.alias = rtlField.getAlias();
        for (Integer id : rtlIDs) {
            parameter.addToValue(id);
        }
        parameters.dynamic.add(parameter);
        parameters.form = formID;
        parameters.limit = rtlIDs.length;

        try {
            List<ReferenceToListValue> fromServer = getRTLFromServer(server, parameters);
            // getRTLFromServer returns a fixed-size Arrays.asList view, so it is copied before
            // CollectionUtils.filter removes elements from it.
            ArrayList<ReferenceToListValue> values = new ArrayList<>(fromServer);
            // Filters the server values in place with the predicate built from the requested ids.
            CollectionUtils.filter(values, COPredicates.notInList(rtlIDs));
            return values;
        } catch (StatusException e) {
            log.toError(e);
            if (e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                return new ArrayList<>(
                        getRTLLocally(server, rtlField, rtlIDs)
                );
            } else {
                return null;
            }
        }
    }

    /**
     * Sends the raw input with offset and limit to the server's geo search command. There is no
     * local path, so a StatusException reaches the caller.
     */
    @Override
    public List<GeoSearchResult> geoSearch(String server, String input, int offset, int limit) throws StatusException {
        GeoSearchParameters parameters = new GeoSearchParameters();
        parameters.input = input;
        parameters.offset = offset;
        parameters.limit = limit;
        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).setRequestParameters(parameters).
                setCommand(NetCommands.CI_GET_GEOSEARCH_RESULT).
                setResponseType(GeoSearchResult[].class).build();
        return new ArrayList<>(
                Arrays.asList((GeoSearchResult[]) networkManager.execute(request))
        );
    }

    /**
     * Sets the synced flag asynchronously, under the same key that fieldsWereNeverSynchronized
     * reads.
     */
    @Override
    public void saveConfigResourceWasSynchronized(String server, int coId) {
        configProvider.putBooleanAsync(getSynchronizedConfigKey(server, coId), true, false);
    }

    /**
     * A missing key reads as the false default, so an object whose flag was never written reports
     * true here.
     */
    @Override
    public boolean fieldsWereNeverSynchronized(String server, int coId) {
        return !configProvider.getBoolBy(getSynchronizedConfigKey(server, coId), false, false);
    }

    /**
     * Saves field metadata for many objects inside one DAO batch. For each object, the fields are
     * linked to their dependents and written into the stored CustomObject. The synced flags for
     * all objects are written in one async call after the loop. An SQLException from the batch is
     * logged and not rethrown.
     */
    @Override
    public void saveBatch(final String server, final List<CustomObjectFull> objects) {
        log.toTrace(String.format(Locale.US, "Save fields batch, objects size: %d", objects.size()));
        try {
            getCustomObjectDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    List<String> keys = new ArrayList<>(objects.size());
                    for (CustomObjectFull object : objects) {
                        keys.add(getSynchronizedConfigKey(server, object.getId()));
                        // The cast requires resources.fields to hold CFBase objects;
                        // makeFieldsList then casts each of them to CField.
                        List<CField> fields = makeFieldsList((CFBase[]) object.resources.fields);
                        saveFieldsToDB(server, object.getId(), fields);
                    }
                    // This is reached only when the loop finished without throwing, so no flag is
                    // set for a batch that failed part-way.
                    configProvider.putBooleanAsync(keys, true, false);
                    return null;
                }
            });
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    /**
     * Saves the fields that came with one full custom object, as COProviderImpl does for its
     * resources. An object without fields saves nothing.
     */
    @Override
    public void saveResourcesToDB(String serverUrl, CustomObjectFull fullCustomObject) {
        // Objects whose resources or field array are null are skipped.
        if (fullCustomObject.resources != null && fullCustomObject.resources.fields != null) {
            saveResources(serverUrl, fullCustomObject.getId(), fullCustomObject.resources.fields);
        }
    }

    /**
     * The same DAO serves both the batch wrapper in saveBatch and the per-object update in
     * saveFieldsToDB.
     */
    private GeneralDao<CustomObject, Integer> getCustomObjectDao() {
        return dbManager.getDao(CustomObject.class);
    }

    /**
     * Builds reference-to-list values from stored instances only. It returns null when the custom
     * object is not stored, the view lookup throws, or the view has no layout. Otherwise the
     * result has one entry per requested id, in the given order. An id with no stored instance
     * gets the id itself as visual value: for ids 5 and 9 with only 5 stored, 5 gets a built name
     * and 9 gets "9".
     */
    @Override
    public List<ReferenceToListValue> getRTLLocally(String server, CFReferenceToList rtlField, Integer[] rtlIDs) {
        List<ReferenceToListValue> result = new ArrayList<>(rtlIDs.length);
        int coID = rtlField.getCoID();
        CustomObject object = coProvider.getCustomBy(coID, server);
        if (object == null) {
            log.toError(String.format("Cannot find CO with id %d", coID));
            return null;
        }
        CustomView customView;
        try {
            int viewID = rtlField.getViewID();
            customView = viewProvider.getResource(server, coID, viewID);
        } catch (StatusException e) {
            log.toError(e);
            return null;
        }
        CustomLayout layout = customView != null ? customView.layout : null;
        if (layout == null) {
            log.toError("Cannot find RTL locally without layout ");
            return null;
        }
        // The layout is refreshed from the database before makeInstanceName reads its first field
        // for each stored instance.
        layoutProvider.refreshFromDB(layout);
        for (Integer id : rtlIDs) {
            CustomInstance instance = instanceProvider.getInstance(server, coID, id);
            if (instance != null) {
                ReferenceToListValue value = new ReferenceToListValue(instance);
                String displayFormat = rtlField.getDisplayFormat();
                value.visualValue = makeInstanceName(object, layout, instance, displayFormat);
                result.add(value);
            } else {
                ReferenceToListValue value = new ReferenceToListValue();
                value.id = id;
                value.visualValue = String.valueOf(id);
                result.add(value);
            }
        }
        return result;
    }

    /**
     * The filtered dynamics replace the list on the passed parameters object itself, so the caller
     * sees the filtered list afterwards. The returned list is fixed-size.
     */
    @Override
    public List<ReferenceToListValue> getRTLFromServer(String server, GetRTLParameters parameters) throws
            StatusException {
        if (parameters.dynamic != null) {
            parameters.dynamic = filterDynamicsForServer(parameters.dynamic);
        }
        RequestTransmissionHolder request = networkManager.
                getRequestBuilder(server).
                setRequestParameters(parameters).
                setCommand(NetCommands.CI_GET_REFERENCE_TO_LIST).
                setResponseType(ReferenceToListValue[].class).
                build();
        return Arrays.asList((ReferenceToListValue[]) networkManager.execute(request));
    }

    /**
     * Returns one stored instance as a reference-to-list value, or null when it is not stored or
     * the view filter rejects it. If the filter check throws, the error is logged and the instance
     * is kept. With no object or no filter, no check runs. viewID only supplies the filter; no
     * name is built here.
     */
    @Override
    public ReferenceToListValue getReferenceToListLocally(final String server, int coID, int ciID,
                                                          int viewID) throws StatusException {
        CustomInstance instance = instanceProvider.getInstance(server, coID, ciID);
        if (instance == null) {
            return null;
        }
        CustomView view = viewProvider.getResource(server, coID, viewID);
        CustomObject object = coProvider.getCustomBy(coID, server);

        CustomFilter filter = null;
        if (view != null) {
            filter = view.filter;
        }
        if (object != null && filter != null) {
            try {
                boolean isMatch = CustomFilterHelper.matchesFilter(server, object, filter, instance);
                if (!isMatch) {
                    return null;
                }
            } catch (StatusException e) {
                log.toError(e);
            }
        }
        return new ReferenceToListValue(instance);
    }

    /**
     * Lists the offline-edited instances of an object and keeps those that pass the view filter.
     * When both the object and the view layout exist, they are sorted by the layout's order.
     */
    @Override
    public List<ReferenceToListValue> getNotSynchronizedReferenceToListLocally(final String server, int coID,
                                                                               int viewID, boolean onlyNotSynchronized,
                                                                               int offset) throws
            StatusException {
        CustomView view = viewProvider.getResource(server, coID, viewID);
        CustomObject object = coProvider.getCustomBy(coID, server);
        List<CustomInstance> instances = instanceProvider.getOfflineEditedInstances(server, coID);

        final CustomFilter filter;
        CustomLayout layout = null;
        if (view != null) {
            filter = view.filter;
        } else {
            filter = null;
        }
        // A filter evaluation error keeps the instance, because the predicate returns true after
        // logging.
        if (object != null && filter != null) {
            CollectionUtils.filter(instances, new Predicate<CustomInstance>() {
                @Override
                public boolean evaluate(CustomInstance value) {
                    try {
                        return CustomFilterHelper.matchesFilter(server, object, filter, value);
                    } catch (StatusException e) {
                        log.toError(e);
                    }
                    return true;
                }
            });
        }

        if (view != null) {
            layout = view.layout;
        }
        // refreshFromDB is called before the comparator built from this layout is used. Without a
        // layout or object, the list keeps the order getOfflineEditedInstances returned.
        if (object != null && layout != null) {
            layoutProvider.refreshFromDB(layout);
            Collections.sort(instances, COComparators.instancesByOrder(object, layout));
        }
        List<ReferenceToListValue> result = new ArrayList<>(instances.size());
        for (CustomInstance instance : instances) {
            result.add(new ReferenceToListValue(instance));
        }
        return result;
    }

    /**
     * Resolves the value shown for a reference field that points at resourceID. Without full
     * metadata for the server, or when the server request fails, it returns a placeholder named
     * with the id as text. If the target instance is not stored, the server's details are returned
     * at once and the instance is synced in the background. If it is stored, the value is built
     * locally from the reference's view and display format. On the server path, object or instance
     * must be non-null, since the parent object id comes from one of them.
     */
    @Override
    public ReferenceValue getReferenceDetails(final String server, CustomObject object, CustomInstance instance,
                                              CFReference reference, final int resourceID) throws StatusException {
        final int coID = reference.getCoID();
        if (!coProvider.fullMetaRecordsPresentedFor(server)) {
            return buildReferenceValueBy(resourceID, coID);
        }
        if (!instanceProvider.isSavedToDB(server, coID, resourceID)) {
            try {
                int parentObjectId = object != null ? object.getId() : instance.getCoID();
                ArrayList<CustomFillParameter> dynamic = instance != null ? instance.getFillParameters() : null;
                ReferenceValue details = getReferenceDetailsFromServer(server, parentObjectId, dynamic,
                        reference.getId(), resourceID, coID);
                // The stored check is repeated inside the task, so if an earlier queued task
                // already stored this instance, the sync is skipped.
                syncReferenceTasks.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!instanceProvider.isSavedToDB(server, coID, resourceID)) {
                                instanceProvider.syncAndUpdateInstance(server, resourceID, coID);
                            }
                        } catch (Exception e) {
                            log.toError(e);
                        }
                    }
                });
                // The reply's object id is set to the referenced object, and an id of 0 is
                // replaced: a reply with id 0 for resourceID 42 is returned with id 42.
                details.coId = coID;
                if (details.id == 0) {
                    details.id = resourceID;
                }
                return details;
            } catch (StatusException e) {
                log.toError(e);
                return buildReferenceValueBy(resourceID, coID);
            }
        } else {
            CustomInstance localInstance = instanceProvider.getInstance(server, reference.getCoID(), resourceID);
            // Covers the case where isSavedToDB reported a stored instance that then cannot be
            // read; a placeholder is returned and the mismatch is logged.
            if (localInstance == null){
                log.toError(
                    String.format("getReferenceDetails: localInstance is null for server=%s coId=%d resourceId=%d " +
                            "\u2014 isSavedToDB returned true inconsistency",
                        server, reference.getCoID(), resourceID));
                return buildReferenceValueBy(resourceID, coID);
            }
            return makeReferenceValueLocally(server, reference.getCoID(), reference.getViewID(),
                    reference.getDisplayFormat(), localInstance);
        }
    }

    /**
     * Placeholder used whenever real details are unavailable. It sets id and object id, and uses
     * the id as text for the name, so resourceID 42 gives the name "42".
     */
    private ReferenceValue buildReferenceValueBy(int resourceID, int coID) {
        ReferenceValue referenceValue = new ReferenceValue();
        referenceValue.id = resourceID;
        referenceValue.coId = coID;
        referenceValue.name = String.valueOf(resourceID);
        return referenceValue;
    }

    /**
     * Names a stored instance through the given view's layout and display format. A missing view
     * or layout passes a null layout to makeInstanceName, which then gives the server-generated
     * name if there is one, or "Undefined".
     */
    @Override
    public ReferenceValue makeReferenceValueLocally(String server, int coID, int viewID, String displayFormat,
                                                    CustomInstance resourceInstance) throws
            StatusException {
        CustomObject customObject = coProvider.getCustomBy(coID, server);
        CustomView customView = viewProvider.getResource(server, coID, viewID);
        CustomLayout layout = customView != null ? customView.layout : null;
        if (layout != null) {
            layoutProvider.refreshFromDB(layout);
        }
        String instanceName = makeInstanceName(customObject, layout, resourceInstance,
                displayFormat);
        return new ReferenceValue(resourceInstance, instanceName);
    }

    /**
     * Requests the details of one referenced record. coID is the object that holds the field, and
     * resourceModelID is the referenced object. dynamic is null when no instance was given.
     */
    private ReferenceValue getReferenceDetailsFromServer(String server, int coID,
                                                         ArrayList<CustomFillParameter> dynamic, int fieldId,
                                                         int resourceID, int resourceModelID) throws StatusException {

        COReferenceDetailsParameters parameters = new COReferenceDetailsParameters();
        parameters.coID = coID;
        parameters.fieldID = fieldId;
        parameters.dynamic = dynamic;
        parameters.resourceID = resourceID;
        parameters.resourceCoID = resourceModelID;
        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).setRequestParameters(parameters).
                setCommand(NetCommands.CI_GET_REFERENCE_DETAILS).
                setResponseType(ReferenceValue.class).build();
        return (ReferenceValue) networkManager.execute(request);

    }

    /**
     * A global reference can point into several objects, so resourceModelID names the target. The
     * stored check, server request, background sync and placeholder fallback follow
     * getReferenceDetails, without its full-metadata check and id fix-up. Locally, the reference
     * item for the target object supplies the view and display format. With no matching item, a
     * server-generated name is required, or the placeholder is returned.
     */
    @Override
    public ReferenceValue getGlobalReferenceDetails(String server, CustomObject object, CustomInstance instance,
                                                    CFGlobalReference reference, int resourceID, int resourceModelID)
            throws
            StatusException {
        if (!instanceProvider.isSavedToDB(server, resourceModelID, resourceID)) {
            try {
                int parentObjectId = object != null ? object.getId() : instance.getCoID();
                ArrayList<CustomFillParameter> dynamic = instance != null ? instance.getFillParameters() : null;
                ReferenceValue details = getReferenceDetailsFromServer(server, parentObjectId, dynamic,
                        reference.getId(), resourceID, resourceModelID);
                syncReferenceTasks.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            instanceProvider.syncAndUpdateInstance(server, resourceID,
                                    resourceModelID);
                        } catch (Exception e) {
                            log.toError(e);
                        }
                    }
                });
                details.coId = resourceModelID;
                return details;
            } catch (StatusException e) {
                log.toError(e);
                return buildReferenceValueBy(resourceID, resourceModelID);
            }
        } else {
            // Finds the global reference's entry for the target object; it is null when the
            // reference has no entry for resourceModelID.
            CFGlobalReferenceItem referenceItem = CollectionUtils.find
                    (reference.getReferences(), obj -> obj.getCoID() == resourceModelID);
            CustomInstance localInstance = instanceProvider.getInstance(server, resourceModelID, resourceID);
            if (localInstance == null
                    || (referenceItem == null && TextUtils.isEmpty(localInstance.getServerGeneratedName()))) {
                return buildReferenceValueBy(resourceID, resourceModelID);
            }

            // With no entry, view id -1 and an empty format are passed. The server-generated name
            // checked above is what makeInstanceName returns first in that case.
            return makeReferenceValueLocally(server, resourceModelID, referenceItem != null ? referenceItem.getViewID
                    () : -1, referenceItem != null ? referenceItem.getDisplayFormat() : "", localInstance);
        }
    }

    /**
     * Fetches one field's journal for an instance, keeps only the messages that pass
     * correctJournalMessages, replaces the stored journal for that key, and returns the filtered
     * list. A null reply counts as an empty journal, and it still clears the stored one.
     */
    @Override
    public List<JournalMessage> getJournalMessageHistoryFromServer(String server, int coID, int ciID, int fieldID)
            throws StatusException {
        CustomFieldParameters parameters = new CustomFieldParameters();
        parameters.coID = coID;
        parameters.ciID = ciID;
        parameters.fieldID = fieldID;

        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).setRequestParameters(parameters).
                setCommand(NetCommands.CI_GET_JOURNAL_HISTORY).
                setResponseType(JournalMessage[].class).build();
        JournalMessage[] array = (JournalMessage[]) networkManager.execute(request);
        List<JournalMessage> messages;
        if (array != null) {
            messages = new ArrayList<>(Arrays.asList(array));
        } else {
            messages = new ArrayList<>(1);
        }
        onReceiveJournalMessages(server, coID, ciID, fieldID, messages);
        return messages;
    }

    private void onReceiveJournalMessages(String server, int coID, int ciID, int fieldID,
                                          List<JournalMessage> messages) {
        // Filtering happens in place before the save, so the caller's list ends up holding exactly
        // what was stored.
        CollectionUtils.filter(messages, COPredicates.correctJournalMessages());
        saveJournalMessagesToDB(server, coID, ciID, fieldID, messages);
    }

    /**
     * Stored messages for this server, object, instance and field are cleared first. Each message
     * is then stamped with those keys, so later queryForId calls with the same keys find it.
     */
    private void saveJournalMessagesToDB(String server, int coID, int ciID, int fieldID,
                                         List<JournalMessage> messages) {
        JournalMessageDao dao = dbManager.getDao(JournalMessage.class);
        dao.clearForId(server, coID, ciID, fieldID);
        try {
            for (JournalMessage message : messages) {
                message.server = server;
                message.coID = coID;
                message.ciID = ciID;
                message.fieldID = fieldID;
            }
            dao.saveBulk(messages);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    /**
     * Batch form of the journal fetch: one request covers several instances and fields. Each
     * returned entry is then handled like a single fetch, replacing the stored journal for its own
     * instance and field. Pairs the server does not return stay untouched in the database.
     */
    @Override
    public void saveJournalMessageHistoryFromServer(String server, int coID, List<Integer> ciIDs, List<Integer>
            fieldIDs) throws
            StatusException {
        JournalListParameters parameters = new JournalListParameters();
        parameters.coID = coID;
        parameters.ciIDs = ciIDs;
        parameters.fieldIDs = fieldIDs;

        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).setRequestParameters(parameters).
                setCommand(NetCommands.CI_GET_JOURNAL_HISTORY_LIST).
                setResponseType(JournalMessageList[].class).build();
        JournalMessageList[] array = (JournalMessageList[]) networkManager.execute(request);
        List<JournalMessageList> messageList = array != null ? new ArrayList<>(Arrays.asList(array)) : new
                ArrayList<JournalMessageList>(0);
        for (JournalMessageList history : messageList) {
            onReceiveJournalMessages(server, coID, history.ciID, history.fieldID, history.journal);
        }

    }

    /**
     * Reads what the last server fetch stored for this key; a query failure gives an empty list.
     */
    @Override
    public List<JournalMessage> getJournalMessageHistoryFromDB(String server, int coID, int ciID, int fieldID) {
        JournalMessageDao dao = dbManager.getDao(JournalMessage.class);
        try {
            return dao.queryForId(server, coID, ciID, fieldID);
        } catch (SQLException e) {
            log.toError(e);
        }
        return Collections.emptyList();
    }

    /**
     * Same flow as the journal fetch, applied to audit records. A null reply counts as empty, and
     * records failing correctAuditRecords are dropped. The rest replace the stored synchronized
     * records before being returned.
     */
    @Override
    public List<AuditRecord> getAuditRecordsFromServer(String server, int coID, int ciID, int fieldID)
            throws StatusException {
        CustomFieldParameters parameters = new CustomFieldParameters();
        parameters.coID = coID;
        parameters.ciID = ciID;
        parameters.fieldID = fieldID;

        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).setRequestParameters(parameters).
                setCommand(NetCommands.CI_GET_AUDIT_RECORDS).
                setResponseType(AuditRecord[].class).build();
        AuditRecord[] array = (AuditRecord[]) networkManager.execute(request);

        List<AuditRecord> records;

        if (array != null) {
            records = new ArrayList<>(Arrays.asList(array));
        } else {
            records = new ArrayList<>(1);
        }
        CollectionUtils.filter(records, COPredicates.correctAuditRecords());
        saveAuditRecordsToDB(server, coID, ciID, fieldID, records);
        return records;
    }

    /**
     * Only records already marked SYNCHRONIZED are cleared, so stored records with other statuses
     * survive the refresh. Each saved record is stamped with the keys and marked SYNCHRONIZED. A
     * failed write is logged, and the loop goes on with the next record.
     */
    private void saveAuditRecordsToDB(String server, int coID, int ciID, int fieldID, List<AuditRecord> records) {
        AuditRecordDao dao = dbManager.getDao(AuditRecord.class);
        dao.clearForId(server, coID, ciID, fieldID, AuditStatuses.SYNCHRONIZED);

        for (AuditRecord record : records) {
            record.server = server;
            record.coID = coID;
            record.ciID = ciID;
            record.fieldID = fieldID;
            record.status = AuditStatuses.SYNCHRONIZED;
            try {
                dao.createOrUpdate(record);
            } catch (SQLException e) {
                log.toError(e);
            }
        }
    }

    /**
     * Reads stored audit records for the key; an SQLException gives an empty list.
     */
    @Override
    public List<AuditRecord> getAuditRecordsFromDB(String server, int coID, int ciID, int fieldID) {
        AuditRecordDao dao = dbManager.getDao(AuditRecord.class);
        try {
            return dao.queryForId(server, coID, ciID, fieldID);
        } catch (SQLException e) {
            log.toError(e);
        }
        return Collections.emptyList();
    }

    /**
     * Both public entry points share updateCreateAuditRecords and differ only in the command they
     * send.
     */
    @Override
    public void createAuditRecords(String server, int coID, int ciID, List<AuditRecord> records)
            throws StatusException {
        updateCreateAuditRecords(server, coID, ciID, records, NetCommands.CI_CREATE_AUDIT_RECORDS);
    }

    @Override
    public void updateAuditRecords(String server, int coID, int ciID, List<AuditRecord> records)
            throws StatusException {
        updateCreateAuditRecords(server, coID, ciID, records, NetCommands.CI_UPDATE_AUDIT_RECORDS);
    }

    /**
     * Sends the records grouped by field, then records the outcome locally. Success marks them
     * SYNCHRONIZED. A no-internet error marks them NOT_SYNC, where updateNotSyncAuditRecordsFor
     * finds them later, and the exception is rethrown. Any other error is rethrown with no local
     * status change.
     */
    private void updateCreateAuditRecords(String server, int coID, int ciID,
                                          List<AuditRecord> records, NetCommands command) throws StatusException {
        AuditRecordsParameters parameters = new AuditRecordsParameters();
        parameters.coID = coID;
        parameters.ciID = ciID;
        parameters.changes = getAuditRecordsChangesList(coID, ciID, records);

        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).setRequestParameters(parameters).
                setCommand(command).build();

        try {
            networkManager.execute(request);
        } catch (StatusException e) {
            if (e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                setStatusFor(server, coID, ciID, records, AuditStatuses.NOT_SYNC);
            }
            throw e;
        }
        setStatusFor(server, coID, ciID, records, AuditStatuses.SYNCHRONIZED);
    }

    /**
     * Asks the server to delete an instance's audit records, sending the current time as the date.
     * Nothing local changes.
     */
    @Override
    public void deleteAuditRecord(String server, int coID, int ciID) throws StatusException {
        DeleteAuditRecordsParameters parameters = new DeleteAuditRecordsParameters();
        parameters.coID = coID;
        parameters.ciID = ciID;
        parameters.date = new Date();

        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).setRequestParameters(parameters).
                setCommand(NetCommands.CI_DELETE_AUDIT_RECORDS).build();
        networkManager.execute(request);
    }

    /**
     * Status and server are set only on records matching coID and ciID, but every record in the
     * list is written, so a non-matching record is saved with its current values. Write errors are
     * logged per record.
     */
    private void setStatusFor(String server, int coID, int ciID, List<AuditRecord> auditRecords,
                              AuditStatuses status) {
        AuditRecordDao dao = dbManager.getDao(AuditRecord.class);
        for (AuditRecord record : auditRecords) {
            if (record.coID == coID && record.ciID == ciID) {
                record.server = server;
                record.status = status;
            }
            try {
                dao.createOrUpdate(record);
            } catch (SQLException e) {
                log.toError(e);
            }
        }
    }


    /**
     * Groups the records for coID and ciID by field id. SparseArrayCompat keeps its keys sorted,
     * so changes come out in ascending field order, with each field's records in input order. For
     * example, records r1, r2, r3 on fields 12, 3, 12 give field 3 with r2, then field 12 with r1
     * and r3. Records of other instances are dropped from the copy; the caller's list is not
     * changed.
     */
    private ArrayList<AuditRecordsParameters.AuditRecordChange> getAuditRecordsChangesList(final int coID,
                                                                                           final int ciID, List<AuditRecord> auditRecords) {
        ArrayList<AuditRecord> buffer = new ArrayList<>(auditRecords);
        CollectionUtils.filter(buffer, COPredicates.auditRecordsByIds(coID, ciID));

        SparseArrayCompat<ArrayList<AuditRecord>> changes = new SparseArrayCompat<>();
        for (AuditRecord record : buffer) {
            // Creates a bucket the first time a field id appears.
            if (changes.indexOfKey(record.fieldID) < 0) {
                changes.put(record.fieldID, new ArrayList<AuditRecord>(3));
            }
            changes.get(record.fieldID).add(record);
        }

        ArrayList<AuditRecordsParameters.AuditRecordChange> parametersChanges = new ArrayList<>(3);
        for (int i = 0; i < changes.size(); i++) {
            int key = changes.keyAt(i);
            AuditRecordsParameters.AuditRecordChange change = new AuditRecordsParameters.AuditRecordChange(key,
                    changes.valueAt(i));
            parametersChanges.add(change);
        }
        return parametersChanges;
    }

    /**
     * Stamps the record with its keys and writes it. A database failure becomes a StatusException,
     * so the caller learns the record was not stored. The status stays as the caller set it.
     */
    @Override
    public void addAuditRecordToDB(String server, int coID, int ciID, int fieldID, AuditRecord auditRecord)
            throws StatusException {
        AuditRecordDao dao = dbManager.getDao(AuditRecord.class);
        auditRecord.server = server;
        auditRecord.coID = coID;
        auditRecord.ciID = ciID;
        auditRecord.fieldID = fieldID;

        try {
            dao.createOrUpdate(auditRecord);
        } catch (SQLException e) {
            log.toError(e);
            throw new StatusException("Can't add audit record to database");
        }
    }

    /**
     * Moves every stored audit record of an instance from oldCiID to newCiID for the given server
     * and object. A failed query leaves the list empty, so nothing changes. Individual write
     * failures are logged and skipped.
     */
    @Override
    public void updateAuditRecordsIDs(String server, int coID, int oldCiID, int newCiID) {
        AuditRecordDao dao = dbManager.getDao(AuditRecord.class);
        List<AuditRecord> records = new ArrayList<>(1);
        try {
            records = dao.queryForId(server, coID, oldCiID);
        } catch (SQLException e) {
            log.toError(e);
        }
        if (records.size() > 0) {
            for (AuditRecord record : records) {
                record.ciID = newCiID;
                try {
                    dao.createOrUpdate(record);
                } catch (SQLException e) {
                    log.toError(e);
                }
            }
        }
    }

    /**
     * Resends an instance's pending audit records. For each fill parameter's field, it gathers
     * NOT_SYNC records of type CREATE and of type UPDATE, then sends all creates before all
     * updates. Failures are logged, and a no-internet failure leaves the records NOT_SYNC for the
     * next attempt.
     */
    @Override
    public void updateNotSyncAuditRecordsFor(String server, CustomInstance instance) {
        List<AuditRecord> createAuditRecords = new ArrayList<>(5);
        List<AuditRecord> updateAuditRecords = new ArrayList<>(5);

        int coID = instance.getCoID();
        int ciID = instance.getCiID();

        for (CustomFillParameter parameter : instance.getFillParameters()) {
            int fieldID = parameter.id;
            createAuditRecords.addAll(getNotSynchronized(server, coID, ciID, fieldID, AuditTypes.CREATE));
            updateAuditRecords.addAll(getNotSynchronized(server, coID, ciID, fieldID, AuditTypes.UPDATE));
        }

        createAuditRecordsSafe(server, coID, ciID, createAuditRecords);
        updateAuditRecordsSafe(server, coID, ciID, updateAuditRecords);
    }

    /**
     * An empty list sends nothing. A StatusException is logged here instead of propagating, so a
     * failed update ends only this step.
     */
    private void updateAuditRecordsSafe(String server, int coID, int ciID, List<AuditRecord> updateAuditRecords) {
        if (updateAuditRecords.size() > 0) {
            try {
                updateAuditRecords(server, coID, ciID, updateAuditRecords);
            } catch (StatusException e) {
                log.toError(e);
            }
        }
    }

    /**
     * Same guard for creates. It runs first, and its failure does not stop the updates from being
     * sent.
     */
    private void createAuditRecordsSafe(String server, int coID, int ciID, List<AuditRecord> createAuditRecords) {
        if (createAuditRecords.size() > 0) {
            try {
                createAuditRecords(server, coID, ciID, createAuditRecords);
            } catch (StatusException e) {
                log.toError(e);
            }
        }
    }

    /**
     * Returns the pending records of one field and type; an SQLException gives an empty list.
     */
    private List<AuditRecord> getNotSynchronized(String server, int coID, int ciID, int fieldID, AuditTypes
            type) {
        AuditRecordDao dao = dbManager.getDao(AuditRecord.class);
        try {
            return dao.queryForId(server, coID, ciID, fieldID, type, AuditStatuses.NOT_SYNC);
        } catch (SQLException e) {
            log.toError(e);
        }
        return Collections.emptyList();
    }

    /**
     * Queues the fields request with executeLater. The reply is handled by the
     * FieldsSyncFinishedListener attached in getTransmissionRequest.
     */
    @Override
    public void syncCustomFields(String server, int coID) {
        RequestTransmissionHolder holder = getTransmissionRequest(server, coID);
        networkManager.executeLater(holder);
    }

    /**
     * Registers for CI_UPDATE_AUDIT_RECORDS requests completed from the offline queue.
     */
    @Override
    public void subscribeListenerForOffline(OfflineRequestWatcher watcher) {
        watcher.listen(NetCommands.CI_UPDATE_AUDIT_RECORDS, new OfflineReportSentListener());
    }

    /**
     * Handles a queued audit-update request that has finished. For each field change, it marks the
     * matching stored IN_SYNC records SYNCHRONIZED, matching on equal date, old value and new
     * value. An SQLException stops that field's loop, but the next change is still processed.
     */
    public class OfflineReportSentListener implements OfflineRequestWatcher.OfflineRequestCompletedListener {

        @Override
        public void requestCompleted(Request request, Object response) {
            // The cast relies on this listener being registered only for the audit-update command,
            // whose parameters are AuditRecordsParameters.
            AuditRecordsParameters parameters = (AuditRecordsParameters) request.parameters;
            for (AuditRecordsParameters.AuditRecordChange change : parameters.changes) {
                try {
                    updateStatusLocally(request.host, parameters.coID, parameters.ciID, change);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        private void updateStatusLocally(String server, int coID, int ciID, AuditRecordsParameters.AuditRecordChange
                recordChange) throws SQLException {
            AuditRecordDao dao = dbManager.getDao(AuditRecord.class);
            List<AuditRecord> auditRecords = dao.queryForId(server, coID, ciID, recordChange.fieldID, AuditStatuses
                    .IN_SYNC);
            for (AuditRecord changeRecord : recordChange.records) {
                // Takes the first stored record equal on date, old value and new value. A change
                // with no such record is ignored.
                AuditRecord auditRecord = CollectionUtils.find(auditRecords, new Predicate<AuditRecord>() {
                    @Override
                    public boolean evaluate(AuditRecord object) {
                        return (object.date.equals(changeRecord.date) && object.oldValue.equals(changeRecord
                                .oldValue) && object.newValue.equals(changeRecord.newValue));
                    }
                });
                if (auditRecord != null) {
                    auditRecord.status = AuditStatuses.SYNCHRONIZED;
                    dao.createOrUpdate(auditRecord);
                }
            }
        }

        /**
         * An interrupted queued request is only logged; record statuses stay as they were.
         */
        @Override
        public void onInterrupted(Request request, StatusException exception) {
            log.toError(exception);
        }
    }

    /**
     * Links dependents and stores the fields, without translating them or setting the synced flag
     * the way saveFields does.
     */
    @Override
    public void saveResources(String server, int coID, CField[] fields) {
        List<CField> list = makeFieldsList((CFBase[]) fields);
        saveFieldsToDB(server, coID, list);

    }

    /**
     * Runs the same path as a finished network sync: link dependents, translate, store, then set
     * the synced flag.
     */
    @Override
    public void saveFields(String server, int coID, CFBase[] fields) {
        new FieldsSyncFinishedListener(server, coID).completed(fields);
    }

    /**
     * The request carries only the object id. The reply type is CFBase[], which the listener casts
     * back.
     */
    private RequestTransmissionHolder getTransmissionRequest(String server, int coID) {
        COIDParameters idParameter = new COIDParameters();
        idParameter.coID = coID;
        RequestTransmissionHolder holder = networkManager.getRequestBuilder(server).
                setCommand(NetCommands.CO_FIELDS).
                setRequestParameters(idParameter).
                setResponseType(CFBase[].class).build();
        holder.addTransmissionFinishedListener(new FieldsSyncFinishedListener(server, coID));
        return holder;
    }

    /**
     * Builds the key shared by the synced-flag writers and reader; server "s1" with coID 7 gives
     * "fields_were_synchronized_s1_7". It is package-private, so other classes in the package can
     * build the same key.
     */
    String getSynchronizedConfigKey(String server, int coID) {
        String format = "fields_were_synchronized_%s_%d";
        return String.format(format, server, coID);
    }

    /**
     * Returns the fields as CField in array order. Each field that depends on others is registered
     * on those fields: field 7 depending on 2 adds 7 to field 2's dependent list. The linking
     * changes objects inside the given array, and each dependent field scans the whole array.
     */
    private List<CField> makeFieldsList(CFBase[] fieldArray) {
        ArrayList<CField> fields = new ArrayList<>(fieldArray.length);
        for (CFBase fieldBase : fieldArray) {
            CField field = (CField) fieldBase;
            if (!field.getDependentFrom().isEmpty()) {
                addToDependentFields(fieldArray, field);
            }
            fields.add(field);
        }
        return fields;
    }

    /**
     * Replaces the field list of the stored CustomObject and updates its row. When the object is
     * not stored locally, nothing is saved. Update failures are logged.
     */
    private void saveFieldsToDB(String server, int coID, List<CField> fields) {
        CustomObject object = coProvider.getCustomBy(coID, server);
        if (object != null) {
            object.setFields(fields);
            try {
                getCustomObjectDao().update(object);
            } catch (SQLException e) {
                log.toError(e);
            }
        }
    }

    /**
     * Every field whose id is in cField's dependency list gets cField's id added as a dependent.
     */
    private void addToDependentFields(CFBase[] fieldArray, CField cField) {
        for (CFBase fieldBase : fieldArray) {
            CField field = (CField) fieldBase;
            if (cField.getDependentFrom().contains(field.getId())) {
                field.addDependentField(cField.getId());
            }
        }
    }

    /**
     * Handles the fields reply for one server and object; saveFields also calls it directly.
     */
    private final class FieldsSyncFinishedListener implements Transmission.TransmissionFinishedListener {

        String server;
        int coID;

        public FieldsSyncFinishedListener(String server, int coID) {
            this.server = server;
            this.coID = coID;
        }

        @Override
        public void completed(Object result) {
            // Fields are translated for the configured locale before they are saved. The synced
            // flag is written only after the save call.
            List<CField> fields = makeFieldsList((CFBase[]) result);
            coMetaTranslator.translateFieldsBlocking(server, ConfigHelper.getLocaleName(configProvider), coID, fields);
            saveFieldsToDB(server, coID, fields);
            saveConfigResourceWasSynchronized(server, coID);
        }

        /**
         * A failed fields sync is only logged, so the synced flag stays unset.
         */
        @Override
        public void interrupted(StatusException exception) {
            log.toError(exception);
        }
    }

    /**
     * Implements the script-wrapper listener interfaces with callbacks that do nothing.
     * onFunctionCall reports true, isIdChanged reports false, and every lookup or serialization
     * method returns null.
     */
    private final class InstanceWrapperNonUIListener implements ChangedFieldProxy, JSActionListener, JsonSerializer,
            ReferenceFieldsProvider, JSCustomInstanceWrapper.ValidateFieldsListener {

        @Override
        public void onIdChanged(int id) {

        }

        @Override
        public boolean isIdChanged(int id) {

            return false;
        }

        @Override
        public boolean onFunctionCall(String event, Object... params) {
            return true;
        }

        @Override
        public void addOnChangeNativeCallback(String alias, Function function) {

        }

        @Override
        public void onFoundInvalidField() {

        }

        @Override
        public void onFoundLongText(String fieldName) {

        }

        @Override
        public String toJson(Object referenceDetails) {
            return null;
        }

        @Override
        public ReferenceValue getReferenceValueByResource(int resourceID, CFReference reference) {
            return null;
        }

        @Override
        public ArrayList<ReferenceToListValue> getRTLValues(CFReferenceToList rtlField, Integer[] ids) {
            return null;
        }

        @Override
        public List<ReferenceToListValue> getRTLLocally(CFReferenceToList rtlField, Integer[] ids) {
            return null;
        }

        @Override
        public ReferenceValue getGlobalReferenceValueByResource(int resourceID, int resourceModelID,
                                                                CFGlobalReference globalReference) {
            return null;
        }
    }
}
