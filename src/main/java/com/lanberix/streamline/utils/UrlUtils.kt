package com.lanberix.streamline.utils

import android.net.Uri

/**
 * Helper methods for making urls point to the mobile version
 */
object UrlUtils {

    /**
     * Makes sure that url is mobile version
     */
    @JvmStatic
    fun makeMobile(url: String) : String {
        return if (isUrlMobile(url)) url else addMobileParameter(url)
    }

    /**
     * Makes sure that url is mobile version and adds mc_params
     *
     * @param mcParams value of the mc_params query parameter, skipped when blank
     *
     */
    @JvmStatic
    fun makeMobile(url: String, mcParams: String) : String {
        return Uri.parse(url).buildUpon().apply {
            if (!isUrlMobile(url)) {
                appendQueryParameter("mobile", "true")
            }
            if (mcParams.isNotBlank()) {
                appendQueryParameter("mc_params", mcParams)
            }
        }.build().toString()
    }

    @JvmStatic
    fun isUrlMobile(url: String) : Boolean {
        // Raw text match, so an encoded or differently cased parameter is not recognised.
        return url.contains("?mobile=true") || url.contains("&mobile=true")
    }

    @JvmStatic
    fun addMobileParameter(url: String?) : String {
        // Always appends, even when mobile=true is already present.
        return Uri.parse(url).buildUpon().apply {
            appendQueryParameter("mobile", "true")
        }.build().toString()
    }
}
