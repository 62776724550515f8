/*
 * Holds SQL text and replaces it with each transformation's output in call order; apply chains,
 * transform returns the final text.
 */
package com.lanberix.streamline.data.dao.dynamic

class SqlQueryTransformer(sql: String) {

    var sql: String = sql
        private set

    fun apply(transformation: SqlQueryTransformation): SqlQueryTransformer {
        sql = transformation.apply(sql)
        return this
    }

    fun transform(transformation: SqlQueryTransformation): String = apply(transformation).sql
}
