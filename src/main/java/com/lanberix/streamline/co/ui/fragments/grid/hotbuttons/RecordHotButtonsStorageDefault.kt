/*
 * Caches hot buttons by record id in front of a creator built for one custom object.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject

class RecordHotButtonsStorageDefault(customObject: CustomObject) : RecordHotButtonsStorage {
    private val buttonsCreator: RecordHotButtonsCreator = RecordHotButtonsCreatorDefault(customObject)
    private val buttonsCache: RecordHotButtonsCache = RecordHotButtonsCacheDefault()

    /**
     * A hit returns the cached list without running any scripts; a miss builds and stores it, so
     * records with the same id share one entry.
     */
    override fun get(record: CustomInstance): List<HotButton> {
        if (buttonsCache.exists(record.id)) {
            return buttonsCache.get(record.id)
        }

        val buttons = buttonsCreator.create(record)

        buttonsCache.add(record.id, buttons)

        return buttons;
    }

    override fun invalidate(record: CustomInstance) {
        // Always rebuilds, even for a record never fetched, and passes the result to update.
        val buttons = buttonsCreator.create(record)

        buttonsCache.update(record.id, buttons)
    }

    override fun clear() {
        buttonsCache.clear()
    }
}
