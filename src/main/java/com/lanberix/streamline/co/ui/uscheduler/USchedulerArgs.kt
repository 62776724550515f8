/*
 * Carries parcelable scheduler arguments under KEY. firstVisibleDay is 0 unless it is given.
 */
package com.lanberix.streamline.co.ui.uscheduler

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class USchedulerArgs(
    val server: String,
    val modelId: Int,
    val viewId: Int,
    val firstVisibleDay: Long = 0
    ): Parcelable {
    companion object {
        const val KEY = "uscheduler_args"
    }
}
