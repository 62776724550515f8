/*
 * Lists the kinds of offline edit, with NONE as an explicit choice.
 */
package com.lanberix.streamline.domain.entity.serialized

enum class OfflineEditType {
    NONE,
    CREATE,
    UPDATE,
    DELETE,
    DUPLICATE,
    LINK,
    UTILS_CMD_RUN_ASYNC
}
