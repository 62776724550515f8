package com.lanberix.streamline.utils

import android.content.Context
import android.content.res.Resources
import com.lanberix.streamline.R

/**
 * This object represents helper methods that may be required to get attributes from layouts,
 * strings or other resources
 */
object AttrsUtils {

    @JvmStatic
    fun isTablet(context: Context) : Boolean {
        // A missing isTablet resource counts as not a tablet instead of throwing.
        return try {
            context.resources.getBoolean(R.bool.isTablet)
        } catch(e: Resources.NotFoundException) {
            false
        }
    }

}
