/*
 * Contract that supplies the current Position and has a separate initialize step.
 */
package com.lanberix.streamline.domain.repository.position

import com.lanberix.streamline.domain.entity.serialized.Position

interface PositionsRepository {
    fun getActualPosition(): Position
    fun initialize()
}
