/*
 * Wraps a ModelDefault as a VariantItem for the variant dialog. Its name is the display value, its
 * id is the variant id, and it has no sub-variants.
 */
package com.lanberix.streamline.co.ui.uscheduler

import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.ui.dialog.VariantDialogFragment.VariantGroup.VariantItem

internal class ModelVariantItem(val model: ModelDefault) : VariantItem {

    override fun getValueFromString(): String? {
        return model.name
    }

    override fun getVariantId(): Int {
        return model.id
    }

    override fun getSubVariants(): List<VariantItem> {
        return emptyList()
    }
}
