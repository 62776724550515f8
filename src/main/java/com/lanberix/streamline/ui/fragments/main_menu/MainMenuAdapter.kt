/*
 * Flattens a list of MainMenuListItem into RecyclerView rows of three kinds: section headers, menu
 * items and shimmering skeleton placeholders. updateItems rebuilds the whole row list and
 * refreshes every row. updateSelectedItem redraws only the rows whose id enters or leaves the
 * selection. Positions from RecyclerView, including the one handed to the item click listener,
 * index the flattened rows. Because those rows include headers and skeletons, a position can
 * differ from the item's index in the input list. Both listeners are read at tap time, so they may
 * be set before or after rows exist.
 */
package com.lanberix.streamline.ui.fragments.main_menu

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lanberix.streamline.R
import com.lanberix.streamline.core.helper.PreviewHelper
import com.lanberix.streamline.extensions.inflate

import xyz.peridy.shimmerlayout.ShimmerGroup
import xyz.peridy.shimmerlayout.ShimmerLayout

class MainMenuAdapter(private val previewHelper: PreviewHelper) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var onClickListener: OnMainMenuItemClickListener? = null
    private var onStarClickListener: OnStarClickListener? = null
    /**
     * Flattened rows, rebuilt by updateItems. View types, binding and click lookup all index into
     * this list.
     */
    private val entries: MutableList<MenuListEntry> = ArrayList()
    /**
     * Id of the selected item. It stays -1 until updateSelectedItem sets it.
     */
    private var selectedId = -1

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ITEM = 1
        private const val VIEW_TYPE_SKELETON = 2
        private const val SKELETON_COUNT = 4
        /**
         * A single group held in the companion and shared by the skeleton rows of every adapter
         * instance.
         */
        private val shimmerGroup = ShimmerGroup()
    }

    fun setOnItemClickListener(listener: OnMainMenuItemClickListener) {
        onClickListener = listener
    }

    fun setOnStarClickListener(listener: OnStarClickListener) {
        onStarClickListener = listener
    }

    fun updateItems(items: List<MainMenuListItem>) {
        entries.clear()
        for (item in items) {
            val caption = item.caption
            // Example: A with caption "Recent", then B, then C with caption "X" and
            // captionProgress set gives Header("Recent"), Item(copy of A), Item(B) and four
            // Skeletons. That is 7 rows, and C itself gets no row.
            if (!caption.isNullOrEmpty()) {
                if (item.captionProgress) {
                    for (i in 0 until SKELETON_COUNT) {
                        entries.add(MenuListEntry.Skeleton)
                    }
                } else {
                    // showProgress is always false here, because captionProgress must be false to
                    // reach this branch.
                    entries.add(MenuListEntry.Header(caption, item.captionProgress))
                    val itemCopy = MainMenuListItem(item)
                    // The caption is cleared on the copy, not on the caller's item, since the
                    // header row already shows it.
                    itemCopy.caption = null
                    entries.add(MenuListEntry.Item(itemCopy))
                }
            } else {
                entries.add(MenuListEntry.Item(item))
            }
        }
        notifyDataSetChanged()
    }

    fun updateSelectedItem(itemId: Int) {
        if (selectedId == itemId) return

        // A set, because the old and new ids can match the same index and each row needs only one
        // notify.
        val changed = mutableSetOf<Int>()
        entries.forEachIndexed { index, entry ->
            if (entry is MenuListEntry.Item &&
                (entry.item.id == selectedId || entry.item.id == itemId)
            ) {
                changed.add(index)
            }
        }

        selectedId = itemId

        changed.forEach { notifyItemChanged(it) }
    }

    /**
     * The when covers every sealed subclass, so no else branch is needed. onCreateViewHolder and
     * onBindViewHolder depend on these codes.
     */
    override fun getItemViewType(position: Int): Int = when (entries[position]) {
        is MenuListEntry.Header -> VIEW_TYPE_HEADER
        is MenuListEntry.Item -> VIEW_TYPE_ITEM
        is MenuListEntry.Skeleton -> VIEW_TYPE_SKELETON
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            VIEW_TYPE_HEADER -> SectionHeaderViewHolder(
                parent.inflate(R.layout.menu_section_header)
            )
            VIEW_TYPE_SKELETON -> SkeletonMenuItemViewHolder(
                parent.inflate(R.layout.menu_item_skeleton)
            )
            else -> {
                // This branch handles VIEW_TYPE_ITEM. The click lambda reads entries at tap time
                // and ignores positions that no longer hold an Item.
                BottomMenuItemViewHolder(
                    previewHelper,
                    parent.inflate(R.layout.menu_item),
                    { position ->
                        val entry = entries.getOrNull(position)
                        if (entry is MenuListEntry.Item) {
                            onClickListener?.onItemClick(entry.item, position)
                        }
                    },
                    { item ->
                        onStarClickListener?.onStarClick(item)
                    }
                )
            }
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because getItemViewType and onCreateViewHolder pair each entry kind with
        // its holder class.
        when (val entry = entries[position]) {
            is MenuListEntry.Header -> {
                (holder as SectionHeaderViewHolder).bind(entry)
            }
            is MenuListEntry.Item -> {
                (holder as BottomMenuItemViewHolder).bind(
                    entry.item,
                    entry.item.id == selectedId
                )
            }
            is MenuListEntry.Skeleton -> {
                // No binding needed, skeleton is static
            }
        }
    }

    override fun getItemCount(): Int = entries.size

    class SkeletonMenuItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<ShimmerLayout>(R.id.shimmer_layout).setShimmerGroup(shimmerGroup)
        }
    }
}
