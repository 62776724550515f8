/*
 * Bridges the popup form to a blocking PopupFormWrapper call: open stores a fresh latch on the
 * view model, opens the form, then waits and returns the view model's stored result.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.co_core.mapper.toCustomInstance
import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.js.PopupFormWrapper
import java.util.concurrent.CountDownLatch

class PopupFormWrapperAdapter(private val viewModel: GeoJsonViewViewModelImpl) : PopupFormWrapper {

    override fun open(record: Record): Any? {
        viewModel.latch = CountDownLatch(1)
        viewModel.openPopupForm(record.toCustomInstance())

        // Blocks until the popup form reports its result and releases the latch
        try {
            viewModel.latch?.await()
            return viewModel.popupFormActionExecutionResult
        } catch (e: InterruptedException) {
            // An interrupted wait returns null rather than a result.
            return null
        } finally {
            viewModel.latch?.countDown()
        }
    }
}
