package com.lanberix.streamline.domain.util

/**
 * Scans a SQL string and returns true if any single-quoted string literal is found,
 * excluding content inside quoted identifiers ("...", [...], `...`).
 *
 * CREATE statements are excluded.
 */
object SqlLiteralDetector {

    @JvmStatic
    fun containsStringLiteral(sql: String): Boolean {
        // Any statement that starts with CREATE, after leading whitespace, returns false even if
        // it holds literals.
        if (isDdl(sql)) return false
        var i = 0
        while (i < sql.length) {
            // Quoted identifiers are skipped so that a quote inside them is not counted. For
            // example, SELECT "a'b" gives false, while WHERE x = 'y' gives true.
            when (sql[i]) {
                '\'' -> return true
                '[' -> {
                    i = skipPast(sql, i + 1, ']')
                }
                '`' -> {
                    i = skipPast(sql, i + 1, '`')
                }
                '"' -> {
                    i = skipPast(sql, i + 1, '"')
                }
                else -> i++
            }
        }
        return false
    }

    private fun isDdl(sql: String): Boolean {
        return sql.trimStart().startsWith("CREATE", ignoreCase = true)
    }

    // Returns the index just after the closing character, or the end of the string if it is missing
    private fun skipPast(sql: String, from: Int, closing: Char): Int {
        val idx = sql.indexOf(closing, from)
        // If the closing character is missing, the rest of the string is skipped and the scan ends
        // with false.
        return if (idx < 0) sql.length else idx + 1
    }
}
