/*
 * Runs a debug screen whose buttons force syncs, send the position, save meta to the log and
 * change the stored unique ID. Most sync buttons call the view model directly. The meta-sync
 * button only asks the view model to start a selection. The custom-object list opens when the view
 * state observed from onActivityCreated delivers SHOW_SELECT_CO_FOR_FORCE_SYNC_DIALOG, and the
 * chosen id goes back to the view model. The print-meta button first asks for yes/no confirmation
 * before starting SaveMetaTask.
 */
package com.lanberix.streamline.ui.fragments.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.navigation.AboveFragment
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory
import com.lanberix.streamline.ui.dialog.ListDialogFragment
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

class DebugModeFragment : AboveFragment(DebugModeFragment::class.java) {
    private val SELECT_CO_FOR_FORCE_SYNC_DIALOG_TAG = "select_co_for_force_sync_dialog_tag"
    private val SAVE_META_TO_LOG_DIALOG_TAG = "save_meta_to_log_dialog_tag"

    private val debugModeViewModel by viewModel<DebugModeViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment returns the inflated view itself; container
        // only supplies layout parameters.
        val view = inflater.inflate(R.layout.fragment_debug_mode, container, false)

        val btnForceSyncCOMeta = view.findViewById<Button>(R.id.btn_force_sync_co_meta)
        // Each handler receives the clicked view but none of them uses it.
        btnForceSyncCOMeta.setOnClickListener { onForceSyncCoMetaClick(it) }

        val btnForceSyncCORecords = view.findViewById<Button>(R.id.btn_force_sync_co_records)
        btnForceSyncCORecords.setOnClickListener { onForceSyncCoRecordsClick(it) }

        val btnForceSyncCOJournals = view.findViewById<Button>(R.id.btn_force_sync_co_journals)
        btnForceSyncCOJournals.setOnClickListener { onForceSyncCOJournalsClick(it) }

        val btnForceSyncScheduler = view.findViewById<Button>(R.id.btn_force_sync_scheduler)
        btnForceSyncScheduler.setOnClickListener { onForceSyncSchedulerClick(it) }

        val btnForceSendPosition = view.findViewById<Button>(R.id.btn_force_send_position)
        btnForceSendPosition.setOnClickListener { onForceSendPositionClick(it) }

        val btnMetaToLog = view.findViewById<Button>(R.id.btn_print_meta_to_log)
        btnMetaToLog.setOnClickListener { onPrintMetaToLogClick(it) }

        val btnChangeImeiSetting = view.findViewById<Button>(R.id.btn_change_imei_setting)
        btnChangeImeiSetting.setOnClickListener { onChangeImeiSettingClick(it) }


        return view
    }

    private fun onForceSyncCoMetaClick(view: View) {
        // No sync starts here; the selection list appears only when the view state later emits
        // SHOW_SELECT_CO_FOR_FORCE_SYNC_DIALOG.
        debugModeViewModel.selectCOForSyncMeta()
    }

    private fun onForceSyncCoRecordsClick(view: View) {
        debugModeViewModel.syncCORecords()
    }

    private fun onForceSyncCOJournalsClick(view: View) {
        debugModeViewModel.syncCOJournals()
    }

    private fun onForceSyncSchedulerClick(view: View) {
        debugModeViewModel.syncCOScheduler()
    }

    private fun onForceSendPositionClick(view: View) {
        debugModeViewModel.sendPosition()
    }

    private fun onPrintMetaToLogClick(view: View) {
        showMakeMetaBackupDialog()
    }

    private fun onChangeImeiSettingClick(view: View) {
        // Accepts any non-null value whose string form is non-empty, so "" is rejected while "0"
        // passes; the error and description texts are empty.
        val validation = object : SimpleDialogFragment.OnValidateValueListener {
            override fun isValueCorrect(value: Any?): Boolean {
                return value != null && (value.toString().length > 0)
            }

            override fun getValidationError(): String {
                return ""
            }

            override fun getValidationDescription(): String {
                return ""
            }
        }

        val configProvider =
            DependencyInjector.getInstance(ConfigProviderImpl::class.java)
        // The dialog is prefilled with the value stored under the false flag.
        val currentValue = configProvider.getStringBy("unique_id",  false)

        val changeUniqueIdDialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT)
            .makeNegativeButton("Cancel")
            .makePositiveButton("Change")
            .setTitle("Enter new value")
            .setVisualValue(currentValue)
            .setOnValidateValueListener(validation)
            .setOnValueChangedListener(object : SimpleDialogFragment.OnValueChangedListener {
                override fun onValueChanged(id: Any?, newValue: Any?) {
                    // The same new value is written with both flag values, so the copies read with
                    // false and with true stay equal.
                    configProvider.putString("unique_id", newValue.toString(), false)
                    configProvider.putString("unique_id", newValue.toString(), true)
                }
            }).build()

            dialogProvider.show(changeUniqueIdDialog, "change_imei_setting")
    }

    /**
     * Kept in a field so every confirmation dialog shares one listener; only the positive button
     * does any work.
     */
    private val makeBackupDialogListener = object : CustomViewDialogFragment.OnButtonListener {
        override fun onPositiveClick() {
            val progressMessage = l10n.getStringFor(R.string.progress_please_wait)
            // The localized progress text is resolved here and handed to the task's constructor
            // before it runs.
            SaveMetaTask(progressMessage).execute()
        }

        override fun onNegativeClick() {

        }

        override fun onClearClick() {

        }
    }

    private fun showMakeMetaBackupDialog() {
        val makeMetaBackupDialog = DialogFragmentBuilderFactory.create()
            .makeNegativeButton(l10n.getStringFor(R.string.no))
            .makePositiveButton(l10n.getStringFor(R.string.yes))
            .setTitle(l10n.getStringFor(R.string.question_save_meta_to_log))
            .setOnButtonListener(makeBackupDialogListener)
            .build()
        dialogProvider.show(makeMetaBackupDialog, SAVE_META_TO_LOG_DIALOG_TAG)
    }

    override val title: String
        get() = l10n.getStringFor(R.string.debug_mode_fragment_title)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to viewLifecycleOwner, so events stop arriving once the view is destroyed; view
        // states other than the one below are ignored.
        debugModeViewModel.observeViewState(viewLifecycleOwner) { event ->
            when (event) {
                DebugModeViewState.SHOW_SELECT_CO_FOR_FORCE_SYNC_DIALOG -> showSelectCOForForceSyncDialog()
            }
        }
    }

    private fun showSelectCOForForceSyncDialog() {
        // A new list dialog is built on each request, and its listener and items are set before it
        // is shown.
        val listDialogFragment = ListDialogFragment()
        listDialogFragment.setListener(object : ListDialogFragment.ListItemClickListener {
            override fun onListItemClick(id: Int) {
                onCustomObjectSelected(id)
            }

            override fun onDeleteClick() {}
        })
        addMenuItems(listDialogFragment)
        dialogProvider.show(listDialogFragment, SELECT_CO_FOR_FORCE_SYNC_DIALOG_TAG)
    }

    private fun onCustomObjectSelected(id: Int) {
        // Id 0 is the "All" entry that addMenuItems adds first. Picking it syncs meta for every
        // custom object, while picking an object with id 7 syncs only that object.
        if (id == 0) {
            debugModeViewModel.syncMetaForAllCOs()
        } else {
            debugModeViewModel.forceSyncCoMeta(id)
        }
    }

    private fun addMenuItems(dialogFragment: ListDialogFragment) {
        // The "All" entry goes first, so it sits above the custom objects.
        dialogFragment.addListItem(0, l10n.getStringFor(R.string.all))

        // The list is read when the dialog opens, so it shows the view model's custom objects as
        // they are at that moment.
        val customObjects = debugModeViewModel.customObjects
        customObjects.forEach {
            dialogFragment.addListItem(it.id, it.name)
        }
    }
}
