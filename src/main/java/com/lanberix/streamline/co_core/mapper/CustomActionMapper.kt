/*
 * Converts actions between the core CustomAction model and the domain Action, including their
 * nested options, view mode and view type. CustomActionMapper holds the two top-level directions.
 * The extension functions below call into it, CustomActionTypeMapper or CustomActionOptionsMapper,
 * while view mode and view type are copied field by field inline. Core-to-domain replaces missing
 * values with defaults, whereas domain-to-core copies values straight through.
 */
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

object CustomActionMapper {

    /**
     * Nullable core strings become empty strings, and nullable nested objects become freshly
     * constructed defaults. A CustomAction with only an id set still yields an Action with no null
     * scripts or options, and a missing type becomes ActionType.UNDEFINED.
     */
    fun map(customAction: CustomAction): Action {
        return Action(
            id = customAction.id,
            type = customAction.type?.toDomain() ?: ActionType.UNDEFINED,
            name = customAction.name ?: "",
            modelId = customAction.coID,
            server = customAction.server,
            alias = customAction.alias,
            condition = customAction.condition ?: "",
            script = customAction.script ?: "",
            mobileClientScript = customAction.mobileClientScript ?: "",
            portalScript = customAction.portalScript ?: "",
            responseScript = customAction.responseScript ?: "",
            order = customAction.order,
            clientOnly = customAction.clientOnly,
            options = customAction.options?.toDomain() ?: ActionOptions(),
            viewMode = customAction.viewMode?.toDomain() ?: ActionViewMode(),
            viewType = customAction.viewType?.toDomain() ?: ActionViewType()
        )
    }

    /**
     * Nested values are converted with plain calls rather than safe calls, so type, options, view
     * mode and view type must be non-null here. Core nulls that were turned into empty strings on
     * the way in come back as empty strings, not nulls.
     */
    fun map(action: Action): CustomAction {
        val customAction = CustomAction()
        customAction.id = action.id
        customAction.type = action.type.toCore()
        customAction.name = action.name
        customAction.coID = action.modelId
        customAction.server = action.server
        customAction.alias = action.alias
        customAction.condition = action.condition
        customAction.script = action.script
        customAction.mobileClientScript = action.mobileClientScript
        customAction.portalScript = action.portalScript
        customAction.responseScript = action.responseScript
        customAction.order = action.order
        customAction.clientOnly = action.clientOnly
        customAction.options = action.options.toCore()
        customAction.viewMode = action.viewMode.toCore()
        customAction.viewType = action.viewType.toCore()
        return customAction
    }
}

/**
 * Thin wrappers over the mapper objects, so both directions share one set of rules. The file's
 * name makes them static methods of CustomActionMapperKt for Java callers.
 */
fun CustomAction.toDomain(): Action = CustomActionMapper.map(this)

fun Action.toCore(): CustomAction = CustomActionMapper.map(this)

fun CustomActionType.toDomain(): ActionType = CustomActionTypeMapper.map(this)

fun ActionType.toCore(): CustomActionType = CustomActionTypeMapper.map(this)

fun CustomActionOptions.toDomain(): ActionOptions = CustomActionOptionsMapper.map(this)

fun ActionOptions.toCore(): CustomActionOptions = CustomActionOptionsMapper.map(this)

/**
 * Copies the seven view mode fields one to one. toCore below mirrors this list, so a new field
 * must be added to both.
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
 * Copies grid, map, card, calendar and chart from the receiver. The reverse function below lists
 * the same fields and must stay in step with this one.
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
