/*
 * RecyclerView holder whose item view must be a ShimmerLayout, since the cast fails otherwise.
 * Every holder joins the single ShimmerGroup kept in the companion object.
 */
package com.lanberix.streamline.co.ui.fragments.form

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import xyz.peridy.shimmerlayout.ShimmerGroup
import xyz.peridy.shimmerlayout.ShimmerLayout

class ShimmerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    init {
        (itemView as ShimmerLayout).setShimmerGroup(shimmerGroup)
    }

    companion object {
        private val shimmerGroup = ShimmerGroup()
    }
}
