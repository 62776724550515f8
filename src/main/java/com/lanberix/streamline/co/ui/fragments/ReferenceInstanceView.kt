/*
 * Instance view tied to one reference field, with RTL edit-mode and action hooks.
 */
package com.lanberix.streamline.co.ui.fragments

import com.lanberix.streamline.co_core.field.CField

interface ReferenceInstanceView: CustomInstancesView {
    val relatedField: CField
    fun isRtlInEditMode(): Boolean
    fun onRtlActionClick(alias: String)
}
