/*
 * Turns a COReport's JSON data into a COReportSummaryItem with colours, alignment, relative
 * positions, an image URL and a tooltip. create parses the JSON into summaryData, then builds the
 * item and stores the width and height. The text, image and tooltip helpers then read those fields
 * and fill the item. All state lives in mutable fields that each call overwrites, so calls on one
 * instance must not overlap.
 */
package com.lanberix.streamline.ui.fragments.co_report

import android.graphics.Color
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.domain.providers.MultiServerProvider
import com.lanberix.streamline.domain.repository.COReport
import com.lanberix.streamline.utils.Converter
import com.lanberix.streamline.utils.ViewUtils
import java.net.MalformedURLException
import java.net.URL

class COReportSummaryItemCreatorImpl(private val multiServerProvider: MultiServerProvider) : COReportSummaryItemCreator {

    /**
     * A default of 1 leaves coordinates unscaled when the options give no size.
     */
    private var width: Float = 1.0f
    private var height: Float = 1.0f

    private lateinit var summaryItem: COReportSummaryItem
    private lateinit var summaryData: SummaryData

    override fun create(coReport: COReport): COReportSummaryItem {
        summaryData = Converter.fromJSON(SummaryData::class.java, coReport.data)

        val backgroundColor = parseColor(summaryData.options?.backgroundColor)
        val showGrid = summaryData.options?.showGrid ?: false
        val showStock = summaryData.options?.showHighStoock ?: false
        summaryItem = COReportSummaryItem(backgroundColor = backgroundColor, showGrid = showGrid, showHighStock = showStock)

        // These must be set before the text and image parts are built, because those divide x, y
        // and maxWidth by them; for example, x 150 with width 300 gives relativeX 0.5.
        width = summaryData.options?.width ?: 1.0f
        height = summaryData.options?.height ?: 1.0f

        summaryItem.value = createTextItem(summaryData.value)
        summaryItem.text = createTextItem(summaryData.text)
        summaryItem.title = createTextItem(summaryData.title)

        initImage()
        initTooltip()

        return summaryItem
    }

    private fun createTextItem(dataText: SummaryDataText?): SummaryTextItem {
        // A present block is always visible, while alignment is used only when align is given.
        val display = dataText != null
        val verticalAlignIsPresent = dataText?.align != null
        return SummaryTextItem(
            isVisible = display,
            useAlignment = verticalAlignIsPresent,
            horizontalAlign = parseHorizontalAlign(dataText?.align),
            verticalAlign = parseVerticalAlign(dataText?.verticalAlign),
            text = dataText?.text ?: "",
            style = createTextStyleItem(dataText?.style),
            relativeX = dataText?.x?.div(width) ?: 0f,
            relativeY = dataText?.y?.div(height) ?: 0f
        )
    }

    private fun createTextStyleItem(style: SummaryDataTextStyle?): SummaryTextStyleItem {
        return SummaryTextStyleItem(
            color = parseColor(style?.color),
            fontSize = parseFontSize(style?.fontSize)
        )
    }

    private fun initImage() {
        summaryItem.image = SummaryImageItem(
            isVisible = summaryData.image != null,
            useAlignment = summaryData.image?.align != null,
            horizontalAlign = parseHorizontalAlign(summaryData.image?.align),
            verticalAlign = parseVerticalAlign(summaryData.image?.verticalAlign),
            relativeMaxWidth = summaryData.image?.maxWidth?.div(width) ?: 0f,
            relativeX = summaryData.image?.x?.div(width) ?: 0f,
            relativeY = summaryData.image?.y?.div(height) ?: 0f
        )
        // This runs after image is assigned, because it writes server and absoluteUrl into that
        // object.
        initImageUrl()
    }

    /**
     * Null and unrecognised values fall back to LEFT.
     */
    private fun parseHorizontalAlign(align: String?): HorizontalAlign {
        return when (align) {
            "center" -> HorizontalAlign.CENTER
            "right" -> HorizontalAlign.RIGHT
            "left" -> HorizontalAlign.LEFT
            else -> HorizontalAlign.LEFT
        }
    }

    /**
     * Null and unrecognised values fall back to TOP.
     */
    private fun parseVerticalAlign(align: String?): VerticalAlign {
        return when (align) {
            "middle" -> VerticalAlign.MIDDLE
            "bottom" -> VerticalAlign.BOTTOM
            "top" -> VerticalAlign.TOP
            else -> VerticalAlign.TOP
        }
    }

    private fun initImageUrl() {
        try {
            val server = multiServerProvider.getDefaultHost()
            val protocol = NetworkHelper.getProtocol(server)
            // A missing src becomes an empty file part, so the URL points at the server root.
            val url = URL(protocol, server, summaryData.image?.src ?: "")
            summaryItem.image.server = server
            summaryItem.image.absoluteUrl = url.toString()
        } catch (e: MalformedURLException) {
            // An invalid URL leaves the image without server and absolute URL.
        }
    }

    private fun initTooltip() {
        summaryItem.tooltip = SummaryTooltipItem(
            isVisible = summaryData.tooltip != null,
            text = summaryData.tooltip?.text ?: "",
            url = summaryData.tooltip?.url ?: ""
        )
    }

    /**
     * Any exception from ViewUtils.parseColor yields black instead of failing the whole item.
     */
    private fun parseColor(hex: String?): Int {
        return try {
            ViewUtils.parseColor(hex)
        } catch (e: Exception) {
            Color.BLACK
        }
    }

    /**
     * For example, "14px" becomes "14" and then 14.0. Null gives 0, and a string shorter than two
     * characters makes removeRange throw, which is caught and also gives 0.
     */
    private fun parseFontSize(str: String?): Float {
        return try {
            // Strips the last two characters before parsing the number.
            str?.removeRange(str.length - 2, str.length)?.toFloat() ?: 0.0f
        } catch (e: Exception) {
            0.0f
        }
    }
}
