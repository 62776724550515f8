/*
 * Lists the kinds an offline edit's type can take, NONE among them.
 */
package com.lanberix.streamline.domain.entity

enum class OfflineEditType {
    NONE, CREATE, UPDATE, DELETE, DUPLICATE, LINK, UTILS_CMD_RUN_ASYNC
}
