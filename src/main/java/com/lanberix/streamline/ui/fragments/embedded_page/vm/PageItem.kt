/*
 * Pairs a page URL with the jwt string that goes with it.
 */
package com.lanberix.streamline.ui.fragments.embedded_page.vm

data class PageItem(
    val url: String,
    val jwt: String
)
