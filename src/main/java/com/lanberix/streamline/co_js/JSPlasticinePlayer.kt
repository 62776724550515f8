/*
 * Lets scripts play a byte buffer through the injected AudioManager and pause, resume, stop or
 * query that playback. Both get overloads return this same instance and ignore any options.
 */
package com.lanberix.streamline.co_js

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.AudioManager
import com.lanberix.streamline.core.controller.manager.AudioManagerImpl

import org.mozilla.javascript.NativeObject

/**
 * @suppress
 */
class JSPlasticinePlayer {
    private val audioManager: AudioManager =
        DependencyInjector.getInstance(AudioManagerImpl::class.java)

    fun get(): JSPlasticinePlayer {
        return this
    }

    fun get(options: NativeObject): JSPlasticinePlayer {
        return this
    }

    fun pause() {
        audioManager.pausePlaying()
    }

    fun play(buffer: ByteArray) {
        audioManager.play(buffer)
    }

    fun resume() {
        audioManager.resumePlaying()
    }

    /**
     * Reports the player's state as its description text, which is separate from the recorder
     * status.
     */
    fun status(): String {
        return audioManager.getPlayerStatus().description
    }

    fun stop() {
        audioManager.stopPlaying()
    }
}
