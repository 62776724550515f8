/*
 * Lets a script ask the user to pick a record and blocks the calling thread on a CountDownLatch
 * until a dialog reports a choice or a cancel. pickRecord stores the request in fields. It then
 * either shows a list of models, built from options "references" or from local models that have an
 * openable client view, or goes straight to a grid of records for one model and view. Dialog
 * callbacks report through onRecordSelectedListener, which stores the ids and releases the latch,
 * and buildResult turns the ids into a script value. The thread that delivers those callbacks must
 * not be the one that calls pickRecord, or await never returns.
 */
package com.lanberix.streamline.co_js.ui_utils

import com.lanberix.streamline.R
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.co_js.PlasticineRecordWrapDelegate
import com.lanberix.streamline.co_js.ui_utils.grid_dialog.GridViewDialogFragment
import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper
import com.lanberix.streamline.core.controller.DialogProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JSProgressDialogWrapper
import com.lanberix.streamline.ui.dialog.BaseDialogFragment
import com.lanberix.streamline.ui.dialog.ListDialogFragment

import java.util.concurrent.CountDownLatch

import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Undefined

class RecordPickerImpl(
    private val logger: Logger,
    private val coProvider: COProvider,
    private val instanceProvider: CustomInstanceProvider,
    private val viewProvider: CustomViewProvider,
    private val l10n: L10NProvider,
    private val dialogProvider: DialogProvider,
    private val toastProvider: ToastProvider,
    private val progressDialogWrapper: JSProgressDialogWrapper
) : RecordPicker {

    private val TAG = RecordPickerImpl::class.java

    private val TAG_RECORDS_LIST_DIALOG = "tag__open_records_list_dialog"
    private val TAG_GRID_VIEW_DIALOG = "tag__open_grid_view_dialog"
    /**
     * Views with this alias are never offered: hasAccess returns false for them.
     */
    private val INACCESSIBLE_CUSTOM_VIEW_ALIAS = "__first"

    /**
     * A new latch with count 1 is made for each pick, so a single countDown from either listener
     * method releases the waiting caller.
     */
    private lateinit var latch: CountDownLatch

    private lateinit var server: String
    private var modelAlias: String? = null
    private lateinit var viewAlias: String
    private var options: NativeObject? = null

    /**
     * Zero means "nothing selected"; buildResult needs all three ids to be nonzero.
     */
    private var selectedCoId: Int = 0
    private var selectedCiId: Int = 0
    private var selectedViewId: Int = 0

    /**
     * Remembers whether a progress dialog was visible before a picker hid it, so that the dismiss
     * listeners can show it again.
     */
    private var progressShowingBefore: Boolean = false

    /**
     * Shared by every dialog this class opens and by the early-failure paths; each method ends in
     * exactly one countDown.
     */
    private val onRecordSelectedListener = object : OnRecordSelectedListener {
        override fun onSelected(coId: Int, recordId: Int, viewId: Int) {
            this@RecordPickerImpl.selectedCoId = coId
            this@RecordPickerImpl.selectedCiId = recordId
            this@RecordPickerImpl.selectedViewId = viewId
            latch.countDown()
        }

        override fun onCancel() {
            // Zeroing the ids keeps values left over from an earlier pick from turning a cancel
            // into a result.
            this@RecordPickerImpl.selectedCoId = 0
            this@RecordPickerImpl.selectedCiId = 0
            this@RecordPickerImpl.selectedViewId = 0
            latch.countDown()
        }
    }

    @Throws(StatusException::class)
    override fun pickRecord(server: String, modelAlias: String?, viewAlias: String, options: NativeObject?): Any? {

        this.server = server
        this.modelAlias = modelAlias
        this.viewAlias = viewAlias
        this.options = options

        // The latch must exist before openRecordPicker runs, because that call can cancel at once
        // (for example when the model is not found) and count down before await.
        this.latch = CountDownLatch(1)
        openRecordPicker()
        // Blocks until a record is selected or the dialog is cancelled
        return try {
            latch.await()
            buildResult()
        } catch (e: InterruptedException) {
            // An interrupted wait yields Undefined and ignores any stored selection.
            Undefined.instance
        }
    }

    @Throws(StatusException::class)
    private fun openRecordPicker() {
        // This alias switches to choosing the model first instead of opening one model's view.
        if (modelAlias == "__model_selection") {
            openModelsListDialog(parseOrLoadReferences())
        } else {
            // A missing or non-string "filter" option becomes null, and the grid then gets an
            // empty filter condition.
            val filter = options?.get("filter")?.let { it as? String }

            openRecordsListDialog(modelAlias, viewAlias, filter)
        }
    }

    /**
     * Uses options "references" only if it is a NativeArray with at least one entry, and every
     * element is cast to NativeObject. When it is absent, empty or of another type, every local
     * model is tried and the ones for which createReferenceItem returns null are dropped.
     */
    private fun parseOrLoadReferences(): List<ReferenceItem> {
        options?.get("references")
            ?.let { (it as? NativeArray)?.map { createReferenceItem(it as NativeObject) } ?: emptyList() }
            ?.let { references ->
                if (references.isNotEmpty()) {
                    return references
                }
            }

        return coProvider.getLocalCOList(server).mapNotNull(::createReferenceItem)
    }

    /**
     * The item takes the alias and name of the resolved model, not the raw "model" string. An
     * entry without a string "view" throws IllegalArgumentException, which stops the whole pick.
     */
    private fun createReferenceItem(json: NativeObject): ReferenceItem {
        val modelAlias = json["model"]?.let { it as? String }
        val modelCO = coProvider.getCustomBy(modelAlias, server)

        val viewAlias = json["view"]?.let { it as? String }

        if (viewAlias != null) {
            val modelAlias = modelCO.alias
            val modelName = modelCO.name
            val filter = json["filter"]?.let { it as? String }
            return ReferenceItem(modelAlias, modelName, viewAlias, filter)
        }

        throw IllegalArgumentException("p.uiUtils.openView(coId: ${modelCO.id}, viewAlias: ${this.viewAlias}) view is null")
    }

    /**
     * Builds a JS environment for the model just to evaluate the view's rules, then releases it.
     * If the environment cannot be built, the error is logged and the view counts as not openable.
     */
    private fun canOpenView(customObject: CustomObject, view: CustomView): Boolean {
        val jsEnvironment = try {
            JSEnvironmentHelper.makeForCO(server, customObject)
        } catch (e: Exception) {
            logger.toError("$TAG error: ${e.message}")
            return false
        }

        return canOpenView(view, jsEnvironment).also {
            jsEnvironment.release()
        }
    }

    /**
     * Returns null when the environment cannot be built, when the model is hidden, or when none of
     * its views passes canOpenView. The pick's "filter" option is attached to every item built
     * this way.
     */
    private fun createReferenceItem(co: CustomObject): ReferenceItem? {
        val jsEnvironment = try {
            JSEnvironmentHelper.makeForCO(server, co)
        } catch (e: Exception) {
            logger.toError("$TAG error: ${e.message}")
            return null
        }

        if (coProvider.isCOHidden(co, jsEnvironment, server)) {
            jsEnvironment.release()
            return null
        }

        val firstClientView = getFirstAvailableClientView(co.id, jsEnvironment)

        // Released on every path after a successful build, before the item is returned.
        jsEnvironment.release()

        val filter = options?.get("filter")?.let { it as? String }

        return firstClientView?.let { ReferenceItem(co.alias, co.name, it.alias, filter) }
    }

    /**
     * Views are tried in the order the provider returns them, and the first openable one wins.
     */
    private fun getFirstAvailableClientView(coId: Int, environment: JSEnvironment): CustomView? = viewProvider
        .getResources(server, coId)
        .firstOrNull { canOpenView(it, environment) }

    /**
     * Checks run in order: a non-client view is refused, then access is checked, then a non-blank
     * visibilityRule is evaluated. Only when no rule is set does the view's isVisible flag decide.
     */
    private fun canOpenView(view: CustomView, environment: JSEnvironment): Boolean {
        return when {
            view.type != CustomViewType.CLIENT -> false
            !hasAccess(view, environment) -> false
            view.type != CustomViewType.NOTIFICATION_PANEL && !view.visibilityRule.isNullOrBlank() -> {
                environment.compileScript(view.visibilityRule)
            }
            else -> view.isVisible
        }
    }

    private fun hasAccess(view: CustomView, environment: JSEnvironment): Boolean = when {
        INACCESSIBLE_CUSTOM_VIEW_ALIAS == view.alias -> false
        // A view with no condition script is denied rather than allowed.
        view.conditionScript.isNullOrEmpty() -> false
        else -> JSEnvironmentHelper.compileScriptSafe(environment, view.conditionScript)
    }

    @Throws(StatusException::class)
    private fun openModelsListDialog(references: List<ReferenceItem>) {
        // With exactly one reference the list is skipped and its records open directly.
        if (references.size == 1) {
            references.first().let { openRecordsListDialog(it.modelAlias, it.viewAlias, it.filter) }
            return
        }

        val listDialog = ListDialogFragment().also {
            it.showToolbar(true)
            it.setSubTitle(l10n.getStringFor(R.string.click_model_to_see_records))
            it.showDeleteButton(false)
            it.setListener(object : ListDialogFragment.ListItemClickListener {
                override fun onListItemClick(id: Int) {
                    // List item ids are the references' hash codes, and the click resolves to the
                    // first reference with a matching code.
                    references.first { it.hashCode() == id }.let { openRecordsListDialog(it.modelAlias, it.viewAlias, it.filter) }
                }

                override fun onDeleteClick() { }
            })
            it.setOnInterruptListener(object : BaseDialogFragment.OnInterruptListener {
                override fun onInterrupt() {
                    onRecordSelectedListener.onCancel()
                }
            })
            it.addOnDismissListener(object : BaseDialogFragment.DismissListener {
                override fun onDismiss(fragment: BaseDialogFragment) {
                    if (progressShowingBefore) { progressDialogWrapper.showProgressDialog() }
                }
            })
        }.apply {
            references.forEach { addListItem(it.hashCode(), it.modelName) }
        }

        // The visibility is read before hiding, so onDismiss restores the progress dialog only if
        // it was showing.
        progressShowingBefore = progressDialogWrapper.isProgressDialogShowing.also {
            if (it) { progressDialogWrapper.hideProgressDialog() }
        }
        dialogProvider.show(listDialog, TAG_RECORDS_LIST_DIALOG, true)
    }

    @Throws(StatusException::class)
    private fun openRecordsListDialog(modelAlias: String?, viewAlias: String?, filter: String?) {
        val customObject = coProvider.getCustomBy(modelAlias, server)

        if (customObject == null) {
            logger.toError("p.uiUtils.openView(modelAlias: $modelAlias) model not found")
            onRecordSelectedListener.onCancel()
            return
        }

        // A null view alias is looked up as an empty string.
        val view = viewProvider.getView(server, customObject.id, viewAlias ?: "")

        // A missing or unopenable view is logged, shown as a toast and reported as a cancel, so
        // the waiting caller gets Undefined.
        if (view == null || !canOpenView(customObject, view)) {
            "p.uiUtils.openView(coId: ${customObject.id}, viewAlias: $viewAlias) view not found".also {
                logger.toError(it)
                toastProvider.showError(it)
            }
            onRecordSelectedListener.onCancel()
        } else {
            GridViewDialogFragment.newInstance(
                server,
                coId = customObject.id,
                viewId = view.id,
                filterCondition = filter ?: ""
            ).let { recordsListDialog ->
                recordsListDialog.setRecordClickListener {
                    // The click supplies the record id; the model and view ids come from this
                    // call, so all three are nonzero for a real record.
                    onRecordSelectedListener.onSelected(customObject.id, it, view.id)
                }
                recordsListDialog.setOnInterruptListener(object : BaseDialogFragment.OnInterruptListener {
                    override fun onInterrupt() {
                        onRecordSelectedListener.onCancel()
                    }
                })
                recordsListDialog.addOnDismissListener(object : BaseDialogFragment.DismissListener {
                    override fun onDismiss(fragment: BaseDialogFragment) {
                        if (progressShowingBefore) { progressDialogWrapper.showProgressDialog() }
                    }
                })
                progressShowingBefore = progressDialogWrapper.isProgressDialogShowing.also {
                    if (it) { progressDialogWrapper.hideProgressDialog() }
                }
                dialogProvider.show(recordsListDialog, TAG_GRID_VIEW_DIALOG)
            }
        }
    }

    private fun buildResult(): Any? {
        // A partial selection, with any id at zero, is treated the same as a cancel.
        if (selectedCoId != 0 && selectedCiId != 0 && selectedViewId != 0) {
            return NativeObject().let {
                // For example, model 5 and record 12 give {model: 5, id: 12, record: <wrapped
                // record or null>}.
                it.put("model", it, selectedCoId)
                it.put("id", it, selectedCiId)
                it.put("record", it, getSelectedRecord())
                it
            }
        }

        return Undefined.instance
    }

    private fun getSelectedRecord(): JSCustomRecordWrapper? {
        // Loads the instance and wraps it for scripts through PlasticineRecordWrapDelegate with
        // the chosen view id. The result is null when the instance is not found, so "record" can
        // be null even when "model" and "id" are set.
        val customObject = coProvider.getCustomBy(selectedCoId, server)

        return instanceProvider.getInstance(
            server, selectedCoId, selectedCiId
        )?.let { customInstance ->

            PlasticineRecordWrapDelegate(
                customObject, selectedViewId
            ).wrap(customInstance, null)
        }
    }
}
