/*
 * Builds and drives the journal dialog's view. createView inflates the layout and wires up the
 * header, progress bar, message list and buttons, so it must run before any other public method,
 * because the lateinit fields would throw otherwise. After that, the setters switch loading state,
 * title and message field, and updateMessages refreshes the list. Button clicks go out through
 * JournalDialogUIListener, with apply passing the current message text.
 */
package com.lanberix.streamline.ui.dialog.journal

import android.content.Context
import android.os.Parcelable
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanberix.streamline.R
import com.lanberix.streamline.extensions.setVisible
import com.lanberix.streamline.ui.dialog.journal.list.MessagesAdapter
import com.lanberix.streamline.ui.dialog.journal.vm.MessageItem
import com.lanberix.streamline.ui.widget.RecyclerViewDirectionScrollListener

class JournalDialogUI(
    private val uiListener: JournalDialogUIListener
) {

    private lateinit var title: TextView
    private lateinit var progress: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var editMessage: TextView

    private lateinit var btnApply: View
    private lateinit var btnCancel: View

    private lateinit var context: Context

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var messagesAdapter: MessagesAdapter

    /**
     * Stores the inflater's context, which initRecyclerView and the keyboard-hiding scroll
     * listener later rely on.
     */
    fun createView(inflater: LayoutInflater): View {
        context = inflater.context

        // Inflated with a null parent, so the root's layout params are not resolved against any
        // container here.
        val view = inflater.inflate(R.layout.dialog_journal, null)
        initViews(view)

        return view
    }

    private fun initViews(rootView: View) {

        initHeader(rootView)

        progress = rootView.findViewById(R.id.progress)

        initRecyclerView(rootView)

        editMessage = rootView.findViewById(R.id.message)

        initBottomButtons(rootView)
    }

    private fun initHeader(rootView: View) {

        title = rootView.findViewById(R.id.title)
        title.movementMethod = ScrollingMovementMethod() // Make the title text scrollable
    }

    private fun initRecyclerView(rootView: View) {

        layoutManager = object : LinearLayoutManager(context) {
            override fun supportsPredictiveItemAnimations(): Boolean {
                return false
            }
        }
        // Items fill from the bottom, so the list opens at its last entry rather than its first.
        layoutManager.stackFromEnd = true

        recyclerView = rootView.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = layoutManager

        // The decorator's start margin is the dp24 dimension converted to pixels.
        val decorMarginStart = context.resources.getDimensionPixelSize(R.dimen.dp24)
        recyclerView.addItemDecoration(AlignmentOffsetDecorator(context, decorMarginStart))

        recyclerView.addOnScrollListener(object : RecyclerViewDirectionScrollListener() {
            override fun onDownScrolling() {
                // Hide keyboard when user scrolls down messages list
                hideKeyboard(editMessage)
            }

            private fun hideKeyboard(view: View) {
                val inputManager = context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        })

        messagesAdapter = MessagesAdapter()
        recyclerView.adapter = messagesAdapter
    }

    private fun initBottomButtons(rootView: View) {
        btnApply = rootView.findViewById(R.id.buttonPositive)
        // Apply forwards whatever the message field holds, including an empty string or text while
        // the field is hidden.
        btnApply.setOnClickListener {
            val text = editMessage.text.toString()
            uiListener.onApplyClick(text)
        }

        btnCancel = rootView.findViewById(R.id.buttonNegative)
        btnCancel.setOnClickListener { uiListener.onCancelClick() }
    }

    fun setTitle(title: String) {
        this.title.text = title
    }

    fun setLoading(isLoading: Boolean) {
        // The list and the progress bar swap, so exactly one of them is shown for a given flag.
        recyclerView.setVisible(!isLoading)
        progress.setVisible(isLoading)
    }

    fun setMessage(message: String) {
        editMessage.text = message
    }

    fun setMessageVisibility(isVisible: Boolean) {
        editMessage.setVisible(isVisible)
    }

    fun updateMessages(messages: List<MessageItem>) {

        // The layout manager's state is saved before the items change and restored afterwards, so
        // the scroll position survives the refresh instead of jumping.
        val recyclerViewState: Parcelable? = layoutManager.onSaveInstanceState()

        messagesAdapter.updateItems(messages)

        layoutManager.onRestoreInstanceState(recyclerViewState)
    }

    /**
     * Returns the message view itself rather than its text.
     */
    fun getMessageEditView(): View = editMessage
}
