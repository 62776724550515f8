/*
 * Draws each expandable group as a rounded card: a header item and the children that follow it,
 * each with a shadow, a white fill and a thin border. getItemOffsets adds side insets and vertical
 * gaps at section edges. onDraw paints the shadow and fill under the items. onDrawOver covers the
 * square item corners outside the radius and then strokes the border. Both draw passes walk the
 * visible children with forEachSection, which pairs each header view with the last non-header
 * child before the next header. sectionRect fills one shared RectF, so each result holds only
 * until the next call.
 */
package com.lanberix.streamline.ui.adapter.decorator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanberix.streamline.R
import com.lanberix.streamline.ui.adapter.expandable.ExpandableAdapter

class FormSectionCardDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * Each dp size is multiplied by this. At density 2.0, cardHInset is 32px and cardRadius is
     * 24px.
     */
    private val density = context.resources.displayMetrics.density
    private val cardHInset = (16 * density).toInt()
    private val cardRadius = 12 * density
    private val firstCardTopSpacing = (16 * density).toInt()
    private val sectionVerticalSpacing = (8 * density).toInt()
    private val lastItemBottomPadding = (16 * density).toInt()
    private val strokeWidth = 1.5f * density

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFFFFFFFF.toInt()
    }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0x14000000
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@FormSectionCardDecoration.strokeWidth
        color = 0xFFE2E8F0.toInt()
    }
    private val cornerClipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        // Uses the screen background colour, so the painted corner wedges match what shows around
        // the cards.
        color = ContextCompat.getColor(context, R.color.screen_bg)
    }

    /**
     * The path and rects are reused on every frame, so nothing is allocated while drawing.
     */
    private val cornerPath = Path()

    private val cardRect = RectF()
    private val shadowRect = RectF()
    private val borderRect = RectF()
    private val arcRect = RectF()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        if (pos == RecyclerView.NO_POSITION) return
        val adapter = parent.adapter ?: return

        outRect.left = cardHInset
        outRect.right = cardHInset

        val isHeader = isSectionHeader(adapter, pos)
        val isLastInAdapter = pos == adapter.itemCount - 1
        // pos + 1 past the end reads as not-a-header, so the end of the adapter is checked
        // separately.
        val isLastInSection = isLastInAdapter || isSectionHeader(adapter, pos + 1)

        // Example: header at 0, children at 1 and 2, header at 3. Position 0 gets 16dp on top,
        // position 2 gets 8dp below and position 3 gets 8dp above. That makes a 16dp gap between
        // the two cards.
        if (isHeader) {
            outRect.top = if (pos == 0) firstCardTopSpacing else sectionVerticalSpacing
        } else if (pos == 0) {
            outRect.top = firstCardTopSpacing
        }

        if (isLastInSection) {
            outRect.bottom = if (isLastInAdapter) lastItemBottomPadding else sectionVerticalSpacing
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return

        forEachSection(parent, adapter) { headerView, lastView ->
            val rect = sectionRect(parent, headerView, lastView)
            // An empty or inverted rectangle, for example while items animate, is not drawn.
            if (rect.top >= rect.bottom) return@forEachSection

            // The shadow is 1dp narrower on each side and moved 2dp down, so only a thin band
            // shows below the card.
            shadowRect.set(rect.left + density, rect.top + 2 * density, rect.right - density, rect.bottom + 2 * density)
            canvas.drawRoundRect(shadowRect, cardRadius, cardRadius, shadowPaint)

            // The fill is drawn before the children in onDraw, so the item views appear on top of
            // the white card.
            canvas.drawRoundRect(rect, cardRadius, cardRadius, fillPaint)
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return

        forEachSection(parent, adapter) { headerView, lastView ->
            val rect = sectionRect(parent, headerView, lastView)
            if (rect.top >= rect.bottom) return@forEachSection

            // Paint over the square item corners that stick out of the rounded card
            cornerPath.rewind()
            // Top-left wedge: a line from the corner along the top edge for one radius, then an
            // arc from 270° back to 180° ending at (left, top + radius), closed back to the
            // corner.
            cornerPath.moveTo(rect.left, rect.top)
            cornerPath.lineTo(rect.left + cardRadius, rect.top)
            arcRect.set(rect.left, rect.top, rect.left + 2 * cardRadius, rect.top + 2 * cardRadius)
            cornerPath.arcTo(arcRect, 270f, -90f)
            cornerPath.close()

            // Top-right wedge: the arc starts at 0°, which is the point (right, top + radius), and
            // sweeps back to (right - radius, top).
            cornerPath.moveTo(rect.right - cardRadius, rect.top)
            cornerPath.lineTo(rect.right, rect.top)
            cornerPath.lineTo(rect.right, rect.top + cardRadius)
            arcRect.set(rect.right - 2 * cardRadius, rect.top, rect.right, rect.top + 2 * cardRadius)
            cornerPath.arcTo(arcRect, 0f, -90f)
            cornerPath.close()

            // Bottom-left wedge: the arc starts at 180°, which is the current point, and ends at
            // (left + radius, bottom).
            cornerPath.moveTo(rect.left, rect.bottom - cardRadius)
            arcRect.set(rect.left, rect.bottom - 2 * cardRadius, rect.left + 2 * cardRadius, rect.bottom)
            cornerPath.arcTo(arcRect, 180f, -90f)
            cornerPath.lineTo(rect.left, rect.bottom)
            cornerPath.close()

            // Bottom-right wedge: the arc runs from 90° at (right - radius, bottom) back to
            // (right, bottom - radius).
            cornerPath.moveTo(rect.right, rect.bottom - cardRadius)
            cornerPath.lineTo(rect.right, rect.bottom)
            cornerPath.lineTo(rect.right - cardRadius, rect.bottom)
            arcRect.set(rect.right - 2 * cardRadius, rect.bottom - 2 * cardRadius, rect.right, rect.bottom)
            cornerPath.arcTo(arcRect, 90f, -90f)
            cornerPath.close()

            // Drawn after the children, so it covers any item content inside the corner wedges.
            canvas.drawPath(cornerPath, cornerClipPaint)

            // The border is inset by half the stroke so all of it lies inside the card. At density
            // 2 the stroke is 3px and the inset is 1.5px.
            val half = strokeWidth / 2
            borderRect.set(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half)
            canvas.drawRoundRect(borderRect, cardRadius, cardRadius, strokePaint)
        }
    }

    private inline fun forEachSection(
        parent: RecyclerView,
        adapter: RecyclerView.Adapter<*>,
        block: (headerView: View, lastView: View) -> Unit,
    ) {
        // Child index where the current section starts, or -1 before any start has been found.
        var headerChildIdx = -1

        if (parent.childCount > 0) {
            val first = parent.getChildAt(0)
            if (first != null) {
                val firstPos = parent.getChildAdapterPosition(first)
                // If the first visible child is a group child, its header has scrolled off, so the
                // card still begins at that child's top.
                if (firstPos != RecyclerView.NO_POSITION && !isSectionHeader(adapter, firstPos)) {
                    headerChildIdx = 0
                }
            }
        }

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            if (pos == RecyclerView.NO_POSITION) continue

            // Reaching a header ends the previous section. If the group has no visible children,
            // for example when it is collapsed, the header alone forms the card.
            if (isSectionHeader(adapter, pos)) {
                if (headerChildIdx >= 0) {
                    val headerView = parent.getChildAt(headerChildIdx)
                    val lastView = lastChildBefore(parent, adapter, i, headerChildIdx)
                    if (headerView != null) block(headerView, lastView ?: headerView)
                }
                headerChildIdx = i
            }
        }

        // Ends the last section at the final visible child.
        if (headerChildIdx >= 0) {
            val headerView = parent.getChildAt(headerChildIdx)
            val lastView = lastChildBefore(parent, adapter, parent.childCount, headerChildIdx)
            if (headerView != null) block(headerView, lastView ?: headerView)
        }
    }

    private fun lastChildBefore(parent: RecyclerView, adapter: RecyclerView.Adapter<*>, beforeIndex: Int, afterIndex: Int = -1): View? {
        // Scans backward between the two indices, excluding both. It skips views without an
        // adapter position and headers, and returns null if none are left.
        for (i in beforeIndex - 1 downTo afterIndex + 1) {
            val v = parent.getChildAt(i) ?: continue
            val p = parent.getChildAdapterPosition(v)
            if (p == RecyclerView.NO_POSITION) continue
            if (!isSectionHeader(adapter, p)) return v
        }
        return null
    }

    private fun sectionRect(parent: RecyclerView, headerView: View, lastView: View): RectF {
        val left = (parent.paddingLeft + cardHInset).toFloat()
        val right = (parent.width - parent.paddingRight - cardHInset).toFloat()
        // translationY is included so the card follows item animations. Converting to Int snaps
        // the edge to whole pixels.
        val top = (headerView.top + headerView.translationY).toInt().toFloat()
        val bottom = (lastView.bottom + lastView.translationY).toInt().toFloat()
        cardRect.set(left, top, right, bottom)
        return cardRect
    }

    private fun isSectionHeader(adapter: RecyclerView.Adapter<*>, position: Int): Boolean {
        // Positions out of range count as not-a-header, which lets callers pass pos + 1 at the end
        // of the list.
        if (position < 0 || position >= adapter.itemCount) return false
        return adapter.getItemViewType(position) == ExpandableAdapter.GROUP_VIEW_TYPE
    }
}
