/*
 * Keeps one name's translations per locale for a model on a server.
 */
package com.lanberix.streamline.domain.entity

import java.util.HashMap

data class Translation(
    val server  : String,
    val modelId : Int,
    val name    : String,
    val value   : HashMap<String, String>
)

/**
 * Null when the locale key is absent.
 */
fun Translation.getValue(locale: String) : String? =
    this.value[locale]

fun Translation.containsLocale(locale: String) :
    Boolean = this.value.containsKey(locale)
