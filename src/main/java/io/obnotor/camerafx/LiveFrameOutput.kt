package io.obnotor.camerafx

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.YuvHelper

// Renders the composite into an offscreen framebuffer at a capped frame rate and
// pushes it as I420 frames to the capturer.
internal class LiveFrameOutput(
    width: Int,
    height: Int,
    fps: Int,
    private val capturer: FxVideoCapturer,
) {
    private var width = width
    private var height = height
    /**
     * fps is clamped to 1..60, so 0 cannot divide by zero; 30 gives 33,333,333 ns.
     */
    private val frameIntervalNanos = 1_000_000_000L / fps.coerceIn(1, 60)
    private var nextDueNanos = 0L
    private var fbo = 0
    private var tex = 0
    private var ready = false
    /**
     * Four bytes per RGBA pixel; 640x480 needs 1,228,800 bytes per buffer.
     */
    private var readBuf: ByteBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
    private var flipBuf: ByteBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())

    /** Creates the offscreen color target; returns whether the framebuffer is complete. */
    fun prepare(): Boolean {
        val ids = IntArray(1)
        GLES20.glGenFramebuffers(1, ids, 0); fbo = ids[0]
        GLES20.glGenTextures(1, ids, 0); tex = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null,
        )
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0,
        )
        // An incomplete framebuffer leaves ready false, which turns maybeCapture into a no-op.
        ready = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE
        // Binds framebuffer 0, not whatever was bound before the call.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return ready
    }

    fun release() {
        ready = false
        // A zero id means nothing is held, so a repeated release deletes nothing.
        if (fbo != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
        if (tex != 0) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
        fbo = 0; tex = 0
    }

    fun resize(w: Int, h: Int) {
        // An unchanged size or a side under 2 keeps the current target and buffers.
        if (w == width && h == height || w < 2 || h < 2) return
        val wasReady = ready
        release()
        width = w; height = h
        readBuf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        flipBuf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        // GL objects are recreated only if they existed, and the prior binding is restored because
        // prepare binds 0.
        if (wasReady) {
            val prior = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, prior, 0)
            prepare()
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prior[0])
        }
    }

    // Fixed-period cadence: a capture is due every frameIntervalNanos, with a quarter-period
    // early tolerance and the schedule never lagging more than half a period behind.
    private fun takesFrame(now: Long): Boolean {
        if (now < nextDueNanos - frameIntervalNanos / 4) return false
        // Example at 30 fps: after a 100 ms stall the next capture is due 16.7 ms later, not in a
        // catch-up burst.
        nextDueNanos = maxOf(nextDueNanos, now - frameIntervalNanos / 2) + frameIntervalNanos
        return true
    }

    fun maybeCapture(drawComposite: (Int, Int) -> Unit) {
        // Skips all GL work while unprepared or while the capturer is stopped.
        if (!ready || !capturer.isRunning) return
        val now = System.nanoTime()
        if (!takesFrame(now)) return
        // Render the composite into the offscreen target, read it back and push it,
        // restoring the caller's framebuffer binding.
        val prior = IntArray(1); GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, prior, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glViewport(0, 0, width, height)
        drawComposite(width, height)
        // clear resets the position and limit that pushI420 narrowed to a single row.
        readBuf.clear()
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuf)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prior[0])
        pushI420(now)
    }

    // Flips the bottom-up readback and converts it to I420; libyuv's ABGR is RGBA in byte order.
    private fun pushI420(timestampNanos: Long) {
        val rowBytes = width * 4
        flipBuf.clear()
        for (y in height - 1 downTo 0) {
            // GL rows run bottom-up, so the last readback row becomes the first image row.
            readBuf.limit((y + 1) * rowBytes); readBuf.position(y * rowBytes); flipBuf.put(readBuf)
        }
        flipBuf.flip()
        val i420 = JavaI420Buffer.allocate(width, height)
        try {
            YuvHelper.ABGRToI420(
                flipBuf, rowBytes,
                i420.dataY, i420.strideY, i420.dataU, i420.strideU, i420.dataV, i420.strideV,
                width, height,
            )
            val frame = VideoFrame(i420, 0, timestampNanos)
            capturer.pushFrame(frame)
            // Drops this method's reference; an observer that keeps the frame must hold its own.
            frame.release()
        } catch (t: Throwable) {
            i420.release()
        }
    }
}
