/*
 * Holds a model view's identity, type, filter and child views; server, visibilityRule, isVisible
 * and conditionScript are var, and since all of them take part in the data class equals and
 * hashCode, changing one changes equality.
 */
package com.lanberix.streamline.domain.entity

data class ModelViewDefault(
    val id: Int,
    val modelId: Int,
    val alias: String,
    val name: String,
    val type: ModelViewType,
    val appearanceId: Int,
    val filter: ViewFilterDefault,
    val childViews: List<ModelChildView>,
    var server: String,
    val reportAlias: String,
    var visibilityRule: String,
    var isVisible: Boolean,
    var conditionScript: String,
)
