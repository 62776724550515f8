/*
 * Contract for one step that rewrites SQL text into new text.
 */
package com.lanberix.streamline.data.dao.dynamic

interface SqlQueryTransformation {
    fun apply(sql: String): String
}
