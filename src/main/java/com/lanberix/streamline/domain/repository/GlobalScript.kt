/*
 * Mutable bundle of a server's script rules, with a hash stored alongside them.
 */
package com.lanberix.streamline.domain.repository

data class GlobalScript(
        var server: String,
        var hash: String,
        var rules: Array<GlobalScriptRule>
)
