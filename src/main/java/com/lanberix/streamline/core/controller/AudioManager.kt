/*
 * Declares an audio component that records, exposes a byte buffer and plays from a file path, a
 * URL with an optional JWT, or raw bytes. It also reports player and recorder status and notifies
 * a listener registered through setStatusChangeListener.
 */
package com.lanberix.streamline.core.controller

import com.lanberix.streamline.core.entity.PlayerStatus
import com.lanberix.streamline.core.entity.RecordStatus

interface AudioManager {
    interface StatusChangeListener {
        fun onChange()
    }

    fun startRecording()
    fun stopRecording()
    fun play(filePath: String)
    fun play(fileUrl: String, jwt: String?)
    fun play(buffer: ByteArray)
    fun stopPlaying()
    fun pausePlaying()
    fun resumePlaying()
    fun getBuffer(): ByteArray
    fun getPlayerStatus(): PlayerStatus
    fun getRecorderStatus(): RecordStatus
    fun setStatusChangeListener(listener: StatusChangeListener)
}
