/*
 * Wraps a function as an Observer; each change calls it, ignoring results.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import androidx.lifecycle.Observer

internal class GeoJsonViewObserver(private val function: (Any?) -> Any): Observer<Any?> {

    override fun onChanged(o: Any?) {
        function(o)
    }
}
