/*
 * Immutable description of a model tied to a server string, holding its identifiers, display
 * names, field list, image, script strings, order and system flag.
 */
package com.lanberix.streamline.domain.entity

data class ModelDefault(
    val server: String,
    val id: Int,
    val alias: String,
    val hash: String,
    val name: String,
    val pluralName: String,
    val singularName: String,
    val fields: List<Field>,
    val image: String,
    val jsVisibilityRule: String,
    val accessScript: String,
    val order: Int,
    val isSystem: Boolean
)
