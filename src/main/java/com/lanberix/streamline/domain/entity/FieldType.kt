/*
 * Field kinds with numeric ids; find converts a stored id back to its constant.
 */
package com.lanberix.streamline.domain.entity

enum class FieldType(val id: Int) {
    AUTONUMBER(1),
    TEXT(2),
    BOOLEAN(3),
    DATETIME(4),
    FLOAT(5),
    INTEGER(6),
    ENUM(7),
    REFERENCE(8),
    REFERENCE_TO_LIST(9),
    JOURNAL(10),
    PRIMARY_KEY(11),
    FILE(12),
    CONNECTOR_GRAPH(13),
    DATA_TEMPLATE(14),
    DATA_VISUAL(15),
    FORMATTED_TEXT(16),
    GEO_JSON(17),
    SIGNATURE(18),
    COLOR(19),
    FA_ICON(20),
    GLOBAL_REFERENCE(21),
    GEO_POINT(22),
    GEO_LINE_STRING(23),
    GEO_POLYGON(24),
    GEO_GEOMETRY(25),
    /**
     * This is declared before UNKNOWN even though its id, 27, is higher; find matches by id, so
     * the order does not affect it.
     */
    CONDITION(27),
    UNKNOWN(26);

    companion object {
        /**
         * Any id that is not listed, such as 0 or 28, gives UNKNOWN, as does UNKNOWN's own id 26.
         */
        fun find(id: Int): FieldType {
            return values().find{ it.id == id } ?: UNKNOWN
        }
    }
}
