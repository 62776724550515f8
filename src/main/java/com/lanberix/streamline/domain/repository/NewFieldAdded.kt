/*
 * Change event carrying the Field that was added to a model on a server.
 */
package com.lanberix.streamline.domain.repository

import com.lanberix.streamline.domain.entity.Field

data class NewFieldAdded(
    override val model: Int,
    override val server: String,
    val field: Field
) : ModelModification()
