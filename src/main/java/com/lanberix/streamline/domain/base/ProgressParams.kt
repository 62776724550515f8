/*
 * Progress display options: whether it can be cancelled, and an optional cancel callback.
 */
package com.lanberix.streamline.domain.base

class ProgressParams(val cancelable: Boolean = false, val cancelAction: (() -> Unit)? = null) {
}
