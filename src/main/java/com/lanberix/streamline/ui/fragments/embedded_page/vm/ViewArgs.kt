/*
 * Bundles the server, link, attributes script and instance data that UrlCreator.create needs to
 * build a URL.
 */
package com.lanberix.streamline.ui.fragments.embedded_page.vm

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.field.CField

data class ViewArgs(
    val server: String,
    val link: String,
    val attributesScript: String,
    val instance: CustomInstance,
    val instanceFields: java.util.ArrayList<CField>
)
