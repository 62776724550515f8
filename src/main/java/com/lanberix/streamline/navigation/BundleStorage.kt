/*
 * Contract for saving one Bundle and reading it back later.
 */
package com.lanberix.streamline.navigation

import android.os.Bundle

interface BundleStorage {

    fun save(bundle: Bundle)

    fun restore(): Bundle

}
