/*
 * ValueCondition holding an id, a limit count and an offset.
 */
package com.lanberix.streamline.domain.entity

data class Limit(override val id: Int, val limit: Int, val offset:Int): ValueCondition()
