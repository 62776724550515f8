/*
 * Shows a dialog with a title, an optional editable message and a list of journal messages that a
 * view model loads. newInstance packs the arguments into a Bundle, and the fragment reads them
 * back in two places: onCreateView uses them to fill the UI, and onViewCreated uses them to start
 * loading. The view model's loading flag, message list and Close state are observed for the
 * lifetime of the view. Apply clicks from the UI go to the view model, together with the listener
 * handed over at load time. The dialog's side padding follows the screen orientation.
 */
package com.lanberix.streamline.ui.dialog.journal

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.data.utils.OrientationUtils
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.ui.dialog.BaseDialogFragment
import com.lanberix.streamline.ui.dialog.journal.vm.JournalDialogViewModel
import com.lanberix.streamline.ui.dialog.journal.vm.ViewState
import com.lanberix.streamline.ui.utils.DensityConverter

import org.koin.androidx.viewmodel.ext.android.viewModel

class JournalDialogFragment :
  BaseDialogFragment(JournalDialogFragment::class.java), JournalDialogUIListener {

  private val logger: Logger = LoggerFactory.getLogger(JournalDialogFragment::class.java)

  private val viewModel by viewModel<JournalDialogViewModel>()

  private val ui = JournalDialogUI(this)

  /**
   * Set this before onViewCreated runs, because startLoadingMessages passes the current value to
   * the view model once and a later assignment is never seen there.
   */
  private var onApplyListener: OnJournalDialogApplyListener? = null

  fun setOnApplyListener(listener: OnJournalDialogApplyListener) {
    onApplyListener = listener
  }

  override fun injectDependencies() {}

  override fun needToShowKeyBoard(): Boolean {
    return true
  }

  override fun getFocusedView(): View? {
    return ui.getMessageEditView()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NO_TITLE, R.style.TransparentDialog)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    bundle: Bundle?
  ): View? {
    val title = arguments?.getString(ARGS_TITLE) ?: ""
    val message = arguments?.getString(ARGS_MESSAGE) ?: ""
    // Only a missing Bundle falls back to read-only. A Bundle without this key gives false from
    // getBoolean, so the message field is shown.
    val readOnly = arguments?.getBoolean(ARGS_READ_ONLY) ?: true

    val view = ui.createView(inflater)

    ui.setTitle(title)
    ui.setMessage(message)
    ui.setMessageVisibility(isVisible = !readOnly)

    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    observeLoadingProgress()
    observeMessages()
    observeViewState()

    startLoadingMessages()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    val isLandscape = OrientationUtils.isLandscape(requireActivity())
    // Applies the initial padding once the view exists. Later rotations are handled in
    // onConfigurationChanged.
    updateHorizontalPadding(isLandscape)
  }

  private fun observeLoadingProgress() {
    viewModel.observeLoadingProgress(viewLifecycleOwner) {
      ui.setLoading(it)
    }
  }

  private fun observeMessages() {
    viewModel.observeMessages(viewLifecycleOwner) {
      ui.updateMessages(it)
    }
  }

  private fun observeViewState() {
    viewModel.observeViewState(viewLifecycleOwner) {
      when (it) {
        ViewState.Close -> {
          dismiss()
        }
      }
    }
  }

  private fun startLoadingMessages() {
    val server = arguments?.getString(ARGS_SERVER)
      ?: ""
    // getInt returns 0, not -1, when the Bundle exists but lacks the key. The -1 is used only when
    // there are no arguments at all.
    val ownerCoId = arguments?.getInt(ARGS_OWNER_CO_ID)
      ?: -1
    val ownerCiId = arguments?.getInt(ARGS_OWNER_CI_ID)
      ?: -1
    val fieldId = arguments?.getInt(ARGS_FIELD_ID)
      ?: -1

    viewModel.load(server, ownerCoId, ownerCiId, fieldId, onApplyListener)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)

    val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE

    updateHorizontalPadding(isLandscape)
  }

  private fun updateHorizontalPadding(isLandscape: Boolean) {
    val horizontalTransparentPadding = getHorizontalTransparentPadding(isLandscape)

    // Does nothing when the view has not been created yet or has already been destroyed.
    view?.apply {
      setPadding(horizontalTransparentPadding, 0, horizontalTransparentPadding, 0)
    }
  }

  private fun getHorizontalTransparentPadding(isLandscape: Boolean): Int {
    // Portrait leaves a 10 dp transparent strip on each side, while landscape uses the full width.
    val paddingDp = if (isLandscape) {
      0
    } else {
      10
    }
    return DensityConverter.dp(requireContext(), paddingDp)
  }

  override fun onApplyClick(message: String) {
    // Unlike cancel, apply does not dismiss here. The dialog closes only when the view model emits
    // Close.
    viewModel.onApply(message)
  }

  override fun onCancelClick() {
    dismiss()
  }

  companion object {

    private const val ARGS_SERVER = "args__server"
    private const val ARGS_OWNER_CO_ID = "args__owner_co_id"
    private const val ARGS_OWNER_CI_ID = "args__owner_ci_id"
    private const val ARGS_FIELD_ID = "args__field_id"
    private const val ARGS_TITLE = "args__title"
    private const val ARGS_MESSAGE = "args__message"
    private const val ARGS_READ_ONLY = "args__read_only"

    /**
     * Puts every view argument into the arguments Bundle, so the fragment can be recreated by the
     * system with the same values.
     */
    @JvmStatic
    fun newInstance(viewArgs: ViewArgs): JournalDialogFragment {
      val args = Bundle().apply {
        putString(ARGS_SERVER, viewArgs.server)
        putInt(ARGS_OWNER_CO_ID, viewArgs.ownerCoId)
        putInt(ARGS_OWNER_CI_ID, viewArgs.ownerCiId)
        putInt(ARGS_FIELD_ID, viewArgs.fieldId)
        putString(ARGS_TITLE, viewArgs.title)
        putString(ARGS_MESSAGE, viewArgs.message)
        putBoolean(ARGS_READ_ONLY, viewArgs.readOnly)
      }
      return JournalDialogFragment().apply {
        arguments = args
      }
    }
  }
}
