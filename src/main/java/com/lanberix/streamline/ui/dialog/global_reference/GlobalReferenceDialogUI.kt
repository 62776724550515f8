/*
 * Builds and drives the global reference dialog's view, which holds a scrolling header, a search
 * field and a paged list of records. createView inflates the layout and wires every widget, and
 * every user action leaves through the one GlobalReferenceDialogUIListener. The public setters
 * only change what is shown, and they use lateinit fields, so createView must run before any of
 * them. DelayedTextWatcher debounces search input by cancelling and rescheduling a Timer on each
 * edit, and clearSearch detaches that watcher while it resets the field, so that no search is
 * reported.
 */
package com.lanberix.streamline.ui.dialog.global_reference

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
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
import com.lanberix.streamline.ui.dialog.global_reference.list.OnRecordItemClickListener
import com.lanberix.streamline.ui.dialog.global_reference.list.RecordsAdapter
import com.lanberix.streamline.ui.dialog.global_reference.vm.GlobRefItem
import com.lanberix.streamline.ui.dialog.base.OffsetDecoration
import com.lanberix.streamline.ui.utils.DensityConverter
import com.lanberix.streamline.ui.widget.RecyclerViewDirectionScrollListener
import com.lanberix.streamline.ui.widget.RecyclerViewEndlessScrollListener
import java.util.Timer
import java.util.TimerTask

internal class GlobalReferenceDialogUI(
        private val uiListener: GlobalReferenceDialogUIListener
) {
    /**
     * Read only once, when initRecyclerView builds the endless scroll listener, so changing it
     * after createView does not affect paging.
     */
    var visibleThreshold = 5
    /**
     * Debounce pause in milliseconds. It is read on every edit, so a new value applies from the
     * next keystroke.
     */
    var searchDelay = 2_000L

    private lateinit var title : TextView

    private lateinit var subTitle : TextView
    private lateinit var btnClose : View
    private lateinit var btnDelete : ImageView

    private lateinit var recyclerView : RecyclerView
    private lateinit var layoutManager : LinearLayoutManager
    private lateinit var endlessScrollListener : RecyclerViewEndlessScrollListener
    private lateinit var recordsAdapter: RecordsAdapter

    private lateinit var searchEdit: EditText
    private lateinit var searchProgress: View
    private lateinit var searchStop: View
    private lateinit var noSearchResults: View
    /**
     * Created together with the class so that clearSearch can detach and reattach this same
     * instance.
     */
    private val delayedTextWatcher = DelayedTextWatcher()

    private lateinit var context: Context

    /**
     * Only the record id is forwarded; the position argument is ignored.
     */
    private val onRecordItemClickListener = object : OnRecordItemClickListener {
        override fun onItemClick(item: RecordItem, position: Int) {
            uiListener.onRecordClick(item.id)
        }
    }

    fun createView(inflater: LayoutInflater): View {
        // Stored for the colour, size, layout manager and keyboard-service lookups done later in
        // initRecyclerView.
        context = inflater.context
        // Inflated without a parent, so the caller must attach the returned view itself.
        val view = inflater.inflate(R.layout.dialog_global_reference, null)
        initViews(view)
        return view
    }

    private fun initViews(rootView: View) {
        initHeader(rootView)
        initSearchControls(rootView)
        initRecyclerView(rootView)
        initCloseBtn(rootView)
    }

    private fun initHeader(rootView: View) {
        title = rootView.findViewById(R.id.title)
        // Lets long header text scroll inside its TextView.
        title.movementMethod = ScrollingMovementMethod()
        subTitle = rootView.findViewById(R.id.sub_title)
        subTitle.movementMethod = ScrollingMovementMethod()

        btnDelete = rootView.findViewById(R.id.btn_delete)
        btnDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                uiListener.onDeleteClick()
            }
        })
    }

    private fun initSearchControls(rootView: View) {
        noSearchResults = rootView.findViewById(R.id.no_results)
        noSearchResults.setVisible(false)

        searchEdit = rootView.findViewById(R.id.search_edit)
        searchEdit.addTextChangedListener(delayedTextWatcher)
        searchProgress = rootView.findViewById(R.id.search_progress)
        searchStop = rootView.findViewById(R.id.search_stop)
        searchStop.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                uiListener.onClearSearchBtnClick()
            }
        })
    }

    private fun initRecyclerView(rootView: View) {
        recyclerView = rootView.findViewById(R.id.recycler_view)

        layoutManager = object: LinearLayoutManager(context) {
            override fun supportsPredictiveItemAnimations(): Boolean { return false }
        }
        recyclerView.layoutManager = layoutManager

        val dividerDrawable = GradientDrawable()
        dividerDrawable.shape = GradientDrawable.RECTANGLE
        dividerDrawable.setColor(ContextCompat.getColor(context, R.color.divider))
        // The width is MATCH_PARENT and the height is 1dp; the vertical DividerItemDecoration
        // takes the divider thickness from this drawable's height.
        dividerDrawable.setSize(MATCH_PARENT, DensityConverter.dp(context, 1))

        val itemDivider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        itemDivider.setDrawable(dividerDrawable)
        recyclerView.addItemDecoration(itemDivider)
        recyclerView.addItemDecoration(OffsetDecoration(context))

        // Captures visibleThreshold as it is at this moment. setRecordsLoading later tells this
        // listener when a load is in progress.
        endlessScrollListener = object : RecyclerViewEndlessScrollListener(visibleThreshold) {
            override fun onLoadMore() {
                uiListener.onLoadMore()
            }
        }
        recyclerView.addOnScrollListener(endlessScrollListener)

        recyclerView.addOnScrollListener(object : RecyclerViewDirectionScrollListener() {
            override fun onDownScrolling() {
                hideKeyboard(searchEdit)
            }

            private fun hideKeyboard(view: View) {
                // The searchEdit window token picks the window whose soft keyboard is hidden; flag
                // 0 means no extra hide options.
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        })


        recordsAdapter = RecordsAdapter()
        recordsAdapter.setOnItemClickListener(onRecordItemClickListener)
        recyclerView.adapter = recordsAdapter
    }

    private fun initCloseBtn(rootView: View) {
        btnClose = rootView.findViewById(R.id.btn_close)
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                uiListener.onCloseClick()
            }
        })
    }

    fun setTitle(title: String) { this.title.text = title }
    fun setSearchHint(hint: String) { searchEdit.hint = hint }
    /**
     * The order matters. First the watcher is detached so that setText("") schedules no search.
     * Then onTextChanged is called directly to cancel any pending timer. Finally the watcher is
     * reattached for later typing.
     */
    fun clearSearch() {
        searchEdit.removeTextChangedListener(delayedTextWatcher)
        delayedTextWatcher.onTextChanged("", 0, 0, 0)
        searchEdit.setText("")
        searchEdit.addTextChangedListener(delayedTextWatcher)
        setSearchStopBtnVisibility(false)
    }

    /**
     * The adapter and the endless scroll listener receive the same flag, which keeps the list's
     * loading display and the paging trigger in step.
     */
    fun setRecordsLoading(isLoading: Boolean) {
        recordsAdapter.setLoading(isLoading)
        endlessScrollListener.setLoading(isLoading)
    }
    fun setSearchProgressVisibility(isVisible: Boolean) { searchProgress.setVisible(isVisible) }
    fun setSearchStopBtnVisibility(isVisible: Boolean) { searchStop.setVisible(isVisible) }
    fun setNoResultsMsgVisibility(isVisible: Boolean) { noSearchResults.setVisible(isVisible) }
    fun scrollToTop() { recyclerView.scrollToPosition(0) }

    fun updateRecords(customLayout: CustomLayout, records: List<GlobRefItem>) {
        recordsAdapter.updateItems(customLayout, records)
    }

    // Reports the search text once typing has paused for searchDelay ms.
    private inner class DelayedTextWatcher : TextWatcher {
        private var timer: Timer? = null

        override fun beforeTextChanged(oldValue: CharSequence, start: Int, before: Int, count: Int) {}
        /**
         * Any edit cancels the pending search, so only the last edit in a burst is reported.
         */
        override fun onTextChanged(newValue: CharSequence, start: Int, before: Int, count: Int) {
            timer?.cancel()
        }

        override fun afterTextChanged(newValue: Editable) {
            // Whitespace-only text, such as "  ", hides the stop button, but a search for that
            // text is still scheduled below.
            setSearchStopBtnVisibility(!newValue.isBlank())

            // A new Timer is created for each edit, and its task runs on that Timer's own thread
            // rather than the main thread. For example, typing "a" and then "ab" 500 ms later
            // cancels the first timer, and "ab" is reported 2000 ms after the second keystroke.
            val newTimer = Timer()
            newTimer.schedule(object : TimerTask() {
                override fun run() {
                    uiListener.onSearchChanged(newValue.toString())
                }
            }, searchDelay)
            timer = newTimer
        }
    }
}
