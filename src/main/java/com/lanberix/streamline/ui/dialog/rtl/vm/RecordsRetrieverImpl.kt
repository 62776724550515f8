/*
 * Loads the records offered by a reference-to-list field, one page at a time, from the server when
 * online and from the local store otherwise. init must run first: it fills the lateinit state,
 * resolves the target object and view, and turns the field qualifier, view filter, layout sort and
 * dependent field into query conditions. getRecordsPart then either sends a paged request to the
 * server or reads local batches with those conditions. A network error falls back to the local
 * path. The local path keeps its own offset between calls, and clearCache or resetOffset sets it
 * back to zero.
 */
package com.lanberix.streamline.ui.dialog.rtl.vm

import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForFormRelatedItem
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.presenter.quick_search.FilterParser
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co.presenter.quick_search.SearchProvider
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomFieldProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co.utils.CustomFilterHelper
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.ext.LayoutCell
import com.lanberix.streamline.co_core.ext.LayoutSortOrder
import com.lanberix.streamline.co_core.ext.ReferenceToListValue
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.mapper.toDomain
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.core.json.parameters.custom.GetRTLParameters
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.Limit
import com.lanberix.streamline.domain.entity.OrderByField
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.ui.dialog.rtl.list.RTLListItem

class RecordsRetrieverImpl(
    private val logger: Logger,
    private val coProvider: COProvider,
    private val instanceProvider: CustomInstanceProvider,
    private val fieldProvider: CustomFieldProvider,
    private val viewProvider: CustomViewProvider,
    private val networkManager: NetworkManager,
    private val globalScriptExecutor: GlobalScriptExecutor,
    private val jsEnvironmentBuilder: JSEnvironmentBuilderForFormRelatedItem,
    private val searchProvider: SearchProvider,
    private val filterParser: FilterParser
) : RecordsRetriever {

    companion object {
        /**
         * Views with this alias are skipped when initCustomView picks a replacement view.
         */
        private const val INACCESSIBLE_CUSTOM_VIEW_ALIAS = "__first"
    }

    /**
     * These lateinit fields are set only by init, so any other method called before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var server: String
    private lateinit var cfRtl: CFReferenceToList
    private lateinit var ownerObject: CustomObject
    private lateinit var ownerInstance: CustomInstance
    private lateinit var ownerInstanceFields: List<CField>
    private var ownerFormId: Int = 0
    private lateinit var customObject: CustomObject
    private lateinit var customView: CustomView
    /**
     * Each condition stays null when it does not apply, and createSearchConditions drops null
     * ones.
     */
    private var qualifierCondition: ValueCondition? = null
    private var viewFilterCondition: ValueCondition? = null
    private var sortCondition: ValueCondition? = null
    private var dependentFieldCondition: ValueCondition? = null

    private lateinit var layoutCells: List<LayoutCell>
    /**
     * Row offset into the local store. It grows by syncLimit per batch and persists across
     * getRecordsPart calls, so the next local call continues where the last one stopped.
     */
    private var dbOffset: Int = 0
    /**
     * Read once when the object is built and used as both the server page size and the local batch
     * size.
     */
    override val syncLimit: Int = instanceProvider.instancesSyncLimit

    override suspend fun init(
        server: String,
        cfRtl: CFReferenceToList,
        ownerObject: CustomObject,
        ownerInstance: CustomInstance,
        ownerInstanceFields: List<CField>,
        ownerFormId: Int
    ) {
        this.server = server
        this.cfRtl = cfRtl
        this.ownerObject = ownerObject
        this.ownerInstance = ownerInstance
        this.ownerInstanceFields = ownerInstanceFields
        this.ownerFormId = ownerFormId
        // The order of these steps matters: customObject and customView must be set before the
        // layout cells, the filter conditions and the sort condition are derived from them.
        customObject = coProvider.getCustomBy(cfRtl.coID, server)
        initCustomView()
        layoutCells = customView.layout?.cells ?: emptyList()
        initConditionsFromFilters()
        initSortCondition()
        initDependentFieldCondition()
    }

    private fun initCustomView() {
        customView = viewProvider.getResource(server, cfRtl.coID, cfRtl.viewID)
        // An inaccessible view is replaced by the first other view whose visibility rule and condition hold
        if (customView?.alias == INACCESSIBLE_CUSTOM_VIEW_ALIAS) {
            val views = viewProvider.getResources(server, cfRtl.coID)
            // The environment is built from the owner instance, so view rules are evaluated
            // against the owner record's values.
            val environment = jsEnvironmentBuilder.build(
                server,
                cfRtl.coID,
                ownerInstance,
                ownerInstanceFields
            )
            try {
                // find keeps the first matching view in list order. If none matches, customView
                // stays the inaccessible view.
                views.find { view ->
                    view.alias != INACCESSIBLE_CUSTOM_VIEW_ALIAS &&
                            environment.compileFunction(view.visibilityRule) &&
                            environment.compileFunction(view.conditionScript)
                }?.let { view ->
                    customView = view
                }
            } finally {
                // Released in finally so the environment is freed even if a rule throws.
                environment.release()
            }
        }
    }

    private suspend fun initConditionsFromFilters() {
        var environment: JSEnvironment? = null
        // Any failure here is logged and swallowed. Conditions not yet assigned stay null, so the
        // search runs without them.
        try {
            environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(
                server,
                customObject,
                ownerInstanceFields,
                ownerInstance
            )
            // Global scripts run in the same environment before the filters are simplified, so the
            // simplification sees the state they leave.
            globalScriptExecutor.execute(environment)
            // A missing qualifier becomes an empty script before it is parsed.
            val qualifier = simplifyJS(environment, cfRtl.qualifier ?: "")
            qualifierCondition = filterParser.getConditions(customObject, qualifier)
            val viewFilter = simplifyJS(environment, customView.filter?.condition ?: "")
            viewFilterCondition = filterParser.getConditions(customObject, viewFilter)
        } catch (e: Exception) {
            logger.toError(e)
        } finally {
            environment?.release()
        }
    }

    private fun simplifyJS(environment: JSEnvironment, script: String): String {
        // Scripts without JS are returned unchanged and never touch the environment.
        return if (CustomFilterHelper.containsJS(script)) {
            CustomFilterHelper.simplifyJS(script, environment)
        } else {
            script
        }
    }

    private fun initSortCondition() {
        // With no layout or no content sort, sortCondition stays null.
        val sort = customView.layout?.contentSort ?: return
        val fieldId = sort.field.id
        // The sort field is looked up on the target object. If it is missing, no sort condition is
        // made.
        val field = customObject.getCopyCustomFieldBy(fieldId)
        sortCondition = field?.let {
            // Any direction other than A_Z sorts descending.
            val asc = sort.direction == LayoutSortOrder.A_Z
            OrderByField(0, it.alias, it.type.toDomain(), asc)
        }
    }

    private fun initDependentFieldCondition() {
        // Only the first field listed in dependentFrom is used.
        val dependentFrom = getFirstDependentFromField() ?: return
        val dependentFieldAlias: String? = getDependentFieldAlias(dependentFrom)
        var operator = "="
        // The value comes from the owner instance's fill parameters, matched by the source field's
        // alias.
        var dependentFieldValue: Any? = findDependentFieldValue(dependentFrom.alias)
        // A reference-to-list value is stored as text such as "[1,2]". It is parsed to numbers and
        // matched with "@>" instead of "=". An empty list counts as no value.
        if (dependentFrom.type == CFType.REFERENCE_TO_LIST) {
            operator = "@>"
            // For example, "[3,7]" becomes [3.0, 7.0], while "[]" gives an empty list, which
            // becomes null, so no condition is added.
            dependentFieldValue = dependentFieldValue?.let { parseArray(it as String) }?.takeIf { it.isNotEmpty() }
        }
        // A condition is built only when both the alias and the value are present.
        if (dependentFieldAlias != null && dependentFieldValue != null) {
            dependentFieldCondition = AliasCondition(0, dependentFieldAlias, operator, dependentFieldValue)
        }
    }

    /**
     * Maps a few plural aliases to an id column alias, for example "regions" to "region_id". Any
     * other alias passes through unchanged.
     */
    private fun getDependentFieldAlias(dependentFrom: CField?): String? {
        if (dependentFrom == null) return null
        return when (dependentFrom.alias) {
            "zones" -> "zone_id"
            "regions" -> "region_id"
            "sites" -> "site_id"
            "users" -> "user_id"
            else -> dependentFrom.alias
        }
    }

    private fun findDependentFieldValue(fieldAlias: String): String? {
        return ownerInstance.fillParameters.find { it.alias == fieldAlias }?.value
    }

    // Parses a value such as "[1,2,3]" into a list of numbers
    private fun parseArray(array: String): List<Double> {
        return array.replace("[", "").replace("]", "").split(",").filter { it.isNotBlank() }.map { it.toDouble() }
    }

    override fun getRecordsPart(page: Int, query: String): List<RTLListItem> {
        // When offline, the local store is used and page is ignored, because dbOffset tracks the
        // position instead.
        return if (!networkManager.isInternetAvailable) {
            getLocalInstancesPart(query)
        } else {
            try {
                // A network-type StatusException falls back to the local store, and any other
                // StatusException yields an empty list. Other exception types propagate.
                getServerInstancesPart(page, query)
            } catch (e: StatusException) {
                logger.toError(e)
                if (NetworkHelper.isNetworkError(e)) {
                    getLocalInstancesPart(query)
                } else {
                    emptyList()
                }
            }
        }
    }

    private fun getServerInstancesPart(page: Int, query: String): List<RTLListItem> {
        val parameters = GetRTLParameters().apply {
            `object` = ownerObject.id
            instance = ownerInstance.id
            field = cfRtl.id
            searchFields = cfRtl.displayFormat
            dynamic = ownerInstance.fillParameters
            form = ownerFormId
            // The offset is derived from the page number, for example page 2 with a limit of 50
            // gives offset 100.
            offset = page * syncLimit
            limit = syncLimit
            input = query
        }
        return fieldProvider.getRTLFromServer(server, parameters).map { it.mapRtlValue() }
    }

    private fun ReferenceToListValue.mapRtlValue(): RTLListItem {
        // Items start unchecked, and missing fill parameters become an empty list.
        return RTLListItem(
            id = id,
            name = visualValue,
            isChecked = false,
            fillParameters = fillParameters ?: emptyList()
        )
    }

    /**
     * The query is applied in memory after each batch is loaded, so one batch may match fewer than
     * syncLimit items. The loop keeps reading batches until enough are collected or the count for
     * the current conditions is zero. Whole batches are added, so the result can exceed syncLimit.
     * For example, with a limit of 50, batches yielding 20 and then 40 matches return 60 items and
     * leave dbOffset at 100.
     */
    private fun getLocalInstancesPart(query: String): List<RTLListItem> {
        val rtls = mutableListOf<RTLListItem>()
        var conditions = createSearchConditions(dbOffset)
        while (rtls.size < syncLimit) {
            val count =
                instanceProvider.getCountByConditions(server, customObject.id, conditions)
            if (count <= 0) break
            val localItems = getLocalFilteredInstances(conditions, query)
            rtls.addAll(localItems)
            dbOffset += syncLimit
            conditions = createSearchConditions(dbOffset)
        }
        return rtls
    }

    private fun getLocalFilteredInstances(
        conditions: List<ValueCondition>,
        query: String
    ): List<RTLListItem> {
        val instances = instanceProvider.getAllInstancesByConditions(
            server,
            customObject.id,
            conditions,
            RecordParts.DYNAMICS
        )
        val parsedInstances = instances.map { instance ->
            RecordItem(
                customObject = customObject,
                customInstance = instance,
                layoutCells = layoutCells,
            )
        }
        // The text query is matched here in memory against records built from the layout cells,
        // not in the local store query.
        return searchProvider.filterByQuery(parsedInstances, query).map { it.mapRecordItem() }
    }

    private fun RecordItem.mapRecordItem(): RTLListItem {
        // The name is built from the field's display format, the same format sent to the server as
        // searchFields.
        return RTLListItem(
            id = id,
            name = fieldProvider.makeInstanceName(
                customObject,
                customView.layout,
                instance,
                cfRtl.displayFormat
            ),
            isChecked = false,
            fillParameters = instance.fillParameters ?: emptyList()
        )
    }

    private fun getFirstDependentFromField(): CField? {
        // A null or empty dependentFrom list means there is no dependent condition.
        val dependentFromFieldIds = cfRtl.dependentFrom ?: return null
        if (dependentFromFieldIds.isEmpty()) return null
        return ownerObject.getCopyCustomFieldBy(dependentFromFieldIds[0])
    }

    private fun createSearchConditions(offset: Int): List<ValueCondition> {
        // Conditions are listed as sort, dependent field, qualifier, view filter, then the Limit
        // for this batch, and null entries are left out.
        return listOfNotNull(
            sortCondition,
            dependentFieldCondition,
            qualifierCondition,
            viewFilterCondition,
            Limit(0, syncLimit, offset)
        )
    }

    override fun clearCache() {
        // Both the local offset and the search provider's state are cleared, so the next local
        // read starts from the first row.
        resetOffset()
        searchProvider.clear()
    }

    override fun resetOffset() {
        dbOffset = 0
    }
}
