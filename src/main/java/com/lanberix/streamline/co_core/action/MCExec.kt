/*
 * The three exec modes for the mc option; CustomActionMCOptions starts at OFF.
 */
package com.lanberix.streamline.co_core.action

enum class MCExec {
    OFF,
    ON,
    ONLY
}
