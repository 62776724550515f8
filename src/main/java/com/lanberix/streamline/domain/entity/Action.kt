/*
 * Bundles one action's scripts, condition, order and settings; equality compares options, viewMode
 * and viewType by reference, since those are plain mutable classes.
 */
package com.lanberix.streamline.domain.entity

data class Action(
    val id: Int,
    val modelId: Int,
    val server: String,
    val name: String,
    val alias: String,
    val type: ActionType,
    val condition: String,
    val script: String,
    val mobileClientScript: String,
    val portalScript: String,
    val responseScript: String,
    val order: Int,
    val clientOnly: Boolean,
    val options: ActionOptions,
    val viewMode: ActionViewMode,
    val viewType: ActionViewType
)
