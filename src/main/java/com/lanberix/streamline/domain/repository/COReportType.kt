/*
 * Kinds of COReport: graph, table, summary, or UNKNOWN.
 */
package com.lanberix.streamline.domain.repository

enum class COReportType {
    UNKNOWN,
    GRAPH,
    TABLE,
    SUMMARY
}
