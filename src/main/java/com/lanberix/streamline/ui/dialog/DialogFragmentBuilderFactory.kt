/*
 * Hands out dialog builders, choosing the builder class from the requested dialog type; the
 * no-argument create defaults to INFO.
 */
package com.lanberix.streamline.ui.dialog

import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter
import kotlin.jvm.JvmStatic

object DialogFragmentBuilderFactory {

    @JvmStatic
    fun create(): SimpleDialogFragment.Builder {
        return create(SimpleDialogFragment.DialogType.INFO)
    }


    @JvmStatic
    fun create(dialogType: SimpleDialogFragment.DialogType): SimpleDialogFragment.Builder {

        return  when (dialogType) {
            // ENUM gets a VariantDialogFragment builder, returned as a
            // SimpleDialogFragment.Builder; every other type gets a plain builder that carries
            // that type.
            SimpleDialogFragment.DialogType.ENUM -> VariantDialogFragment.Builder()
            else -> SimpleDialogFragment.Builder(dialogType)
        }

    }

    @JvmStatic
    fun <T : AutoCompleteAdapter.AutoCompletable> createAutocomplete(server: String, itemsClass: Class<T>): AutoCompleteDialogFragment.Builder<T> {

        return AutoCompleteDialogFragment.Builder(server, itemsClass)
    }
}
