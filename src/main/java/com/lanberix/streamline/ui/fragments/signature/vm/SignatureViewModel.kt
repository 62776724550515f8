package com.lanberix.streamline.ui.fragments.signature.vm

import androidx.lifecycle.LifecycleOwner

import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.base.MvvmViewModel

/**
 * Base for the signature screen's view model. In SignatureViewModelImpl, setArguments must run
 * before isReadOnly, sign or unsign, because those read state it fills in. sign and unsign both
 * hand the updated fill parameters back to the previous screen when they finish.
 */
abstract class SignatureViewModel(
    l10n: L10NProvider,
    navigationManager: NavigationManager
) : MvvmViewModel(l10n, navigationManager) {

    /**
     * Returns the bytes of the signature.
     */
    abstract val signature: ByteArray?

    /**
     * Returns the display parameters for watermark.
     */
    abstract val watermarkSettings: WatermarkArgs

    /**
     * Returns [true], when the field is not editable by the current user.
     */
    abstract val isReadOnly: Boolean

    /**
     * Observes the signature image.
     *
     * @param owner The [LifecycleOwner] that owns the observer.
     * @param onChanged The callback to be called when the signature changes.
     */
    abstract fun observeSignature(owner: LifecycleOwner, onChanged: (ByteArray) -> Unit)

    /**
     * Sets the arguments for the signature field.
     *
     * @param viewArgs The [ViewArgs] to be set.
     */
    abstract fun setArguments(viewArgs: ViewArgs)

    /**
     * Sets the signature image.
     * This will replace newly created, as well as existing signatures.
     *
     * @param signatureImage The signature image to be set.
     */
    abstract fun sign(signatureImage: ByteArray)

    /**
     * Removes the signature image.
     */
    abstract fun unsign()
}
