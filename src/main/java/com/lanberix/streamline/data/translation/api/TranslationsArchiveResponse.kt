/*
 * Gson-mapped archive response; link is nullable and stays null when absent.
 */
package com.lanberix.streamline.data.translation.api

import com.google.gson.annotations.SerializedName

data class TranslationsArchiveResponse(@SerializedName("link") val link: String?)
