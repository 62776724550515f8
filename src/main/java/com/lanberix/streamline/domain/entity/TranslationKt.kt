@file:JvmName("TranslationKt")

package com.lanberix.streamline.domain.entity

/**
 * Null only when the exact locale key is absent; values are non-null.
 */
fun Translation.getValue(locale: String) : String? =
    this.value[locale]

fun Translation.containsLocale(locale: String) :
    Boolean = this.value.containsKey(locale)
