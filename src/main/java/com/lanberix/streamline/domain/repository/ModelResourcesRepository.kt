/*
 * Declares suspending lookups of a model's actions, views, fields, view filters and appearances on
 * one server, plus resolution of appearance styling for a single record. Single-item getters take
 * an id with modelId and server and return a nullable result, while the plural getters return
 * lists. Each per-record styling call takes the server, the ModelDefault, an appearance and the
 * Record. Background, title, side colour and border colour come back as nullable strings, but
 * border width is a non-null Int, so an implementation must supply some width even when nothing
 * applies.
 */
package com.lanberix.streamline.domain.repository

import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.entity.Action
import com.lanberix.streamline.domain.entity.AppearanceData
import com.lanberix.streamline.domain.entity.AppearanceDefault
import com.lanberix.streamline.domain.entity.Field
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.ModelViewDefault
import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.entity.ViewFilterDefault

/**
 * Background and title each have two overloads, one taking AppearanceDefault and one taking
 * AppearanceData, while side colour, border colour and border width accept only AppearanceData. A
 * caller holding only an AppearanceDefault can therefore resolve background and title directly but
 * needs AppearanceData for the rest.
 */
interface ModelResourcesRepository {

    suspend fun getAction(id: Int, modelId: Int, server: String): Action?

    suspend fun getActions(modelId: Int, server: String): List<Action>

    /**
     * Views follow the same shape as actions: one nullable lookup by id and one list for the whole
     * model.
     */
    suspend fun getView(id: Int, modelId: Int, server: String): ModelViewDefault?
    suspend fun getViews(modelId: Int, server: String): List<ModelViewDefault>

    /**
     * Fields have only a list getter here, with no single-field lookup by id.
     */
    suspend fun getFields(modelId: Int, server: String): List<Field>
    @Throws(StatusException::class)
    suspend fun getViewFilter(id: Int, modelId: Int, server: String): ViewFilterDefault?

    suspend fun getAppearance(id: Int, modelId: Int, server: String): AppearanceDefault?
    suspend fun getAppearanceByView(viewId: Int, modelId: Int, server: String): AppearanceDefault?
    suspend fun getSyncedAppearance(id: Int, modelId: Int, server: String): AppearanceDefault?

    suspend fun getAppearanceBackgroundForRecord(
        server: String,
        model: ModelDefault,
        appearance: AppearanceDefault,
        record: Record
    ): String?

    suspend fun getAppearanceBackgroundForRecord(
        server: String,
        model: ModelDefault,
        appearanceData: AppearanceData,
        record: Record
    ): String?

    suspend fun getAppearanceTitleForRecord(
        server: String,
        model: ModelDefault,
        appearanceData: AppearanceData,
        record: Record
    ): String?

    suspend fun getAppearanceTitleForRecord(
        server: String,
        model: ModelDefault,
        appearance: AppearanceDefault,
        record: Record
    ): String?

    suspend fun getAppearanceSideColorForRecord(
        server: String,
        model: ModelDefault,
        appearanceData: AppearanceData,
        record: Record
    ): String?

    suspend fun getAppearanceBorderColorForRecord(
        server: String,
        model: ModelDefault,
        appearanceData: AppearanceData,
        record: Record
    ): String?

    suspend fun getAppearanceBorderWidthForRecord(
        server: String,
        model: ModelDefault,
        appearanceData: AppearanceData,
        record: Record
    ): Int
}
