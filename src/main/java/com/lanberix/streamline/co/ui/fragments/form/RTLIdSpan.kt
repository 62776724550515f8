/*
 * Underlined clickable span that holds a coId and a ciId and passes both to the optional callback
 * when it is tapped. With no callback, a tap does nothing.
 */
package com.lanberix.streamline.co.ui.fragments.form

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class RTLIdSpan(
        private val coId: Int, private val ciId: Int,
        private val onClick: ((coId: Int, ciId: Int) -> Unit)? = null
) : ClickableSpan() {
    override fun onClick(widget: View) {
        onClick?.invoke(coId, ciId)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
    }
}
