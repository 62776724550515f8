/*
 * Backs a dialog that lists records of one custom object view in pages, with quick search. load
 * must run first: it sets the server and ids, reads search settings, the title and appearance
 * rules off the main thread, publishes ViewState.OnLoad, initialises the retriever and then
 * fetches page 0. Paging and searching share currentPageIndex, searchQuery and the retriever's
 * offset. Each first-page path resets them and replaces the list, while loadNextRecordsPart
 * appends. Every fetched record has the appearance rules applied before it reaches recordsData.
 */
package com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lanberix.streamline.R
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomAppearancesProvider
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule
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

class GridViewDialogViewModelImpl(
    private val logger: Logger,
    private val recordsRetriever: RecordsRetriever,
    private val coProvider: COProvider,
    private val viewProvider: CustomViewProvider,
    private val configProvider: ConfigProvider,
    private val appearancesProvider: CustomAppearancesProvider,
    private val l10n: L10NProvider,
) : GridViewDialogViewModel() {

    private val TAG = GridViewDialogViewModelImpl::class.qualifiedName

    /**
     * Server-side setting keys, read only when the user may not change the quick search settings.
     */
    private val KEY_SEARCH_DELAY_SERVER = "input_delay_to_perform_search"
    private val KEY_MIN_QUERY_LENGTH_SERVER = "number_of_chars_to_perform_search"

    /**
     * Zero-based page number passed to the retriever. First-page loads reset it to 0 and
     * loadNextRecordsPart increments it.
     */
    private var currentPageIndex = 0
    /**
     * Both jobs are kept so a new search or clear can cancel work still in flight.
     */
    private var loadingJob: Job? = null
    private var searchJob: Job? = null
    private var minQueryLength = 0
    /**
     * Held in seconds and converted to milliseconds for OnLoad.
     */
    private var searchDelay = 0

    private val viewState = MutableLiveData<ViewState>()
    private val toast = SingleLiveEvent<Toast>()
    private var title = ""
    private var subtitle = ""
    private var searchHint = ""
    /**
     * Last query whose search finished. It is written only after searchFirstRecordsPage returns,
     * so a cancelled search leaves the previous value.
     */
    private var oldSearchQuery = ""
    private val recordsData = MutableLiveData<List<RecordItem>>()
    private val loadingProgress = MutableLiveData<Boolean>()
    private val searchProgress = MutableLiveData<Boolean>()

    private lateinit var appearanceRules: List<AppearanceRule>
    override lateinit var cellLayout: CustomLayout

    private var viewId = 0
    private var coId = 0
    /**
     * Sent with every page request, so next pages stay filtered by the active search.
     */
    private var searchQuery = ""
    private lateinit var server: String

    override val hasSearchQuery: Boolean
        get() = searchQuery.isNotEmpty()

    override val searchInProgress: Boolean
        get() = searchProgress.value ?: false

    override val loadingInProgress: Boolean
        get() = loadingProgress.value ?: false

    override fun observeViewState(owner: LifecycleOwner, onChanged: (ViewState) -> Unit) =
            viewState.observe(owner) {
                onChanged(it)
            }

    override fun observeRecords(owner: LifecycleOwner, onChanged: (List<RecordItem>) -> Unit) =
            recordsData.observe(owner) {
                onChanged(it)
            }

    override fun observeSearchProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) =
            searchProgress.observe(owner) {
                onChanged(it)
            }

    override fun observeLoadingProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) =
            loadingProgress.observe(owner) {
                onChanged(it)
            }

    override fun observeToast(owner: LifecycleOwner, onChanged: (String, String, ToastType) -> Unit) {
        toast.observe(owner, {
            onChanged(it.title, it.message, it.type)
        })
    }

    override fun load(server: String, coId: Int, viewId: Int, filterCondition: String) {
        this.server = server
        this.coId = coId
        this.viewId = viewId

        // Runs on the main dispatcher, so the IO block must finish before OnLoad reads title,
        // subtitle, searchHint and searchDelay.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                initQuickSearch()
                loadTitle()
                initViewAppearance()
            }

            // Integer half of the sync limit, e.g. 50 or 51 gives 25. A searchDelay of 2 becomes
            // 2000 ms.
            viewState.value = ViewState.OnLoad(
                    title = title,
                    subtitle = subtitle,
                    searchHint = searchHint,
                    visibleThreshold = recordsRetriever.getSyncLimit() / 2,
                    searchDelay = TimeUnit.SECONDS.toMillis(searchDelay.toLong())
            )

            // The retriever is initialised only after OnLoad is posted, so the dialog header
            // appears before records arrive.
            withContext(Dispatchers.IO) {
                recordsRetriever.init(server, coId, viewId, filterCondition)
            }

            // Child of the outer coroutine, stored so a search or clear can cancel it.
            loadingJob = launch {
                loadFirstRecordsPage()
            }
        }
    }

    private fun initQuickSearch() {
        // Locally editable settings win when allowed. Otherwise the server keys are used, and both
        // paths default to 2 seconds and 3 characters.
        if (ConfigHelper.isAllowedToChangeQuickSearchSettings(configProvider)) {
            searchDelay = configProvider.getIntBy("settingQuickSearchInputDelay", 2)
            minQueryLength = configProvider.getIntBy("settingQuickSearchCharsNumber", 3)
        } else {
            searchDelay = configProvider.getIntBy(KEY_SEARCH_DELAY_SERVER, 2)
            minQueryLength = configProvider.getIntBy(KEY_MIN_QUERY_LENGTH_SERVER, 3)
        }
        // With minQueryLength 3 the hint is the start string, then " 3 ", then the end string.
        searchHint = l10n.getStringFor(R.string.hint_quick_search_start) + " $minQueryLength " + l10n.getStringFor(R.string.hint_quick_search_end)
    }

    private fun loadTitle() {
        // Any failure to fetch the object leaves an empty title instead of aborting load.
        val co: CustomObject? = try {
            coProvider.getCustomBy(coId, server)
        } catch (e: Exception) {
            null
        }
        title = co?.name ?: ""
        subtitle = l10n.getStringFor(R.string.click_record_to_select)
    }

    private fun initViewAppearance() {
        val view = viewProvider.getResource(server, coId, viewId)
        val appearance = appearancesProvider.getResource(server, coId, view.appearance)
        // A missing appearance yields no rules, so records are shown unstyled.
        appearanceRules = appearance?.rules ?: emptyList()
        cellLayout = view.layout
    }

    /**
     * The index is incremented before fetching, so the first call after page 0 requests page 1.
     */
    override fun loadNextRecordsPart() {
        loadingJob = viewModelScope.launch {
            currentPageIndex++
            loadingProgress.value = true
            val records = getRecordsPart()
            appendRecords(records)
            loadingProgress.value = false
        }
    }

    private fun appendRecords(records: List<RecordItem>) {
        // Builds a new list so observers receive a fresh instance rather than a mutated one.
        val currentList = (recordsData.value ?: emptyList()).toMutableList()
        currentList.addAll(records)
        recordsData.value = currentList
    }

    override fun onSearchChanged(newValue: String) {
        viewModelScope.launch {
            val query = newValue.trim()
            // Searches when the trimmed text changed and is long enough, or a search was already
            // shown. With a minimum of 3, "a" and "ab" do nothing and "abc" searches. Deleting
            // back to "ab" then searches "ab" because "abc" is still the last query.
            if (query != oldSearchQuery && (query.length >= minQueryLength || oldSearchQuery.isNotBlank())) {
                // Paging is stopped so an older page cannot be appended to the new search results.
                loadingJob?.cancel()
                loadingProgress.value = false
                searchJob?.cancel()
                searchJob = launch {
                    searchFirstRecordsPage(query)
                    oldSearchQuery = query
                }
            }
        }
    }

    private suspend fun searchFirstRecordsPage(query: String) {
        currentPageIndex = 0
        // Retriever offset and page index both restart, so results begin at the first page of the
        // query.
        recordsRetriever.resetOffset()
        searchQuery = query
        searchProgress.value = true
        // Replaces the list instead of appending.
        recordsData.value = getRecordsPart()
        viewState.value = ViewState.ScrollToTop
        searchProgress.value = false
    }

    override fun clearSearch() {
        viewModelScope.launch {
            // Any pending search is dropped. The list is reloaded only if a search had completed,
            // otherwise the unfiltered list is already shown.
            searchJob?.cancel()
            searchQuery = ""
            searchProgress.value = false
            if (oldSearchQuery.isNotBlank()) {
                loadingJob?.cancel()
                recordsData.value = emptyList()
                loadingJob = launch {
                    loadFirstRecordsPage()
                }
                // Reset right away, not after the reload finishes.
                oldSearchQuery = ""
            }
        }
    }

    private suspend fun loadFirstRecordsPage() {
        currentPageIndex = 0
        recordsRetriever.resetOffset()
        loadingProgress.value = true
        recordsData.value = getRecordsPart()
        viewState.value = ViewState.ScrollToTop
        loadingProgress.value = false
    }

    /**
     * Fetches on IO for the current page and query. onEach applies the rules in place and returns
     * the same list.
     */
    private suspend fun getRecordsPart(): List<RecordItem> = withContext(Dispatchers.IO) {
        recordsRetriever
                .getRecordsPart(currentPageIndex, searchQuery)
                .onEach {
                    it.applyAppearance(appearanceRules)
                }
    }

    override fun showToast(type: ToastType, message: String) {
        // WARNING gets the title "Warning", and every other type gets "Error".
        val builtToast = when (type) {
            ToastType.WARNING -> {
                Toast("Warning", message, type)
            }
            else -> {
                Toast("Error", message, type)
            }
        }
        toast.value = builtToast
    }

    /**
     * Stops both jobs and clears the retriever cache when the ViewModel is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        loadingJob?.cancel()
        searchJob?.cancel()
        recordsRetriever.clearCache()
    }
}
