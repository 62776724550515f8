/*
 * Lets an implementer receive a single resume notification, with no arguments.
 */
package com.lanberix.streamline.navigation

interface FragmentLifecycleCallback {
    fun onResume()
}
