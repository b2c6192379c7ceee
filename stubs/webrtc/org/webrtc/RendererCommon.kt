// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FILL }

    /** Only named by SurfaceViewRenderer.init; this stand-in reports no render events. */
    interface RendererEvents
}
