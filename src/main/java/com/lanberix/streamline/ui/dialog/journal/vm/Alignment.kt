/*
 * Message side with a numeric id; not gives the opposite side, and find falls back to RIGHT.
 */
package com.lanberix.streamline.ui.dialog.journal.vm

enum class Alignment(val id: Int) {
    RIGHT(0),
    LEFT(1);

    operator fun not() = when (this) {
        RIGHT -> LEFT
        LEFT -> RIGHT
    }

    companion object {
        fun find(id: Int) = values().find { it.id == id } ?: RIGHT
    }
}
