/*
 * Opens an authentication URI in a Chrome Custom Tab when a bound session is available, and
 * otherwise in any app that handles a VIEW intent. connect() binds to the Chrome Custom Tabs
 * service, and its callback stores the client, warms it up, creates a session and attaches that
 * session to the shared builder. login() reads this shared state and uses the builder only when
 * the client, the session and the builder are all set. onDestroy() unbinds, clears the state and
 * drops the context reference, so it should come last.
 */
package com.lanberix.streamline.ui.fragments.login

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.domain.Logger

import java.lang.ref.WeakReference

class SSOBuilderImpl(
    context: Context,
    private val logger: Logger,
    private val toastProvider: ToastProvider,
) : SSOBuilder {
    /**
     * The context is held weakly so this object does not keep it from being collected.
     */
    private val contextRef = WeakReference(context)

    // Retrieves the context; throws if it has already been cleared
    private fun getContext(): Context = contextRef.get()!!

    internal var customTabsClient: CustomTabsClient? = null
    internal var session: CustomTabsSession? = null
    private var connection: CustomTabsServiceConnection? = null
    /**
     * The builder is created up front so login() can build an intent once a session is attached;
     * the service callback recreates it if onDestroy() has set it to null.
     */
    internal var builder: CustomTabsIntent.Builder? = CustomTabsIntent.Builder()

    // Bind to the Chrome CustomTabs service
    override fun connect() {
        connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(
                name: ComponentName,
                client: CustomTabsClient,
            ) {
                customTabsClient = client
                // warmup(0) asks the browser to start in advance and passes no flags.
                customTabsClient?.warmup(0)
                // The session callback only logs the extras of each navigation event.
                session = customTabsClient?.newSession(object : CustomTabsCallback() {
                    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                        super.onNavigationEvent(navigationEvent, extras)
                        logger.toInfo(extras?.toString() ?: "extras is null")
                    }
                })
                if (session != null) {
                    if (builder == null) {
                        builder = CustomTabsIntent.Builder()
                        logger.toError("CustomTabsIntent.Builder was null, reinitialized")
                    }
                    // Attaching the session ties tabs launched by login() to this connection.
                    builder!!.setSession(session!!)
                } else {
                    logger.toError("CustomTabsSession is null")
                }
            }

            // With both fields cleared, login() takes the fallback path until the service connects
            // again.
            override fun onServiceDisconnected(componentName: ComponentName) {
                customTabsClient = null
                session = null
            }
        }

        val isServiceBound = CustomTabsClient.bindCustomTabsService(
            getContext(),
            "com.android.chrome",
            connection!!
        )
        // When the bind fails, connection is cleared so that onDestroy() does not unbind a service
        // that was never bound.
        if (!isServiceBound) {
            connection = null
            logger.toError("Failed to bind CustomTabsService. Fallback to default browser.")
        }
    }

    // Launch the SSO URL using CustomTabs or fallback to other browsers
    override fun login(authUri: Uri) {
        // Before the connection callback runs, customTabsClient is still null, so an early login()
        // opens the fallback browser.
        if (customTabsClient != null && session != null && builder != null) {
            try {
                val customTabsIntent = builder!!.build()
                customTabsIntent.launchUrl(getContext(), authUri)
            } catch (e: Exception) {
                logger.toError("Failed to launch CustomTabsIntent: ${e.message}")
                launchFallbackBrowser(authUri)
            }
        } else {
            launchFallbackBrowser(authUri)
        }
    }

    // Fallback method to open a default browser
    private fun launchFallbackBrowser(authUri: Uri) {
        val browserIntent = Intent(Intent.ACTION_VIEW, authUri).apply {
            // NEW_TASK is required when the context is not an Activity, such as an application
            // context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // resolveActivity returns null when no app can handle the URI, and startActivity would
        // then throw, so the user is shown a toast instead.
        if (browserIntent.resolveActivity(getContext().packageManager) != null) {
            getContext().startActivity(browserIntent)
        } else {
            toastProvider.showError("No browser available to handle the URL")
            logger.toError("No browser available to handle the URL: $authUri")
        }
    }

    // Clean up resources
    override fun onDestroy() {
        // Unbinds whenever the bind succeeded, whether or not a client has been received.
        if (connection != null) {
            getContext().unbindService(connection!!)
            connection = null
            customTabsClient = null
            session = null
        }
        customTabsClient = null
        session = null
        builder = null
        // The reference is cleared last because the unbind above still needs the context.
        contextRef.clear()
    }
}
