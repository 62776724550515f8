package com.lanberix.streamline.ui.utils.fontawesome

import android.content.Context
import android.graphics.Typeface

/**
 * Typefaces loaded from the app's assets, kept by asset path so each font file is read once.
 * Returns null when the asset cannot be loaded.
 */
object FontCache {

    private val cache = HashMap<String, Typeface>()

    @JvmStatic
    fun get(context: Context, assetPath: String): Typeface? = synchronized(cache) {
        cache[assetPath] ?: try {
            Typeface.createFromAsset(context.applicationContext.assets, assetPath).also { cache[assetPath] = it }
        } catch (e: RuntimeException) {
            null
        }
    }
}
