// Stand-in for WebRTC's capturer interfaces (the WebRTC SDK is served only as an AAR): what a
// capturer is given and what it reports frames to.
package org.webrtc

import android.content.Context

interface VideoCapturer {
  fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context?, capturerObserver: CapturerObserver?)

  fun startCapture(width: Int, height: Int, framerate: Int)

  fun stopCapture()

  fun changeCaptureFormat(width: Int, height: Int, framerate: Int)

  fun dispose()

  fun isScreencast(): Boolean
}

interface CapturerObserver {
  fun onCapturerStarted(success: Boolean)

  fun onCapturerStopped()

  fun onFrameCaptured(frame: VideoFrame)
}

/** The helper a capturer is initialised with; a pushed-frame capturer uses none of it. */
class SurfaceTextureHelper
