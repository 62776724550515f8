/*
 * Routes URLs handed to the strategy: absolute URLs open in an external activity through an
 * ACTION_VIEW intent, and relative URLs are rebuilt against the configured server and shown in
 * CoreAssignmentFragment through the NavigationManager. init must run first, because it supplies
 * the context, the server and the custom object that both paths read. release clears only the
 * context, so later absolute URLs are skipped while relative ones still navigate.
 */
package com.lanberix.streamline.co.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.lanberix.streamline.co.ui.fragments.CoreAssignmentFragment
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.navigation.HandleUrlStrategy
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.navigation.NavigationPage

import java.net.URI
import java.net.URISyntaxException

open class COHandleUrlStrategy(
    protected var navigationManager: NavigationManager,
    protected var configProvider: ConfigProvider) : HandleUrlStrategy {

    protected var context: Context? = null
    /**
     * lateinit means any relative URL or makeAbsoluteUrl call before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var server: String
    protected var customObject: CustomObject? = null

    override fun init(context: Context, server: String, customObject: CustomObject?) {
        this.context = context
        this.server = server
        this.customObject = customObject
    }

    /**
     * A malformed URL makes isAbsoluteUrl throw URISyntaxException, which propagates to the caller
     * before either path runs.
     */
    @Throws(URISyntaxException::class)
    override fun onUrlReceived(url: String) {
        if (isAbsoluteUrl(url)) {
            onAbsoluteUrlReceived(url)
        } else {
            onRelativeUrlReceived(url)
        }
    }

    private fun onAbsoluteUrlReceived(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // NEW_TASK is required because the stored context need not be an Activity; with a null
            // context the launch is silently skipped.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context?.startActivity(intent)
    }

    private fun onRelativeUrlReceived(url: String) {
        val bundle = Bundle(3).apply {
            // "Unknown" is used when there is no custom object or it has no name.
            putString("title", customObject?.name ?: "Unknown")
            putString("url", makeAbsoluteUrl(url))
            putString("server", server)
        }
        val page = NavigationPage.Builder()
            .setArguments(bundle)
            .buildForClass(CoreAssignmentFragment::class.java)
        navigationManager.navigateTo(page)
    }

    /**
     * Keeps the path, query and fragment of the input but replaces its scheme with
     * NetworkHelper.getProtocol(server) and its authority with server, so "/a?b=1" with server
     * "host" becomes that scheme plus "://host/a?b=1".
     */
    fun makeAbsoluteUrl(url: String): String {
        var parsedUrl = Uri.parse(url).buildUpon()
        parsedUrl = parsedUrl.scheme(NetworkHelper.getProtocol(server))
        return parsedUrl.authority(server).build().toString()
    }

    @Throws(URISyntaxException::class)
    fun isAbsoluteUrl(url: String): Boolean {
        val parsedUri = URI(url)
        // java.net.URI counts a URL as absolute only when it has a scheme, so "//host/x" is
        // treated as relative.
        return parsedUri.isAbsolute
    }

    override fun release() {
        this.context = null
    }

}
