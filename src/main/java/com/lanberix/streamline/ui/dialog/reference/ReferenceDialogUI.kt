/*
 * Builds and drives the view of a reference dialog: a header with title, subtitle and delete and
 * close buttons, a search field, and a paged record list, with every user action passed to a
 * ReferenceDialogUIListener. createView must run first, because it inflates the layout and fills
 * the lateinit view fields that every setter uses. Typing in the search field is debounced by a
 * timer before onSearchChanged fires. Scrolling near the list's end asks the listener for more
 * records, and scrolling down hides the keyboard.
 */
package com.lanberix.streamline.ui.dialog.reference

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanberix.streamline.R
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.extensions.setVisible
import com.lanberix.streamline.ui.dialog.reference.list.OnRecordItemClickListener
import com.lanberix.streamline.ui.dialog.reference.list.RecordsAdapter
import com.lanberix.streamline.ui.dialog.base.OffsetDecoration
import com.lanberix.streamline.ui.utils.DensityConverter
import com.lanberix.streamline.ui.widget.RecyclerViewDirectionScrollListener
import com.lanberix.streamline.ui.widget.RecyclerViewEndlessScrollListener

import java.util.Timer
import java.util.TimerTask

class ReferenceDialogUI(private val uiListener: ReferenceDialogUIListener) {

    /**
     * Read only once, when the endless-scroll listener is built in initRecyclerView, so a change
     * made after createView has no effect.
     */
    var visibleThreshold = 5

    /**
     * Debounce delay in milliseconds. It is read on each edit, so a new value applies from the
     * next keystroke.
     */
    var searchDelay = 2000L

    private lateinit var context: Context

    private lateinit var title: TextView

    private lateinit var subTitle: TextView

    private lateinit var searchProgress: View

    private lateinit var searchEdit: EditText

    private lateinit var searchStop: View

    private lateinit var noSearchResults: View

    private lateinit var btnDelete: ImageView

    private lateinit var btnClose: View

    private lateinit var layoutManager: LinearLayoutManager

    private lateinit var endlessScrollListener: RecyclerViewEndlessScrollListener

    private lateinit var recyclerView: RecyclerView

    private lateinit var recordsAdapter: RecordsAdapter

    /**
     * Keeps the inflater's context for the divider, the layout manager and hiding the keyboard,
     * then binds all views.
     */
    fun createView(inflater: LayoutInflater): View {
        context = inflater.context
        return inflater.inflate(R.layout.dialog_reference, null).apply {
            initViews(this)
        }
    }

    private fun initViews(rootView: View) {
        initHeader(rootView)
        initSearchControls(rootView)
        initRecyclerView(rootView)
        initCloseBtn(rootView)
    }

    private fun initHeader(rootView: View) {
        title = rootView.findViewById(R.id.title)
        title.movementMethod = ScrollingMovementMethod()
        subTitle = rootView.findViewById(R.id.sub_title)
        subTitle.movementMethod = ScrollingMovementMethod()
        btnDelete = rootView.findViewById(R.id.btn_delete)
        btnDelete.setOnClickListener {
            uiListener.onDeleteClick()
        }
    }

    private fun initSearchControls(rootView: View) {
        noSearchResults = rootView.findViewById(R.id.no_results)
        noSearchResults.setVisible(false)
        searchEdit = rootView.findViewById(R.id.search_edit)
        searchEdit.addTextChangedListener(delayedTextWatcher)
        searchProgress = rootView.findViewById(R.id.search_progress)
        searchStop = rootView.findViewById(R.id.search_stop)
        searchStop.setOnClickListener {
            uiListener.onClearSearchBtnClick()
        }
    }

    /**
     * Debounces search input. onTextChanged cancels the pending timer before afterTextChanged
     * schedules a new one, so only the last edit reaches the listener. With the default 2000 ms,
     * typing "a" at 0 ms and "ab" at 500 ms cancels the first task, and onSearchChanged("ab")
     * fires at about 2500 ms.
     */
    private val delayedTextWatcher = object : TextWatcher {
        private var timer: Timer? = null
        override fun afterTextChanged(newValue: Editable) {
            // The stop button updates at once, without waiting for the delay.
            setSearchStopBtnVisibility(newValue.isNotBlank())
            timer = Timer()
            // Each edit gets a fresh Timer, because a cancelled Timer cannot schedule again.
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's background thread, not the UI thread.
                    uiListener.onSearchChanged(newValue.toString())
                }
            }, searchDelay)
        }

        override fun beforeTextChanged(oldValue: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun onTextChanged(newValue: CharSequence?, start: Int, before: Int, count: Int) {
            timer?.cancel()
        }
    }

    private fun initRecyclerView(rootView: View) {
        recyclerView = rootView.findViewById(R.id.recycler_view)
        // This layout manager turns off predictive item animations.
        layoutManager = object : LinearLayoutManager(this.context) {
            override fun supportsPredictiveItemAnimations(): Boolean {
                return false
            }
        }
        recyclerView.layoutManager = layoutManager
        // A 1 dp rectangle in the divider colour, drawn between list rows.
        val divider = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ContextCompat.getColor(context, R.color.divider))
            setSize(ViewGroup.LayoutParams.MATCH_PARENT, DensityConverter.dp(context, 1))
        }
        val itemDecorator = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        itemDecorator.setDrawable(divider)
        recyclerView.addItemDecoration(itemDecorator)
        recyclerView.addItemDecoration(OffsetDecoration(context))
        // Asks the listener for the next page once the list is scrolled to within visibleThreshold
        // items of its end.
        endlessScrollListener = object : RecyclerViewEndlessScrollListener(visibleThreshold) {
            override fun onLoadMore() {
                uiListener.onLoadMore()
            }
        }
        recyclerView.addOnScrollListener(endlessScrollListener)
        // Hides the soft keyboard as soon as the user scrolls the list down.
        recyclerView.addOnScrollListener(object : RecyclerViewDirectionScrollListener() {
            override fun onDownScrolling() {
                hideKeyboard(searchEdit)
            }

            private fun hideKeyboard(view: View) {
                val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        })
        recordsAdapter = RecordsAdapter()
        recordsAdapter.setOnItemClickListener(onRecordItemClickListener)
        recyclerView.adapter = recordsAdapter
    }

    /**
     * Only the record's id is passed on. The click position is ignored.
     */
    private val onRecordItemClickListener = object : OnRecordItemClickListener {
        override fun onItemClick(item: RecordItem, position: Int) {
            uiListener.onRecordClick(item.id)
        }
    }

    private fun initCloseBtn(rootView: View) {
        btnClose = rootView.findViewById(R.id.btn_close)
        btnClose.setOnClickListener {
            uiListener.onCloseClick()
        }
    }

    fun setTitle(title: String) {
        this.title.text = title
    }

    fun setSubtitle(subtitle: String) {
        this.subTitle.text = subtitle
    }

    fun setSearchHint(hint: String) {
        searchEdit.hint = hint
    }

    /**
     * Empties the field without starting a search. The watcher is detached so that setText("")
     * schedules no timer, and any pending timer is cancelled before the watcher is attached again.
     */
    fun clearSearch() {
        searchEdit.removeTextChangedListener(delayedTextWatcher)
        // Calls the watcher's cancel path directly to drop a search that is still waiting.
        delayedTextWatcher.onTextChanged(null, 0, 0, 0)
        searchEdit.setText("")
        searchEdit.addTextChangedListener(delayedTextWatcher)
        // Needed because the detached watcher did not see the text change and so did not hide the
        // button.
        setSearchStopBtnVisibility(false)
    }

    /**
     * Keeps the adapter's loading state and the scroll listener's loading state in step.
     */
    fun setRecordsLoading(isLoading: Boolean) {
        recordsAdapter.setLoading(isLoading)
        endlessScrollListener.setLoading(isLoading)
    }

    fun setSearchProgressVisibility(isVisible: Boolean) {
        searchProgress.setVisible(isVisible)
    }

    fun setSearchStopBtnVisibility(isVisible: Boolean) {
        searchStop.setVisible(isVisible)
    }

    fun setNoResultsMsgVisibility(isVisible: Boolean) {
        noSearchResults.setVisible(isVisible)
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Passes the new record list and its layout to the adapter.
     */
    fun updateRecords(customLayout: CustomLayout, records: List<RecordItem>) {
        recordsAdapter.updateItems(customLayout, records)
    }
}
