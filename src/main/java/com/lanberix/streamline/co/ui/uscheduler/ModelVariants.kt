/*
 * Presents a list of ModelDefault entries as a VariantGroup, wrapping each in ModelVariantItem and
 * tracking the chosen one by its index in that list. setSelectedItemID finds an entry by model id,
 * and getSelectedValue and selectedModel read it back.
 */
package com.lanberix.streamline.co.ui.uscheduler

import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.ui.dialog.VariantDialogFragment.VariantGroup
import com.lanberix.streamline.ui.dialog.VariantDialogFragment.VariantGroup.VariantItem

internal class ModelVariants(models: List<ModelDefault>) : VariantGroup {

    private var items: List<ModelVariantItem>

    /**
     * Starts at 0, so the first model counts as selected until setSelectedItemID is called.
     */
    private var selectedIndex: Int = 0

    init {
        items = models.map { ModelVariantItem(it) }
    }

    override fun getVariants(): MutableList<VariantItem> {
        return items as MutableList<VariantItem>
    }

    override fun hasSelectedVariant(): Boolean {
        return selectedIndex != -1
    }

    override fun getSelectedValue(): VariantItem {
        return items[selectedIndex]
    }

    val selectedModel: ModelDefault
        get() = items[selectedIndex].model

    fun setSelectedItemID(id: Int) {
        // Becomes -1 when no model has this id, e.g. id 7 among ids 3 and 5. hasSelectedVariant
        // then returns false, and getSelectedValue or selectedModel would throw
        // IndexOutOfBoundsException.
        selectedIndex = items.indexOfFirst { it.model.id == id }
    }
}
