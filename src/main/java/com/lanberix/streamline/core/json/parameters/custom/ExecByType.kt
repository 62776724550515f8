/*
 * Fixed set of type codes, each mapped to the lowercase string that ExecBy stores in its type
 * field.
 */
package com.lanberix.streamline.core.json.parameters.custom

enum class ExecByType(val value: String) {
    EMBEDDED_VIEW("embedded_view"),
    ATTACHMENT_VIEW("attachment_view"),
    RELATED_VIEW("related_view"),
    MAIN_VIEW("main_view"),
    REFERENCE_VIEW("reference_view"),
    DASHBOARD_VIEW("dashboard_view"),
    GLOBAL_REFERENCE_VIEW("global_reference_view"),
    RTL("rtl"),
    RTL_POPUP("rtl_popup"),
    FORM("form");

    companion object {
        /**
         * Scans the entries in order with a case-sensitive match on value and returns null when
         * nothing matches, so "Form" finds no entry.
         */
        fun find(value: String): ExecByType? {
            return values().firstOrNull { it.value == value }
        }
    }

}
