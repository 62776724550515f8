/*
 * Implements OrientationLocker with a lock call that does nothing.
 */
package com.lanberix.streamline.domain.co_report

object OrientationLockerNull : OrientationLocker {
    override fun lock() {
        // do nothing
    }
}
