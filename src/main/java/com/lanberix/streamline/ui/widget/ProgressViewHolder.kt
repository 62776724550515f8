/*
 * Holds the progress row view, which EndlessAdapter creates but never binds.
 */
package com.lanberix.streamline.ui.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
