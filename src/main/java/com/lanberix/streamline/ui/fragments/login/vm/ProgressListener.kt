/*
 * Lets a running login report progress changes and completion back.
 */
package com.lanberix.streamline.ui.fragments.login.vm

interface ProgressListener {
    fun onProgressChanged(inProgress: Boolean)
    fun onProgressCompleted()
}
