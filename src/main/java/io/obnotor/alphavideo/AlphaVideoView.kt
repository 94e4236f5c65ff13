/*
 * Plays a video with MediaPlayer into a SurfaceTexture owned by a GL renderer, and draws it
 * through a shader in a translucent GLSurfaceView placed on top. Setting source releases any
 * current player and starts a new one that prepares asynchronously. When prepared, the renderer
 * starts showing, onReady fires and the paused state is applied. The renderer creates the texture
 * on the GL thread and posts its Surface to the UI thread, where attach hands it to the current
 * player; a player started later picks it up in start. Each new frame requests a render, and
 * detaching from the window clears source.
 */
package io.obnotor.alphavideo

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.Surface
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Plays a video whose frames hold the colour in the left half and the alpha (as grey) in the right
 * half: the player draws into a texture, and a small shader composes the two halves into one
 * transparent picture.
 */
class AlphaVideoView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onReady by EventDispatcher()
  private val onEnd by EventDispatcher()

  private val renderer = Renderer()
  /**
   * An 8-bit alpha config, a translucent holder and on-top ordering let transparent pixels show
   * what lies behind. Rendering happens only when requested: on a new frame or on stop.
   */
  private val glView = GLSurfaceView(context).apply {
    setEGLContextClientVersion(2)
    setEGLConfigChooser(8, 8, 8, 8, 0, 0)
    holder.setFormat(PixelFormat.TRANSLUCENT)
    setZOrderOnTop(true)
    setRenderer(renderer)
    renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
  }
  private var surface: Surface? = null
  private var player: MediaPlayer? = null
  /**
   * Gates update, since a MediaPlayer may only start or pause after prepareAsync completes.
   */
  private var prepared = false
  /**
   * Keeps a finished video from restarting when paused changes; stop clears it.
   */
  private var ended = false

  init {
    addView(glView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  /** The video's URI or path; null stops the video and clears the view. */
  var source: String? = null
    set(value) {
      // Setting the same value again does not restart playback.
      if (value == field) return
      field = value
      stop()
      if (value != null) start(value)
    }

  var paused = false
    set(value) {
      field = value
      update()
    }

  private fun start(source: String) {
    player = MediaPlayer().apply {
      // Gets the Surface now if the renderer has already produced one; otherwise attach supplies
      // it later.
      surface?.let(::setSurface)
      setOnPreparedListener {
        prepared = true
        renderer.showing = true
        onReady()
        update()
      }
      setOnCompletionListener {
        ended = true
        onEnd()
      }
      setDataSource(context, Uri.parse(source))
      prepareAsync()
    }
  }

  private fun update() {
    val p = player?.takeIf { prepared } ?: return
    // For example, when prepared and not paused, not playing and not ended, it starts.
    if (paused && p.isPlaying) p.pause() else if (!paused && !p.isPlaying && !ended) p.start()
  }

  private fun stop() {
    player?.release()
    player = null
    prepared = false
    ended = false
    renderer.showing = false
    // showing is false, so the requested render clears the view to transparent.
    glView.requestRender()
  }

  private fun attach(newSurface: Surface) {
    // A recreated GL surface brings a new Surface, and the old one is released.
    surface?.release()
    surface = newSurface
    player?.setSurface(newSurface)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    source = null
  }

  private inner class Renderer : GLSurfaceView.Renderer {
    /**
     * Written on the UI thread and read on the GL thread.
     */
    @Volatile var showing = false
    /**
     * 32 bytes hold 8 floats: four corners as (x, y) in triangle-strip order.
     */
    private val quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
      .apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).position(0) }
    private val matrix = FloatArray(16)
    private var program = 0
    private var texture: SurfaceTexture? = null

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
      program = GLES20.glCreateProgram().also {
        GLES20.glAttachShader(it, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(it, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(it)
      }
      val id = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id)
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
      // Each new video frame asks for a render, because the view renders only on request.
      val frames = SurfaceTexture(id).apply { setOnFrameAvailableListener { glView.requestRender() } }
      texture?.release()
      texture = frames
      // Posted so the Surface and player fields are handled on the UI thread.
      post { attach(Surface(frames)) }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) = GLES20.glViewport(0, 0, width, height)

    override fun onDrawFrame(gl: GL10?) {
      GLES20.glClearColor(0f, 0f, 0f, 0f)
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
      val frames = texture ?: return
      // The latest frame is latched on every draw, even while not showing.
      frames.updateTexImage()
      if (!showing) return
      // The texture's transform matrix maps the shader's half-width coordinates into the video
      // frame.
      frames.getTransformMatrix(matrix)
      GLES20.glUseProgram(program)
      val position = GLES20.glGetAttribLocation(program, "aPosition")
      GLES20.glEnableVertexAttribArray(position)
      GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad)
      GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0)
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun shader(type: Int, code: String) = GLES20.glCreateShader(type).also {
      GLES20.glShaderSource(it, code)
      GLES20.glCompileShader(it)
    }
  }

  private companion object {
    const val VERTEX = """
      attribute vec2 aPosition;
      varying vec2 vUv;
      void main() {
        gl_Position = vec4(aPosition, 0.0, 1.0);
        vUv = (aPosition + 1.0) * 0.5;
      }
    """

    // Colour from the left half, alpha from the right half, premultiplied as the compositor wants.
    const val FRAGMENT = """
      #extension GL_OES_EGL_image_external : require
      precision mediump float;
      uniform samplerExternalOES uVideo;
      uniform mat4 uTexMatrix;
      varying vec2 vUv;
      void main() {
        vec3 rgb = texture2D(uVideo, (uTexMatrix * vec4(vUv.x * 0.5, vUv.y, 0.0, 1.0)).xy).rgb;
        float a = texture2D(uVideo, (uTexMatrix * vec4(0.5 + vUv.x * 0.5, vUv.y, 0.0, 1.0)).xy).r;
        gl_FragColor = vec4(rgb * a, a);
      }
    """
  }
}
