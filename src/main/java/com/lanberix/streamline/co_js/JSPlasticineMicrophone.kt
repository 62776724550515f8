/*
 * Lets scripts record audio through the injected AudioManager. start begins recording, stop ends
 * it and returns the recorded bytes, and status reports the recorder state as its description
 * text. The start overload that takes a script function registers a listener that compiles that
 * function with the buffer once the recorder reports STOPPED. Both get overloads return this same
 * instance and ignore their options.
 */
package com.lanberix.streamline.co_js

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.AudioManager
import com.lanberix.streamline.core.controller.manager.AudioManagerImpl
import com.lanberix.streamline.core.entity.RecordStatus
import com.lanberix.streamline.domain.js.JSEnvironment

import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject

/**
 * @suppress
 */
class JSPlasticineMicrophone(private val jsEnvironment: JSEnvironment) {

    private val audioManager: AudioManager =
        DependencyInjector.getInstance(AudioManagerImpl::class.java)

    fun get(): JSPlasticineMicrophone {
        return this
    }

    fun get(options: NativeObject): JSPlasticineMicrophone {
        return this
    }

    fun getBuffer(): ByteArray {
        return audioManager.getBuffer()
    }

    fun start() {
        audioManager.startRecording()
    }

    fun start(func: Function) {
        // The listener is registered before startRecording, so status changes caused by this
        // recording reach it; changes to any status other than STOPPED are ignored.
        audioManager.setStatusChangeListener(object : AudioManager.StatusChangeListener {
            override fun onChange() {
                if (audioManager.getRecorderStatus() == RecordStatus.STOPPED) {
                    jsEnvironment.compileFunction(func, arrayOf(audioManager.getBuffer()))
                }
            }
        })
        audioManager.startRecording()
    }

    fun status(): String {
        return audioManager.getRecorderStatus().description
    }

    fun stop(): ByteArray {
        // The buffer is read only after stopRecording returns, so it holds what was recorded up to
        // the stop.
        audioManager.stopRecording()
        return audioManager.getBuffer()
    }

}
