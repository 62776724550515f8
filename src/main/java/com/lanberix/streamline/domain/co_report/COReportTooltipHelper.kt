/*
 * Recognises two shapes of report URL, a grid view and a record edit form, and extracts the model
 * alias plus either the view alias with optional query text or a numeric record id. The is* checks
 * require the whole string to match. The get* parsers must only be called after the matching check
 * succeeds, since group() throws IllegalStateException when find() fails.
 */
package com.lanberix.streamline.domain.co_report

import java.util.regex.Matcher
import java.util.regex.Pattern

object COReportTooltipHelper {
    /**
     * Group 2 is the model alias and group 4 the view part, so "x/co/sales/grid/main?a=1" gives
     * "sales" and "main?a=1".
     */
    private const val VIEW_REGEXP = "(.*/co/)(.+)(/grid/)(.+)"
    /**
     * For example, "x/co/sales/42/edit" gives model alias "sales" in group 2 and record text "42"
     * in group 4.
     */
    private const val FORM_REGEXP = "(.*/co/)(.+)(/)(.+)(/)(edit)"
    private val viewPattern = Pattern.compile(VIEW_REGEXP)
    private val formPattern = Pattern.compile(FORM_REGEXP)

    fun isTooltip(url: String) = isViewTooltip(url) || isFormTooltip(url)

    fun isViewTooltip(url: String) = viewPattern.matcher(url).matches()

    fun isFormTooltip(url: String) = formPattern.matcher(url).matches()

    fun getViewDetails(url: String): ViewDetails {
        val matcher = viewPattern.matcher(url)
        matcher.find()
        val modelAlias = matcher.group(2)
        val viewPart = matcher.group(4)

        // The view alias is the text before the first "?" and the conditions are the text after
        // it, so "main?a=1" gives "main" and "a=1"; without a "?", conditions stays null.
        val viewAlias = if (viewPart.contains("?")) viewPart.substring(0, viewPart.indexOf("?")) else viewPart
        val conditions = if (viewPart.contains("?")) viewPart.substring(viewPart.indexOf("?") + 1) else null

        return ViewDetails(modelAlias, viewAlias, conditions)
    }

    fun getFormDetails(url: String): FormDetails {
        val matcher = formPattern.matcher(url)
        matcher.find()
        val modelAlias = matcher.group(2)
        // Group 4 accepts any text, so a non-numeric segment makes toInt throw
        // NumberFormatException.
        val recordId = matcher.group(4).toInt()
        return FormDetails(modelAlias, recordId)
    }

    class ViewDetails(val modelAlias: String, val viewAlias: String, val conditions: String?)

    class FormDetails(val modelAlias: String, val recordId: Int)
}
