/*
 * A ViewModel for a dialog that lets the user pick a reference value from records fetched page by
 * page, with an optional quick-search filter. load stores the reference and its owner, reads the
 * search settings, title and appearance on an IO thread, and publishes the initial view state. It
 * then prepares recordsRetriever and loads the first page. Paging and searching share
 * currentPageIndex, searchQuery and the retriever offset, and each cancels the other's job so that
 * only one writes recordsData. Picking a record or deleting the value notifies the listener and
 * closes the dialog.
 */
package com.lanberix.streamline.ui.dialog.reference.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lanberix.streamline.R
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co.providers.CustomAppearancesProvider
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.helper.ConfigHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.ui.fragments.SingleLiveEvent

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A class which implements ViewModel to choose a reference value.
 *
 * @param logger a logger
 * @param recordsRetriever a retriever for records by quick search
 * @param viewProvider a provider of views to get an object view
 * @param configProvider a provider of configs to get necessary search config value
 * @param appearancesProvider a provider of appearances to get an appearance of an object view
 * @param l10n a localization provider to get strings for ui
 *
 */
internal class ReferenceDialogViewModelImpl(
    private val logger: Logger,
    private val recordsRetriever: RecordsRetriever,
    private val viewProvider: CustomViewProvider,
    private val configProvider: ConfigProvider,
    private val appearancesProvider: CustomAppearancesProvider,
    private val l10n: L10NProvider,
) :
    ReferenceDialogViewModel() {

    /**
     * Server config keys, used only when the user may not change the quick-search settings.
     */
    companion object {
        private val TAG = ReferenceDialogViewModelImpl::class.qualifiedName
        private const val KEY_SEARCH_DELAY_SERVER = "input_delay_to_perform_search"
        private const val KEY_MIN_QUERY_LENGTH_SERVER = "number_of_chars_to_perform_search"
    }

    // region Observable fields
    private val viewState = MutableLiveData<ViewState>()
    private val toast = SingleLiveEvent<Toast>()
    private var title = ""
    private var subtitle = ""
    private var searchQuery = ""
    /**
     * The last query whose search finished; it is written only after searchFirstRecordsPage
     * completes, so a cancelled search leaves it unchanged.
     */
    private var oldSearchQuery = ""
    private var searchHint = ""
    private val searchProgress = MutableLiveData<Boolean>()
    private val loadingProgress = MutableLiveData<Boolean>()
    private val recordsData = MutableLiveData<List<RecordItem>>()
    // endregion

    // region Fields
    private var currentPageIndex = 0
    /**
     * The next two fields are filled by initQuickSearch. searchDelay is in seconds and is
     * converted to milliseconds when the OnLoad state is built.
     */
    private var minQueryLength = 0
    private var searchDelay = 0
    /**
     * These jobs are kept so that searching, clearing and onCleared can cancel work that would
     * otherwise overwrite recordsData.
     */
    private var loadingJob: Job? = null
    private var searchJob: Job? = null
    // endregion

    // region Lateinit fields
    private var onRecordSelectListener: OnRecordSelectListener? = null
    private lateinit var server: String
    private lateinit var cfReference: CFReference
    private lateinit var ownerObject: CustomObject
    private lateinit var ownerInstance: CustomInstance
    private lateinit var ownerInstanceFields: List<CField>
    private lateinit var appearanceRules: List<AppearanceRule>
    /**
     * Assigned in initViewAppearance from the reference's view layout.
     */
    override lateinit var cellLayout: CustomLayout
    // endregion

    // region Getters
    override val hasSearchQuery: Boolean
        get() = searchQuery.isNotEmpty()

    /**
     * Reports false until the progress LiveData has been given a value.
     */
    override val searchInProgress: Boolean
        get() = searchProgress.value ?: false

    override val loadingInProgress: Boolean
        get() = loadingProgress.value ?: false
    // endregion

    // region Observer Impl
    override fun observeViewState(owner: LifecycleOwner, onChanged: (ViewState) -> Unit) =
        viewState.observe(owner) { onChanged.invoke(it) }

    override fun observeRecords(owner: LifecycleOwner, onChanged: (List<RecordItem>) -> Unit) =
        recordsData.observe(owner) { onChanged.invoke(it) }

    override fun observeSearchProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) =
        searchProgress.observe(owner) { onChanged.invoke(it) }

    override fun observeLoadingProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) =
        loadingProgress.observe(owner) { onChanged.invoke(it) }

    override fun observeToast(
        owner: LifecycleOwner,
        onChanged: (title: String, message: String, toastType: ToastType) -> Unit
    ) =
        toast.observe(owner) { onChanged.invoke(it.title, it.message, it.type) }
    // endregion

    override fun load(
        server: String,
        cfReference: CFReference,
        ownerObject: CustomObject,
        ownerInstance: CustomInstance,
        ownerInstanceFields: List<CField>,
        onRecordSelectListener: OnRecordSelectListener?
    ) {
        this.server = server
        this.cfReference = cfReference
        this.ownerObject = ownerObject
        this.ownerInstance = ownerInstance
        this.ownerInstanceFields = ownerInstanceFields
        this.onRecordSelectListener = onRecordSelectListener
        // The coroutine runs on the main thread, and provider and config calls are moved to IO.
        // This ensures LiveData values are set on the main thread after the IO work.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                initQuickSearch()
                loadTitle()
                initViewAppearance()
            }
            val data = ViewState.OnLoad(
                title = title,
                subtitle = subtitle,
                searchHint = searchHint,
                visibleThreshold = recordsRetriever.syncLimit / 2,
                searchDelay = TimeUnit.SECONDS.toMillis(searchDelay.toLong())
            )
            viewState.value = data
            withContext(Dispatchers.IO) {
                recordsRetriever.init(
                    server, cfReference, ownerObject, ownerInstance, ownerInstanceFields
                )
            }
            // A child of the load coroutine, stored so that a search or clear can cancel the first
            // page load.
            loadingJob = launch { loadFirstRecordsPage() }
        }
    }

    /**
     * Fetches the page after the current one, using the current searchQuery, so it continues
     * either the plain list or the active search.
     */
    override fun loadNextRecordsPart() {
        loadingJob = viewModelScope.launch {
            currentPageIndex += 1
            loadingProgress.value = true
            val data = getRecordsPart()
            appendRecords(data)
            loadingProgress.value = false
        }
    }

    override fun showToast(type: ToastType, message: String) {
        // Any type other than WARNING is titled "Error".
        val toast = when (type) {
            ToastType.WARNING -> Toast("Warning", message, type)
            else -> Toast("Error", message, type)
        }
        this.toast.value = toast
    }

    override fun onRecordClick(id: Int) {
        viewModelScope.launch {
            // Finds the clicked record in the list currently shown; an unknown id returns without
            // notifying or closing.
            val record = recordsData.value
                .orEmpty()
                .firstOrNull { it.id == id } ?: return@launch
            val referenceValue = recordsRetriever.getReferenceValue(record)
            onRecordSelectListener?.onSelect(referenceValue)
            viewState.value = ViewState.Close
        }
    }

    override fun onDeleteClick() {
        viewModelScope.launch {
            // Null tells the listener that the reference value was removed.
            onRecordSelectListener?.onSelect(null)
            viewState.value = ViewState.Close
        }
    }

    override fun onSearchChanged(newValue: String) {
        viewModelScope.launch {
            // With minQueryLength 3 and no previous query, "ab" is ignored. If the previous query
            // was "abc", deleting back to "ab" still runs a search, so the list can return to a
            // wider filter.
            val newQuery = newValue.trim()
            // A short query is only searched when it shortens a previous non-blank query
            if (newQuery == oldSearchQuery || (newQuery.length < minQueryLength && oldSearchQuery.isBlank())) return@launch
            // Stops any page load, so its records are not appended to the search results.
            loadingJob?.cancel()
            loadingProgress.value = false
            searchJob?.cancel()
            searchJob = launch {
                searchFirstRecordsPage(newQuery)
                oldSearchQuery = newQuery
            }
        }
    }

    /**
     * Drops the query. If no search ever completed, the shown list is still unfiltered and is kept
     * as it is; otherwise it is emptied and reloaded from the first page.
     */
    override fun clearSearch() {
        viewModelScope.launch {
            searchJob?.cancel()
            searchQuery = ""
            searchProgress.value = false
            if (oldSearchQuery.isBlank()) return@launch
            loadingJob?.cancel()
            oldSearchQuery = ""
            recordsData.value = emptyList()
            loadingJob = launch { loadFirstRecordsPage() }
        }
    }

    override fun onCleared() {
        super.onCleared()
        loadingJob?.cancel()
        searchJob?.cancel()
        // Frees whatever the retriever cached once the dialog's ViewModel is destroyed.
        recordsRetriever.clearCache()
    }

    // region Utils Methods
    private fun initQuickSearch() {
        // User-adjustable settings take precedence when allowed; otherwise server keys are used.
        // Both paths default to 2 seconds and 3 characters.
        if (ConfigHelper.isAllowedToChangeQuickSearchSettings(configProvider)) {
            searchDelay = configProvider.getIntBy("settingQuickSearchInputDelay", 2)
            minQueryLength = configProvider.getIntBy("settingQuickSearchCharsNumber", 3)
        } else {
            searchDelay = configProvider.getIntBy(KEY_SEARCH_DELAY_SERVER, 2)
            minQueryLength = configProvider.getIntBy(KEY_MIN_QUERY_LENGTH_SERVER, 3)
        }
        // Joins the localized start, the minimum length and the localized end, separated by
        // spaces.
        searchHint =
            l10n.getStringFor(R.string.hint_quick_search_start) + " " + minQueryLength + " " + l10n.getStringFor(
                R.string.hint_quick_search_end
            )
    }

    private fun loadTitle() {
        title = cfReference.name
    }

    private fun initViewAppearance() {
        // The appearance may be missing, in which case no rules are applied to records.
        val view = viewProvider.getResource(server, cfReference.coID, cfReference.viewID)
        val appearance = appearancesProvider.getResource(
            server, cfReference.coID, view.appearance
        )
        appearanceRules = appearance?.rules.orEmpty()
        cellLayout = view.layout
    }

    /**
     * Copies into a new list so that observers receive a new instance rather than a mutated one.
     */
    private fun appendRecords(records: List<RecordItem>) {
        val currentList = recordsData.value.orEmpty().toMutableList()
        currentList.addAll(records)
        recordsData.value = currentList
    }

    /**
     * Resets the page index and retriever offset, then replaces the list instead of appending, and
     * asks the view to scroll to the top.
     */
    private suspend fun loadFirstRecordsPage() {
        currentPageIndex = 0
        recordsRetriever.resetOffset()
        loadingProgress.value = true
        val records = getRecordsPart()
        recordsData.value = records
        viewState.value = ViewState.ScrollToTop
        loadingProgress.value = false
    }

    /**
     * Works like loadFirstRecordsPage but stores the query first, so getRecordsPart filters by it,
     * and it drives searchProgress instead of loadingProgress.
     */
    private suspend fun searchFirstRecordsPage(newQuery: String) {
        currentPageIndex = 0
        recordsRetriever.resetOffset()
        searchQuery = newQuery
        searchProgress.value = true
        val records = getRecordsPart()
        recordsData.value = records
        viewState.value = ViewState.ScrollToTop
        searchProgress.value = false
    }

    /**
     * Runs on IO and applies the appearance rules to each fetched item. A null result from the
     * retriever becomes an empty list.
     */
    private suspend fun getRecordsPart(): List<RecordItem> = withContext(Dispatchers.IO) {
        val records = recordsRetriever.getRecordsPart(currentPageIndex, searchQuery)
        records?.forEach { it.applyAppearance(appearanceRules) }
        return@withContext records.orEmpty()
    }
    // endregion

}
