/*
 * Header styling values (background color, text color, text gravity), each defaulting to null.
 */
package com.lanberix.streamline.co.ui.fragments.form

data class HeaderAppearance(
    var bgColor: Int? = null,
    var textColor: Int? = null,
    var textGravity: Int? = null,
)
