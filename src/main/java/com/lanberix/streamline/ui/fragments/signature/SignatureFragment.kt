/*
 * Shows a drawable signature pad for a CFSignature taken from the fragment arguments and hands the
 * result to SignatureViewModel. On activity creation it subscribes to the view model's signature
 * updates, then unpacks the arguments into ViewArgs and applies stored bytes, read-only mode and
 * watermark settings to SignatureUI. When Done is chosen, it either signs with the drawn PNG bytes
 * or unsigns an empty pad.
 */
package com.lanberix.streamline.ui.fragments.signature

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.lanberix.streamline.R
import com.lanberix.streamline.co_core.CustomFillParameter
import com.lanberix.streamline.co_core.field.CFSignature
import com.lanberix.streamline.ui.fragments.base.MvvmFragment
import com.lanberix.streamline.ui.fragments.signature.vm.SignatureViewModel
import com.lanberix.streamline.ui.fragments.signature.vm.ViewArgs
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Fragment responsible for signature creation.
 */
class SignatureFragment : MvvmFragment() {

    /**
     * These are the bundle keys the caller fills. The signature, dynamics and modified ids are
     * read back with getSerializable and cast, so they must be stored as serializable values of
     * those types.
     */
    companion object {
        const val ARGS__SERVER = "args__server"
        const val ARGS__CO_ID = "args__co_id"
        const val ARGS__SIGNATURE = "args__signature"
        const val ARGS__MODIFIED_FIELD_IDS = "modified_ids"
        const val ARGS__DYNAMICS = "dynamics"
        const val ARGS__READ_ONLY = "args__read_only"
    }

    override val title: String
        get() = l10n.getStringFor(R.string.signature_fragment__title)

    override val actionBarMenuID: Int
        get() = R.menu.signature

    override val viewModel: SignatureViewModel by viewModel()

    private val ui: SignatureUI = SignatureUI()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ui.createView(inflater, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeSignature()
        startLoadingSignature()
    }

    private fun observeSignature() {
        viewModel.observeSignature(viewLifecycleOwner) { signature ->
            ui.updateSignature(signature)
        }
    }

    private fun startLoadingSignature() {
        // These fallbacks apply only when there is no arguments bundle at all. With a bundle
        // present, an absent key gives null from getString and 0 from getInt.
        val server = arguments?.getString(ARGS__SERVER) ?: ""
        val coId = arguments?.getInt(ARGS__CO_ID) ?: -1
        val signature = arguments?.getSerializable(ARGS__SIGNATURE) as CFSignature
        val viewArgs = ViewArgs(
            server, coId,
            signature,
            arguments?.getSerializable(ARGS__DYNAMICS) as List<CustomFillParameter>,
            arguments?.getSerializable(ARGS__MODIFIED_FIELD_IDS) as Set<Int>,
            arguments?.getBoolean(ARGS__READ_ONLY) ?: false
        )
        // The view model receives its arguments before isReadOnly and watermarkSettings are read
        // below.
        viewModel.setArguments(viewArgs)
        // Stored bytes are drawn at once, which also marks the pad as signed. A signature without
        // bytes leaves the pad blank.
        val signatureBytes = signature.getBytes()
        if (signatureBytes != null) {
            ui.updateSignature(signatureBytes)
        }

        // setReadOnly must run before setWatermarkSettings, because an enabled watermark keeps
        // whatever visibility setReadOnly chose.
        ui.setReadOnly(viewModel.isReadOnly)
        ui.setWatermarkSettings(viewModel.watermarkSettings)
    }

    override fun isMenuItemAvailable(menuItem: MenuItem): Boolean{
        // Every item is reported unavailable in read-only mode.
        return !viewModel.isReadOnly
    }

    override fun onMenuItemSelected(item: MenuItem) {
        when (item.itemId) {
            R.id.menu_item_erase -> {
                ui.clearSignature()
            }
            R.id.menu_item_done -> {
                onDoneClicked()
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * An untouched or erased pad counts as unsigned, so Done removes the signature. Errors while
     * rendering or signing are logged and not rethrown.
     */
    private fun onDoneClicked() {
        if(ui.isSigned) {
            try {
                viewModel.sign(ui.getSignature())
            } catch (e: Exception) {
                log.toError(e)
            }
        } else {
            viewModel.unsign()
        }
    }
}
