/*
 * Three states; their ordinals run 0, 1, 2 in the order listed.
 */
package com.lanberix.streamline.domain.entity

enum class mcExec {
    OFF,
    ON,
    ONLY
}
