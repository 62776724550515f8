package com.lanberix.streamline.ui.adapter.expandable

/**
 * Observable for `OnGroupClickListener`. Listeners can be added and
 * removed from this object. Calling `notifyListeners()` calls
 * `OnGroupClickListener.onGroupClick` on all of the registered listeners.
 */
class OnGroupClickObserver {
    /**
     * A set, so adding the same listener twice registers it once. mutableSetOf keeps insertion
     * order, so listeners are notified in the order they were added.
     */
    val listeners : MutableSet<OnGroupClickListener> = mutableSetOf()

    /**
     * Adds a `OnGroupClickListener` listener to this observer
     *
     * @param listener `OnGroupClickListener` that will be notified when calling notifyListeners()
     */
    fun addListener(listener: OnGroupClickListener) {
        listeners.add(listener)
    }

    /**
     * Removes a `OnGroupClickListener` listener from this observer
     *
     * @param listener `OnGroupClickListener` instance to remove
     */
    fun removeListener(listener: OnGroupClickListener) {
        listeners.remove(listener)
    }

    /**
     * Removes all `OnGroupClickListener` listeners from this observer
     */
    fun clear() {
        listeners.clear()
    }

    /**
     * Notifies all registered `OnGroupClickListener` listeners that a header was
     * clicked.
     *
     * @param adapterPosition The adapter position of the header that was clicked.
     */
    fun notifyListeners(adapterPosition: Int) {
        // A listener must not add or remove listeners inside onGroupClick. Changing the set during
        // this loop throws ConcurrentModificationException.
        for (listener in listeners) {
            listener.onGroupClick(adapterPosition)
        }
    }
}
