/*
 * Exposes the injected AudioManager to scripts as a microphone: start begins recording, stop ends
 * it and returns the recorded bytes, and status reports the recorder state as text.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.AudioManager
import com.lanberix.streamline.core.controller.manager.AudioManagerImpl
import com.lanberix.streamline.core.entity.RecordStatus
import com.lanberix.streamline.domain.js.JSEnvironment

import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject

class JSPlasticineMicrophone(private val jsEnvironment: JSEnvironment) {

    private val audioManager: AudioManager = DependencyInjector.getInstance(AudioManagerImpl::class.java)

    /**
     * Returns the same instance; the options are not read.
     */
    fun get(options: NativeObject): JSPlasticineMicrophone {
        return this
    }

    fun get(): JSPlasticineMicrophone {
        return this
    }

    fun start() {
        audioManager.startRecording()
    }

    fun start(func: Function) {
        // The listener is registered before recording starts, so the script function receives the
        // buffer once the recorder reports STOPPED; other status changes are ignored.
        audioManager.setStatusChangeListener(object : AudioManager.StatusChangeListener {

            override fun onChange() {
                if (audioManager.getRecorderStatus() == RecordStatus.STOPPED) {
                    val args = arrayOf<Any?>(audioManager.getBuffer())
                    jsEnvironment.compileFunction(func, args)
                }
            }
        })
        audioManager.startRecording()
    }

    fun stop(): ByteArray {
        // Recording is stopped first so that the returned buffer holds everything recorded up to
        // this call.
        audioManager.stopRecording()
        return audioManager.getBuffer()
    }

    fun getBuffer(): ByteArray {
        return audioManager.getBuffer()
    }

    fun status(): String {
        return audioManager.getRecorderStatus().description
    }
}
