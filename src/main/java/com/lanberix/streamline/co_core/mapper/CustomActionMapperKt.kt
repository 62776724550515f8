@file:JvmName("CustomActionMapperKt")

package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.action.CustomActionOptions
import com.lanberix.streamline.co_core.action.CustomActionType
import com.lanberix.streamline.co_core.action.CustomActionViewMode
import com.lanberix.streamline.co_core.action.CustomActionViewType
import com.lanberix.streamline.domain.entity.Action
import com.lanberix.streamline.domain.entity.ActionOptions
import com.lanberix.streamline.domain.entity.ActionType
import com.lanberix.streamline.domain.entity.ActionViewMode
import com.lanberix.streamline.domain.entity.ActionViewType

/**
 * Thin wrappers over the mapper objects, so both directions share one set of rules. The file's
 * JvmName makes them static methods of CustomActionMapperKt for Java callers.
 */
fun CustomAction.toDomain(): Action = CustomActionMapper.map(this)

fun Action.toCore(): CustomAction = CustomActionMapper.map(this)

fun CustomActionType.toDomain(): ActionType = CustomActionTypeMapper.map(this)

fun ActionType.toCore(): CustomActionType = CustomActionTypeMapper.map(this)

fun CustomActionOptions.toDomain(): ActionOptions = CustomActionOptionsMapper.map(this)

fun ActionOptions.toCore(): CustomActionOptions = CustomActionOptionsMapper.map(this)

/**
 * Copies the seven view flags one to one; a flag added to only one of the classes is silently
 * dropped, so keep this and toCore in step.
 */
fun CustomActionViewMode.toDomain(): ActionViewMode {
    val action = ActionViewMode()
    action.rtl = rtl
    action.mainView = mainView
    action.relatedView = relatedView
    action.embeddedView = embeddedView
    action.attachmentView = attachmentView
    action.referenceView = referenceView
    action.globalReferenceView = globalReferenceView
    return action
}

fun ActionViewMode.toCore(): CustomActionViewMode {
    val action = CustomActionViewMode()
    action.rtl = rtl
    action.mainView = mainView
    action.relatedView = relatedView
    action.embeddedView = embeddedView
    action.attachmentView = attachmentView
    action.referenceView = referenceView
    action.globalReferenceView = globalReferenceView
    return action
}

/**
 * Same one-to-one copy for the five view types; keep it in step with toCore below.
 */
fun CustomActionViewType.toDomain(): ActionViewType {
    val action = ActionViewType()
    action.grid = grid
    action.map = map
    action.card = card
    action.calendar = calendar
    action.chart = chart
    return action
}

fun ActionViewType.toCore(): CustomActionViewType {
    val action = CustomActionViewType()
    action.grid = grid
    action.map = map
    action.card = card
    action.calendar = calendar
    action.chart = chart
    return action
}
