/*
 * Converts offline-edit records between the co_core form and the domain form, in both directions.
 * domainFromCO returns null both for a missing edit and for one whose type is NONE. coFromDomain
 * never returns null: a missing edit becomes a CO object of type NONE, and coFromDomainOrNull is
 * the variant that keeps null as null. The type, exception and attributes are converted separately
 * by private extension helpers, and a null exception or null attributes stay null.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.domain.entity.StatusException
import com.lanberix.streamline.domain.entity.serialized.OfflineEdit
import com.lanberix.streamline.domain.entity.serialized.OfflineEditAttributes
import com.lanberix.streamline.domain.entity.serialized.OfflineEditType
import com.lanberix.streamline.co_core.OfflineEdit as CoOfflineEdit
import com.lanberix.streamline.co_core.OfflineEditAttributes as CoOfflineEditAttributes
import com.lanberix.streamline.core.exception.StatusException as CoStatusException

object OfflineEditMapper {

    /**
     * The NONE check here means domainTypeFromCO never sees NONE from this path, so a non-null
     * result always has a non-null type.
     */
    fun domainFromCO(from: CoOfflineEdit?) =
        if (from == null || from.type == CoOfflineEdit.Type.NONE) null
        else OfflineEdit(
            type = from.type.domainTypeFromCO(),
            exception = from.exception?.domainExceptionFromCO(),
            attributes = from.attributes?.domainAttributesFromCO(),
        )

    private fun CoOfflineEdit.Type.domainTypeFromCO(): OfflineEditType? = when (this) {
        // Unreachable from domainFromCO, but the branch keeps the when exhaustive.
        CoOfflineEdit.Type.NONE -> null
        CoOfflineEdit.Type.CREATE -> OfflineEditType.CREATE
        CoOfflineEdit.Type.UPDATE -> OfflineEditType.UPDATE
        CoOfflineEdit.Type.DELETE -> OfflineEditType.DELETE
        CoOfflineEdit.Type.DUPLICATE -> OfflineEditType.DUPLICATE
        CoOfflineEdit.Type.LINK -> OfflineEditType.LINK
        CoOfflineEdit.Type.UTILS_CMD_RUN_ASYNC -> OfflineEditType.UTILS_CMD_RUN_ASYNC
    }

    /**
     * The domain StatusException takes (status, message) while the CO one takes (message, status),
     * so keep the argument order as written in both helpers.
     */
    private fun CoStatusException.domainExceptionFromCO() =
        StatusException(status, message)

    private fun CoOfflineEditAttributes.domainAttributesFromCO() =
        OfflineEditAttributes(
            parentFieldId = parentFieldId,
            parentCiId = parentCiId,
            parentCoId = parentCoId
        )

    /**
     * A null domain edit gives CO type NONE, not null, so callers that must tell "no edit" from
     * "empty edit" should use coFromDomainOrNull.
     */
    fun coFromDomain(from: OfflineEdit?): CoOfflineEdit = from?.let {
        CoOfflineEdit().also { result ->
            result.type = it.type.coTypeFromDomain()
            result.exception = it.exception?.coExceptionFromDomain()
            result.attributes = it.attributes?.coAttributesFromDomain()
        }
    } ?: CoOfflineEdit(CoOfflineEdit.Type.NONE)

    fun coFromDomainOrNull(from: OfflineEdit?) = from?.let { coFromDomain(it) }

    /**
     * Both a null domain type and OfflineEditType.NONE become CO NONE, and domainFromCO turns CO
     * NONE back into null, so neither survives a round trip as a typed edit.
     */
    private fun OfflineEditType?.coTypeFromDomain() = when (this) {
        null -> CoOfflineEdit.Type.NONE
        OfflineEditType.CREATE -> CoOfflineEdit.Type.CREATE
        OfflineEditType.UPDATE -> CoOfflineEdit.Type.UPDATE
        OfflineEditType.DELETE -> CoOfflineEdit.Type.DELETE
        OfflineEditType.DUPLICATE -> CoOfflineEdit.Type.DUPLICATE
        OfflineEditType.LINK -> CoOfflineEdit.Type.LINK
        OfflineEditType.NONE -> CoOfflineEdit.Type.NONE
        OfflineEditType.UTILS_CMD_RUN_ASYNC -> CoOfflineEdit.Type.UTILS_CMD_RUN_ASYNC
    }

    private fun StatusException.coExceptionFromDomain() =
        CoStatusException(message, status)

    private fun OfflineEditAttributes.coAttributesFromDomain() =
        CoOfflineEditAttributes().also {
            it.parentCoId = parentCoId
            it.parentCiId = parentCiId
            it.parentFieldId = parentFieldId
        }

}
