package io.obnotor.camerafx

import android.content.Context
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame

// VideoCapturer fed with frames pushed by the app instead of a camera.
class FxVideoCapturer : VideoCapturer {
    /**
     * Volatile so values set by start, stop or dispose are seen by whichever thread calls
     * pushFrame.
     */
    @Volatile private var observer: CapturerObserver? = null
    @Volatile private var running = false

    override fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper?,
        context: Context?,
        capturerObserver: CapturerObserver?,
    ) { observer = capturerObserver }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        running = true
        // Always reports success because no capture device is opened.
        observer?.onCapturerStarted(true)
    }

    override fun stopCapture() {
        running = false
        observer?.onCapturerStopped()
    }

    /**
     * Frame size comes from pushed frames, so requested formats are ignored.
     */
    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {}
    override fun isScreencast() = false

    /**
     * After dispose, pushFrame drops every frame because observer is null.
     */
    override fun dispose() { running = false; observer = null }

    // Forwards the frame only while capturing; the caller keeps ownership of it.
    fun pushFrame(frame: VideoFrame) {
        if (running) observer?.onFrameCaptured(frame)
    }

    val isRunning get() = running
}
