/*
 * Draws a summary tile: a background colour plus an optional image, value, text and title, each
 * added only when its part is marked visible. update removes all children and rebuilds them from
 * the COReportSummaryItem, then keeps the item for later layout passes and clicks. Parts with
 * useAlignment are placed by FrameLayout gravity. onLayout moves the other parts to fractions of
 * this view's size. A tap on the value label reports a summary tooltip click only when the item's
 * tooltip is visible.
 */
package com.lanberix.streamline.ui.fragments.co_report.views

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.helper.PreviewHelper
import com.lanberix.streamline.core.helper.PreviewHelperImpl
import com.lanberix.streamline.ui.fragments.co_report.COReportSummaryItem
import com.lanberix.streamline.ui.fragments.co_report.HorizontalAlign
import com.lanberix.streamline.ui.fragments.co_report.SummaryImageItem
import com.lanberix.streamline.ui.fragments.co_report.SummaryTextItem
import com.lanberix.streamline.ui.fragments.co_report.VerticalAlign
import com.lanberix.streamline.ui.utils.LayoutParamsHelper

class COReportSummaryView : FrameLayout {
    /**
     * Null until the first update, so onLayout and value clicks do nothing before then.
     */
    private var coReportSummaryItem : COReportSummaryItem? = null
    /**
     * These views are assigned only when their part is visible; onLayout reads each one only under
     * the same isVisible check, which keeps it from touching an unassigned property.
     */
    private lateinit var titleLabel : TextView
    private lateinit var textLabel: TextView
    private lateinit var valueLabel: TextView
    private lateinit var imageView: ImageView
    val previewHelper: PreviewHelper = DependencyInjector.getInstance(PreviewHelperImpl::class.java)

    constructor(context: Context)
            : super(context)

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs)

    fun update(item: COReportSummaryItem) {
        // Clearing first stops repeated updates from stacking duplicate children.
        removeAllViews()
        coReportSummaryItem = item
        setBackgroundColor(item.backgroundColor)
        // Children are added as image, value, text, title, so later ones draw on top where they
        // overlap.
        if (item.image.isVisible) {
            addImage(item.image)
        }
        if (item.value.isVisible) {
            addValueLabel(item.value)
        }
        if (item.text.isVisible) {
            addTextLabel(item.text)
        }
        if (item.title.isVisible) {
            addTitleLabel(item.title)
        }
    }

    private fun addValueLabel(valueItem: SummaryTextItem) {
        valueLabel = createLabel(valueItem)
        valueLabel.setOnClickListener {
            onValueLabelClick(it) }
        val params = LayoutParamsHelper.createFrame(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, createGravity(valueItem))
        addView(valueLabel, params)
    }

    /**
     * The stored item is read at click time, so the tooltip flag from the latest update decides
     * whether anything happens.
     */
    private fun onValueLabelClick(view: View?) {
        coReportSummaryItem
            ?.let {
                if (it.tooltip.isVisible) {
                    it.eventsListener.onSummaryTooltipClick()
                }
            }
    }

    private fun addTextLabel(textItem: SummaryTextItem) {
        textLabel = createLabel(textItem)
        val params = LayoutParamsHelper.createFrame(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, createGravity(textItem))
        addView(textLabel, params)
    }

    private fun addTitleLabel(titleItem: SummaryTextItem) {
        titleLabel = createLabel(titleItem)
        titleLabel.typeface = Typeface.DEFAULT_BOLD
        val params = LayoutParamsHelper.createFrame(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, createGravity(titleItem))
        addView(titleLabel, params)
    }

    private fun createLabel(textItem: SummaryTextItem): TextView {
        val textView = TextView(context)
        textView.text = textItem.text
        textView.setTextColor(textItem.style.color)
        // The one-argument setTextSize reads the size as scaled pixels (sp).
        textView.setTextSize(textItem.style.fontSize)
        // Single line with an end ellipsis keeps an aligned label from wrapping inside its
        // wrap-content frame.
        textView.setSingleLine()
        textView.ellipsize = TextUtils.TruncateAt.END
        return textView
    }

    private fun createGravity(textItem: SummaryTextItem): Int {
        // Gravity 0 leaves the child at FrameLayout's default top-left, and onLayout later moves
        // it. Example: RIGHT with BOTTOM gives Gravity.END or Gravity.BOTTOM.
        return if (!textItem.useAlignment) 0 else createGravity(textItem.horizontalAlign) or createGravity(textItem.verticalAlign)
    }

    private fun addImage(imageItem: SummaryImageItem) {
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_START
        val params = LayoutParamsHelper.createFrame(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, createGravity(imageItem))
        addView(imageView, params)
        previewHelper.showPreview(imageItem.server, imageView, imageItem.absoluteUrl, false)
    }

    private fun createGravity(imageItem: SummaryImageItem): Int {
        return if (!imageItem.useAlignment) 0 else createGravity(imageItem.horizontalAlign) or createGravity(imageItem.verticalAlign)
    }

    private fun createGravity(horizontalAlign: HorizontalAlign): Int {
        return when (horizontalAlign) {
            HorizontalAlign.LEFT -> Gravity.START
            HorizontalAlign.RIGHT -> Gravity.END
            HorizontalAlign.CENTER -> Gravity.CENTER_HORIZONTAL
        }
    }

    private fun createGravity(verticalAlign: VerticalAlign): Int {
        return when (verticalAlign) {
            VerticalAlign.TOP -> Gravity.TOP
            VerticalAlign.MIDDLE -> Gravity.CENTER_VERTICAL
            VerticalAlign.BOTTOM -> Gravity.BOTTOM
        }
    }

    // Items that don't use alignment are placed at positions relative to this view's size
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The superclass first lays out every child by gravity; the unaligned ones are then placed
        // again on top of that. left and top are in the parent's coordinates, so they are used
        // only to get width and height, and children are placed from this view's own origin.
        super.onLayout(changed, left, top, right, bottom)
        coReportSummaryItem?.let {
            if (it.value.isVisible && !it.value.useAlignment) {
                layoutLabel(valueLabel, it.value, left, top, right, bottom)
            }
            if (it.text.isVisible && !it.text.useAlignment) {
                layoutLabel(textLabel, it.text, left, top, right, bottom)
            }
            if (it.title.isVisible && !it.title.useAlignment) {
                layoutLabel(titleLabel, it.title, left, top, right, bottom)
            }
            if (it.image.isVisible && !it.image.useAlignment) {
                layoutImage(imageView, it.image, left, top, right, bottom)
            }
        }
    }

    private fun layoutLabel(textView: TextView, textItem: SummaryTextItem, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        // UNSPECIFIED in both directions gives the label its natural single-line size, so it is
        // not limited by the space left to the right of x.
        textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // With w = 400, h = 200, relativeX 0.25 and relativeY 0.5, the label's top-left corner is
        // at (100, 100).
        val x = (textItem.relativeX * w).toInt()
        val y = (textItem.relativeY * h).toInt()
        textView.layout(x, y, x + textView.measuredWidth, y + textView.measuredHeight)
    }

    private fun layoutImage(imageView: ImageView, imageItem: SummaryImageItem, left: Int, top: Int, right: Int, bottom: Int) {
        val ww = right - left
        val hh = bottom - top
        // The image box is exactly relativeMaxWidth of the width wide and reaches from y down to
        // the bottom edge. With ww = 400, hh = 200, relativeMaxWidth 0.5 and relativeY 0.25, the
        // box is 200 by 150 at y = 50. FIT_START then scales the image into that box anchored at
        // its top-left.
        val mx = (imageItem.relativeMaxWidth * ww).toInt()
        val x = (imageItem.relativeX * ww).toInt()
        val y = (imageItem.relativeY * hh).toInt()
        imageView.measure(MeasureSpec.makeMeasureSpec(mx, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hh - y, MeasureSpec.EXACTLY))
        imageView.layout(x, y, x + imageView.measuredWidth, y + imageView.measuredHeight)
    }

}
