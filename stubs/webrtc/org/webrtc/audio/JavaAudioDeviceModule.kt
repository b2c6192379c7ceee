// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc.audio

import android.content.Context

/** The audio device module the factory is built with; there is no audio device to open here. */
class JavaAudioDeviceModule private constructor() {
    class Builder internal constructor(context: Context) {
        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean): Builder = this
        fun setUseHardwareNoiseSuppressor(useHardwareNoiseSuppressor: Boolean): Builder = this
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    fun release() {}

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)
    }
}
