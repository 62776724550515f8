/*
 * One pending toast and any blocking progress; null means that item is not shown.
 */
package com.lanberix.streamline.navigation

import com.lanberix.streamline.domain.base.Toast

data class BaseViewState(
    val toast: Toast? = null,
    val blockingProgress: BlockingProgress? = null,
)
