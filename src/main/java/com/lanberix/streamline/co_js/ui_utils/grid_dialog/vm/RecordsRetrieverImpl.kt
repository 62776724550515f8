/*
 * Supplies pages of records for a grid dialog, reading them from the server when the network is up
 * and from locally stored instances otherwise. init must run before any page is requested, because
 * it loads the custom object, the view, the layout cells and the optional sort condition that
 * every later page uses. It also subscribes to connection events, and clearCache removes that
 * subscription. Server pages are addressed by the page number times the sync limit. Local pages
 * instead advance the shared dbOffset, which resetOffset and clearCache set back to zero.
 */
package com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm

import com.lanberix.common.bus.interfaces.LanberixEvent
import com.lanberix.common.bus.interfaces.LanberixEventBus
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber
import com.lanberix.streamline.R
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co.presenter.quick_search.SearchProvider
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.ext.LayoutCell
import com.lanberix.streamline.co_core.ext.LayoutSortOrder
import com.lanberix.streamline.co_core.ext.SortCondition
import com.lanberix.streamline.co_core.field.CFBase
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.mapper.toDomain
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.Limit
import com.lanberix.streamline.domain.entity.OrderByField
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.events.NetworkConnectionChangedEvent
import com.lanberix.streamline.net.entity.Connection

class RecordsRetrieverImpl : RecordsRetriever {

    private val logger: Logger
    private val coProvider: COProvider
    private val instanceProvider: CustomInstanceProvider
    private val viewProvider: CustomViewProvider
    private val networkManager: NetworkManager
    private val eventBus: LanberixEventBus
    private val l10n: L10NProvider
    private val toastProvider: ToastProvider
    private val searchProvider: SearchProvider
    /**
     * Read once at construction and used as the page size on both the server and local paths.
     */
    private val syncLimit: Int

    private lateinit var customObject: CustomObject
    private lateinit var customView: CustomView
    private lateinit var layoutCells: List<LayoutCell>
    /**
     * Null when the layout has no content sort or the custom object lacks the sort field;
     * otherwise it leads every local condition list.
     */
    private var sortCondition: ValueCondition? = null

    constructor(
        logger: Logger,
        coProvider: COProvider,
        instanceProvider: CustomInstanceProvider,
        viewProvider: CustomViewProvider,
        networkManager: NetworkManager,
        eventBus: LanberixEventBus,
        l10n: L10NProvider,
        toastProvider: ToastProvider,
        searchProvider: SearchProvider
    ) {
        this.logger = logger
        this.coProvider = coProvider
        this.instanceProvider = instanceProvider
        this.viewProvider = viewProvider
        this.networkManager = networkManager
        this.eventBus = eventBus
        this.l10n = l10n
        this.toastProvider = toastProvider
        this.searchProvider = searchProvider
        this.syncLimit = instanceProvider.getInstancesSyncLimit()
    }

    override fun getSyncLimit(): Int {
        return syncLimit
    }

    private var filter = ""
    private lateinit var server: String
    private var viewId = 0
    private var coId = 0
    /**
     * Position of the next local block. It grows by syncLimit for each block read and ignores the
     * page argument.
     */
    private var dbOffset = 0

    override suspend fun init(server: String, coId: Int, viewId: Int, filter: String) {
        this.server = server
        this.coId = coId
        this.viewId = viewId
        this.filter = filter
        customObject = coProvider.getCustomBy(coId, server)
        customView = viewProvider.getResource(server, coId, viewId) as CustomView
        layoutCells = customView.layout?.cells ?: emptyList()
        eventBus.listenEvent(eventBusListener, NetworkConnectionChangedEvent::class.java)
        // The filter is only sent with server requests, so results built offline ignore it and the
        // user is warned.
        if (!networkManager.isInternetAvailable() && filter.isNotBlank()) {
            toastProvider.showWarning(l10n.getStringFor(R.string.error_inaccurate_result_in_offline))
        }

        // Runs last because createSortCondition looks up the field on customObject, which is
        // assigned above.
        sortCondition = customView.layout?.contentSort?.let { createSortCondition(layoutSort = it) }
    }

    /**
     * Builds the order-by condition for the layout's sort field, or null if the field is not found.
     */
    private fun createSortCondition(layoutSort: SortCondition): OrderByField? {
        val field: CFBase = layoutSort.field
        val orderFieldId: Int = field.id
        val orderField: CField? = customObject.getCopyCustomFieldBy(orderFieldId)
        // The ascending flag is true only for A_Z; any other direction sorts descending.
        return orderField
            ?.let {
                OrderByField(
                    0,
                    it.alias,
                    it.type.toDomain(),
                    layoutSort.direction == LayoutSortOrder.A_Z
                )
            }
    }

    /**
     * Online, the server is tried first. A StatusException is logged, then a network error falls
     * back to local data while any other status error yields an empty list. Offline, the local
     * path is used directly and page is not consulted.
     */
    override fun getRecordsPart(page: Int, query: String): List<RecordItem> {
        if (networkManager.isInternetAvailable()) {
            return try {
                getServerInstancesPart(page = page, query = query)
            } catch (e: StatusException) {
                logger.toError(e)
                if (NetworkHelper.isNetworkError(e)) {
                    getLocalInstancesPart(query = query)
                } else {
                    emptyList()
                }
            }
        } else {
            return getLocalInstancesPart(query = query)
        }
    }

    /**
     * Example: with syncLimit 50, page 2 requests offset 100 and limit 50.
     */
    private fun getServerInstancesPart(page: Int, query: String): List<RecordItem> {
        val parameters = GetViewHeaderParameters.Builder()
            .withCOID(customObject.id)
            .withViewIDs(intArrayOf(customView.id))
            .withConditions(filter)
            .withQuery(query)
            .withOffset(syncLimit * page)
            .withLimit(syncLimit)
            .build()

        val headers = instanceProvider.getViewHeadersFromServer(
            server,
            parameters,
            false,
        )
        // The fetched headers are synced before the instances they list are requested by id.
        instanceProvider.syncForViewsHeader(server, headers, customObject.id)
        // Collects the ids from every returned header, keeping header order.
        val instancesIds: List<Int> = headers.flatMap { it.allInstancesIds }
        return instanceProvider.getSpecifiedInstances(
            server,
            customObject.id,
            instancesIds,
        )
            .map {
                RecordItem(
                    customObject = customObject,
                    customInstance = it,
                    layoutCells = layoutCells
                )
            }
    }

    /**
     * Reads local blocks of syncLimit rows until the query-filtered matches reach syncLimit or a
     * block is empty. Filtering can drop rows, so one block may not fill a page, and the result
     * can exceed syncLimit. Example: with syncLimit 20, blocks yielding 12 and then 15 matches
     * return 27 items and move dbOffset forward by 40.
     */
    private fun getLocalInstancesPart(query: String): MutableList<RecordItem> {
        val instancesPart: MutableList<RecordItem> = mutableListOf()
        var searchConditions = createSearchConditions(offset = dbOffset)
        while (instancesPart.size < syncLimit) {
            val count = instanceProvider.getCountByConditions(
                server,
                coId,
                searchConditions,
            )
            // A zero count ends the loop without moving dbOffset, so the next call probes the same
            // offset again.
            if (count > 0) {
                instancesPart += getLocalFilteredInstances(
                    conditions = searchConditions,
                    query = query,
                )
                dbOffset += syncLimit
                searchConditions = createSearchConditions(offset = dbOffset)
            } else {
                break
            }
        }

        return instancesPart
    }

    private fun getLocalFilteredInstances(
        conditions: List<ValueCondition>,
        query: String,
    ): List<RecordItem> {
        val localInstances = instanceProvider.getAllInstancesByConditions(
            server,
            coId,
            conditions,
            RecordParts.DYNAMICS
        )
            .map {
                RecordItem(
                    customObject = customObject,
                    customInstance = it,
                    layoutCells = layoutCells
                )
            }

        // The query is applied in memory after the rows are loaded, not in the storage conditions.
        return searchProvider.filterByQuery(records = localInstances, query = query)
    }

    /**
     * The sort condition, when present, comes before the Limit, which carries syncLimit as the
     * block size and the given offset.
     */
    private fun createSearchConditions(offset: Int): List<ValueCondition> {
        val searchConditions: MutableList<ValueCondition> = mutableListOf()
        sortCondition?.let {
            searchConditions.add(it)
        }
        val limit = Limit(0, syncLimit, offset)
        searchConditions.add(limit)

        return searchConditions
    }

    /**
     * Besides rewinding the local offset, this drops searchProvider state and unregisters the
     * connection listener added in init.
     */
    override fun clearCache() {
        resetOffset()
        searchProvider.clear()
        eventBus.unregister(eventBusListener)
    }

    /**
     * Only affects local paging; server paging depends solely on the page argument.
     */
    override fun resetOffset() {
        dbOffset = 0
    }

    /**
     * As a property initializer this runs during construction, so the listener already exists when
     * init registers it.
     */
    private val eventBusListener = object : LanberixEventSubscriber {
        override fun getSubscriberClass(): Class<*> {
            return RecordsRetrieverImpl::class.java
        }

        override fun onEvent(event: LanberixEvent) {
            when (event) {
                is NetworkConnectionChangedEvent -> {
                    // Any state other than ONLINE counts as offline here, and the same non-blank
                    // filter test as init decides whether to warn.
                    if (event.connection != Connection.ONLINE && filter.isNotBlank()) {
                        toastProvider.showWarning(l10n.getStringFor(R.string.error_inaccurate_result_in_offline))
                    }
                }
            }
        }
    }
}
