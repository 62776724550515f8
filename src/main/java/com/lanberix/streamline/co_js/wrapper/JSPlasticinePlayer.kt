/*
 * Exposes playback on the injected AudioManager to scripts, with each method forwarding to one
 * AudioManager call and status returning the player state's description.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.AudioManager
import com.lanberix.streamline.core.controller.manager.AudioManagerImpl

import org.mozilla.javascript.NativeObject

/**
 * Audio player exposed to scripts.
 */
class JSPlasticinePlayer {

    private val audioManager: AudioManager = DependencyInjector.getInstance(AudioManagerImpl::class.java)

    /**
     * Get player object.
     */
    fun get(options: NativeObject): JSPlasticinePlayer {
        // Returns the same instance; the options are not read.
        return this
    }

    fun get(): JSPlasticinePlayer {
        return this
    }

    /**
     * Play received buffer.
     */
    fun play(buffer: ByteArray) {
        audioManager.play(buffer)
    }

    /**
     * Stop playing.
     */
    fun stop() {
        audioManager.stopPlaying()
    }

    /**
     * Pause playing.
     */
    fun pause() {
        audioManager.pausePlaying()
    }

    /**
     * Resume playing.
     */
    fun resume() {
        audioManager.resumePlaying()
    }

    /**
     * Get player status.
     */
    fun status(): String {
        // Reads the player status through getPlayerStatus, which is a separate call from the
        // getRecorderStatus that the microphone wrapper uses.
        return audioManager.getPlayerStatus().description
    }
}
