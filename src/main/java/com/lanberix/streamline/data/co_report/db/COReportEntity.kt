package com.lanberix.streamline.data.co_report.db

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "CO_REPORT")
data class COReportEntity(
    @NonNull @ColumnInfo(name = "hash") var hash: String,
    @NonNull @ColumnInfo(name = "type") var type: String,
    @NonNull @ColumnInfo(name = "name") var name: String,
    @NonNull @ColumnInfo(name = "alias") var alias: String,
    @NonNull @ColumnInfo(name = "date") var date: Date,
    @NonNull @ColumnInfo(name = "data") var data: String
) {
    /**
     * Left at 0 until insert so Room assigns the next key; a nonzero id makes inserts and updates
     * target that existing row.
     */
    @PrimaryKey(autoGenerate = true)
    @NonNull
    @ColumnInfo(name = "_id")
    var id: Int = 0

    companion object {
        const val TABLE_TYPE = "table"
        const val SUMMARY_TYPE = "summary"
        const val GRAPH_TYPE = "graph"
    }
}
