/*
 * Single entry point that takes a Destination and moves the UI there.
 */
package com.lanberix.streamline.domain.navigation

interface UINavigator {
    fun navigate(destination: Destination)
}
