/*
 * Drives ObnotorCameraFxModule and its GlCameraView under Robolectric, checking that props and
 * calls reach GL uniforms, the camera's repeating request, the face and segmentation engines,
 * photo capture, recording and live output. RecordingGles takes the place of the GLES20 statics:
 * it hands out increasing ids, reports every shader, program and framebuffer check as successful,
 * and keeps each uniform's last value under its name for uniform() to read. RecordingSession keeps
 * the last repeating request and whether repeating was stopped. view() attaches the view to a
 * started activity before applying props, and frame() runs one surface setup and draw, then drains
 * the main looper. reset() clears the static state held by the shadows, GlCameraView and
 * FaceLandmarker.found.
 */
package io.obnotor.camerafx

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaFormat
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Rational
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import expo.modules.kotlin.AppContext
import io.obnotor.example.Host.Companion.settle
import java.io.File
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

/** GLES20 as the shadows give it, with each uniform's last value kept by name. */
@Implements(GLES20::class)
class RecordingGles {
  companion object {
    /**
     * Uniform name to its last values. An int uniform is stored as a float, e.g. 1 becomes 1f.
     */
    val uniforms = ConcurrentHashMap<String, FloatArray>()
    /**
     * Returned for GL_EXTENSIONS; empty means no extension is offered.
     */
    var extensions = ""
    private val names = ConcurrentHashMap<Int, String>()
    /**
     * One counter serves textures, framebuffers, shaders, programs and locations, so no two
     * handles are equal. It starts at 1, so no handle is 0.
     */
    private val ids = AtomicInteger(1)

    private fun gen(n: Int, out: IntArray, off: Int) { for (i in 0 until n) out[off + i] = ids.getAndIncrement() }
    /**
     * A value set on a location never handed out by glGetUniformLocation is dropped.
     */
    private fun put(l: Int, vararg v: Float) { names[l]?.let { uniforms[it] = v } }

    /**
     * A name keeps the first location it was given, whatever the program p, so values set through
     * any program land under the same key. The lock makes the lookup and the insert one step, so a
     * name can't end up with two locations.
     */
    @JvmStatic @Implementation fun glGetUniformLocation(p: Int, name: String): Int =
      synchronized(names) { names.entries.firstOrNull { it.value == name }?.key ?: ids.getAndIncrement().also { names[it] = name } }
    @JvmStatic @Implementation fun glUniform1f(l: Int, x: Float) = put(l, x)
    @JvmStatic @Implementation fun glUniform2f(l: Int, x: Float, y: Float) = put(l, x, y)
    @JvmStatic @Implementation fun glUniform3f(l: Int, x: Float, y: Float, z: Float) = put(l, x, y, z)
    @JvmStatic @Implementation fun glUniform4f(l: Int, x: Float, y: Float, z: Float, w: Float) = put(l, x, y, z, w)
    @JvmStatic @Implementation fun glUniform1i(l: Int, x: Int) = put(l, x.toFloat())
    @JvmStatic @Implementation fun glGetString(name: Int): String? = if (name == GLES20.GL_EXTENSIONS) extensions else null
    @JvmStatic @Implementation fun glGenTextures(n: Int, out: IntArray, off: Int) = gen(n, out, off)
    @JvmStatic @Implementation fun glGenFramebuffers(n: Int, out: IntArray, off: Int) = gen(n, out, off)
    @JvmStatic @Implementation fun glCreateShader(type: Int) = ids.getAndIncrement()
    @JvmStatic @Implementation fun glCreateProgram() = ids.getAndIncrement()
    /**
     * Every compile and link status reads 1, so shader setup goes ahead without real GL.
     */
    @JvmStatic @Implementation fun glGetShaderiv(s: Int, p: Int, out: IntArray, off: Int) { out[off] = 1 }
    @JvmStatic @Implementation fun glGetProgramiv(s: Int, p: Int, out: IntArray, off: Int) { out[off] = 1 }
    @JvmStatic @Implementation fun glCheckFramebufferStatus(t: Int) = GLES20.GL_FRAMEBUFFER_COMPLETE
  }
}

/** The camera session, keeping the repeating request it is given. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class RecordingSession {
  companion object {
    @Volatile var request: CaptureRequest? = null
    @Volatile var stopped = false
  }

  @Implementation fun setRepeatingRequest(r: CaptureRequest, cb: CameraCaptureSession.CaptureCallback?, h: Handler?): Int {
    // A new request clears stopped, so a restart after standby reads as running again.
    request = r; stopped = false; return 1
  }

  @Implementation fun stopRepeating() { stopped = true }

  @Implementation fun close() {}
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGles::class, RecordingSession::class])
class ObnotorCameraFxModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val runtime = AppContext(app).apply { install(ObnotorCameraFxModule()) }
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * No limit is passed to settle here, unlike the clip tests.
   */
  private fun call(fn: String, vararg args: Any?) = settle(runtime.call("ObnotorCameraFx", fn, args.toList()))

  private fun uniform(name: String) = RecordingGles.uniforms[name]?.toList()

  private fun view(props: Map<String, Any?> = emptyMap()): GlCameraView {
    val v = runtime.createView("ObnotorCameraFx", activity) as GlCameraView
    activity.setContentView(v)
    runtime.setProps("ObnotorCameraFx", v, props)
    return v
  }

  private fun GlCameraView.frame() {
    onSurfaceCreated(null, null)
    // A 90 x 160 surface is used for every drawn frame.
    onSurfaceChanged(null, 90, 160)
    onDrawFrame(null)
    // Idling the main looper runs anything posted to the main thread before the assertions read
    // state.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** A frame of grey with a white person block at x 16..47, y 40..119. */
  private fun picture() = Bitmap.createBitmap(64, 128, Bitmap.Config.ARGB_8888).apply {
    eraseColor(Color.GRAY)
    for (y in 40 until 120) for (x in 16 until 48) setPixel(x, y, Color.WHITE)
  }

  /**
   * Normalized landmarks: the two eyes sit at y 0.30, forehead above and chin below, and every
   * other point lies on a small ellipse around (0.5, 0.35). dx shifts them all sideways.
   */
  private fun face(dx: Float = 0f) = List(FaceLandmarkerEngine.COUNT) { i ->
    val (x, y) = when (i) {
      FaceLandmarkerEngine.EYE_L -> 0.56f to 0.30f
      FaceLandmarkerEngine.EYE_R -> 0.44f to 0.30f
      FaceLandmarkerEngine.FOREHEAD -> 0.5f to 0.2f
      FaceLandmarkerEngine.CHIN -> 0.5f to 0.45f
      else -> 0.5f + 0.04f * kotlin.math.cos(i.toFloat()) to 0.35f + 0.05f * kotlin.math.sin(i.toFloat())
    }
    NormalizedLandmark.create(x + dx, y, 0f)
  }

  @After
  fun reset() {
    GlCameraView.current = null
    RecordingGles.uniforms.clear()
    RecordingGles.extensions = ""
    // An empty result, so later detections find no face.
    FaceLandmarker.found = FaceLandmarkerResult.create(emptyList(), Optional.empty(), Optional.empty())
  }

  @Test
  fun withoutAViewTheStatusSaysSoAndTheJobsRejectE_NO_VIEW() {
    val status = call("engineStatus").value as Map<*, *>
    assertEquals(false, status["isRunning"])
    assertEquals("no active camera view", status["reason"])
    for (fn in listOf("capturePhoto", "startRecording", "stopRecording")) assertEquals("E_NO_VIEW", call(fn).code)
    assertEquals("E_NO_VIEW", call("startLiveOutput", 1).code)
    // With no view, stopping live output resolves to false instead of rejecting.
    assertEquals(false, call("stopLiveOutput").value)
  }

  @Test
  fun gradeBeautyAndWarpPropsReachTheCompositeUniforms() {
    // A flat array of FxRegions.COUNT numbers in slots of FxRegions.SLOTS. Only entries where i /
    // SLOTS is 1 are set, each taking listOf(...)[i % 8]; all others are 0. uRegion2 is expected
    // to carry the first four of these values.
    val regions = JSONArray(List(FxRegions.COUNT) { i -> if (i / FxRegions.SLOTS == 1) listOf(0.5, 0.1, 0.2, 10.0, 90.0, 0.1, 0.0, 1.0)[i % 8] else 0.0 })
    val v = view(mapOf(
      "beauty" to 0.6, "contrast" to 1.2, "filter" to "mono", "eyeSize" to 0.5, "legs" to 0.3, "devParams" to listOf(1.0, 2.0),
      "debugGate" to 3, "mirrorPreview" to true, "regionGrade" to regions.toString(), "hairShade" to "#ff0000", "backgroundBlur" to 0.8,
    ))
    v.frame()
    assertEquals(listOf(0.6f), uniform("uBeauty"))
    assertEquals(listOf(1.2f), uniform("uContrast"))
    // The "mono" filter name is expected to reach the shader as 3.
    assertEquals(listOf(3f), uniform("uFilter"))
    assertEquals(listOf(0.5f), uniform("w.eyeSize"))
    assertEquals(listOf(0.3f), uniform("w.legs"))
    // The two dev params are padded with zeros to fill the vec4.
    assertEquals(listOf(1f, 2f, 0f, 0f), uniform("uDev0"))
    assertEquals(listOf(3f), uniform("uDebugGate"))
    assertEquals(listOf(1f), uniform("uFlipX"))
    assertEquals(listOf(1f), uniform("uRegionsOn"))
    assertEquals(listOf(0.5f, 0.1f, 0.2f, 10f), uniform("uRegion2"))
    // "#ff0000" becomes normalized RGB (1, 0, 0).
    assertEquals(listOf(1f, 0f, 0f), uniform("uHairShade"))
    assertEquals(listOf(0.8f), uniform("uBackgroundBlur"))
    // The guided filter is refused without half-float targets: the bilateral base runs instead.
    assertEquals(listOf(0f), uniform("uUseGuided"))
    assertEquals(listOf(1f), uniform("uUseBilateral"))
    // Only a draw follows the extension change, so the guided choice is expected to be made again
    // on each draw.
    RecordingGles.extensions = "GL_EXT_color_buffer_half_float"
    v.onDrawFrame(null)
    assertEquals(listOf(1f), uniform("uUseGuided"))
  }

  @Test
  fun cameraPropsReachTheRepeatingRequest() {
    // A front camera with zoom 1 to 4, an exposure step of 1/3 within -6..6, and three fps ranges.
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(chars).apply {
      set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
      set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
      set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
      set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
      set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(24, 30), Range(30, 30)))
    }
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", chars)
    val v = view(mapOf("active" to true, "zoom" to 2.0, "torch" to true, "exposureBias" to 1.0, "aeFpsFloor" to 24))
    v.frame()
    // The props are set but CAMERA isn't granted yet, so the status gives this reason.
    assertEquals("no camera permission", (call("engineStatus").value as Map<*, *>)["reason"])
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // After the grant, active is sent again and the looper idled before the request is read.
    runtime.setProps("ObnotorCameraFx", v, mapOf("active" to true))
    shadowOf(Looper.getMainLooper()).idle()
    val r = RecordingSession.request!!
    assertEquals(2f, r.get(CaptureRequest.CONTROL_ZOOM_RATIO))
    assertEquals(CaptureRequest.FLASH_MODE_TORCH, r.get(CaptureRequest.FLASH_MODE))
    // exposureBias 1.0 divided by the 1/3 step is 3 compensation steps.
    assertEquals(3, r.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
    // With aeFpsFloor 24, the range (24, 30) is expected out of the three on offer.
    assertEquals(Range(24, 30), r.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))
    assertEquals(true, (call("engineStatus").value as Map<*, *>)["isRunning"])
    // Standby is expected to stop the repeating request, which the session shadow records.
    runtime.setProps("ObnotorCameraFx", v, mapOf("standby" to true))
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(RecordingSession.stopped)
    assertEquals("standby", (call("engineStatus").value as Map<*, *>)["reason"])
  }

  @Test
  fun trackingAndDelegatePropsFeedTheEngines() {
    // regionModelPath points at this file. After one analyze the segmenter is expected to report
    // multi-class output.
    val model = File(app.cacheDir, "classes.tflite").apply { writeBytes(ByteArray(16)) }
    val v = view(mapOf(
      "trackMinCutoff" to 1.5, "trackBeta" to 8.0, "trackDCutoff" to 2.0, "trackSnap" to 0.0, "trackPoseSnap" to 3.0, "trackLead" to 0.02,
      "maxFaces" to 2, "faceDelegate" to "cpu", "segDelegate" to "gpu", "regionModelPath" to model.path,
    ))
    v.analyze(picture(), 1_000_000_000L)
    val f = v.face!!
    // The six tracking props are read back from the face engine in the order they were given;
    // trackPoseSnap lands in poseSnapDeg.
    assertEquals(listOf(1.5f, 8f, 2f, 0f, 3f, 0.02f), listOf(f.minCutoff, f.beta, f.dCutoff, f.snap, f.poseSnapDeg, f.lead))
    assertEquals(2, f.slotCount)
    // faceDelegate "cpu" is expected to be reported as pinned.
    assertEquals("pinned cpu", f.delegateVerdict)
    val s = v.seg!!
    assertEquals("gpu", s.delegateMode)
    assertTrue(s.isMulticlass)
    assertEquals(1, s.framesSegmented)
  }

  @Test
  fun analysisGivesTheMaskTheFaceAndTheBodyToTheFrame() {
    // Every detection in this test finds this one face.
    FaceLandmarker.found = FaceLandmarkerResult.create(listOf(face()), Optional.empty(), Optional.empty())
    val v = view(mapOf("faceSlim" to 0.5, "bodySlim" to 0.5))
    v.analyze(picture(), 1_000_000_000L)
    // A second frame, 33 000 000 later in analyze's time units, is analyzed before drawing.
    v.analyze(picture(), 1_033_000_000L)
    v.frame()
    assertEquals(listOf(1f), uniform("uHasMask"))
    assertEquals(listOf(1f), uniform("uHasSkinMask"))
    assertEquals(listOf(1f), uniform("w.enabled"))
    // unit and hwTorso only need to be positive: the face and body sizes reached the warp.
    assertTrue(uniform("w.unit")!![0] > 0f)
    assertTrue(uniform("w.hwTorso")!![0] > 0f)
    assertEquals(1, (call("engineStatus").value as Map<*, *>)["faces"])
    // A photo is drawn whole, so its mask is read where the photo has the person, uncropped.
    runtime.setProps("ObnotorCameraFx", v, mapOf("photo" to "example/person.png"))
    v.frame()
    assertEquals(listOf(1f, 1f), uniform("uMaskMap"))
  }

  @Test
  fun capturePhotoWritesTheComposedFrameInItsFormat() {
    view(mapOf("captureFormat" to "png", "saveMirrored" to true))
    // captureFormat png is expected to give a .png file with content.
    val path = call("capturePhoto").value as String
    assertTrue(path.endsWith(".png"))
    assertTrue(File(path).length() > 0)
  }

  @Test
  fun recordingMixesTheDuetIntoTheMicrophoneAndMuxesBoth() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // This class doesn't install ClipExtractor, so the clip is served by ShadowMediaExtractor from
    // the bytes passed to addTrack.
    val clip = File(app.cacheDir, "theirs.mp4").path
    // 88200 bytes hold 44100 16-bit samples, one second at the format's 44100 Hz mono.
    val theirs = ByteArray(88200) { if (it % 2 == 0) 0xF4.toByte() else 0x01 } // 500, little-endian
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), theirs)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
        for (i in off until off + size) a[i] = if ((i - off) % 2 == 0) 0xE8.toByte() else 0x03 // 1000
        // Each read sleeps, which paces the microphone source instead of returning data at once.
        Thread.sleep(5)
        return size
      }
    })
    view(mapOf("duet" to clip))
    assertEquals(true, call("startRecording").value)
    // A second start while recording is rejected.
    assertEquals("E_RECORD_START", call("startRecording").code)
    Thread.sleep(300)
    val bytes = File(call("stopRecording").value as String).readBytes()
    val mixed = byteArrayOf(0xDC.toByte(), 0x05, 0xDC.toByte(), 0x05, 0xDC.toByte(), 0x05) // 1500
    // Searches the whole output file's bytes for three mixed samples in a row, 1000 + 500 each.
    assertTrue((0 until bytes.size - mixed.size).any { i -> mixed.indices.all { bytes[i + it] == mixed[it] } })
    // A second stop, with nothing recording, is rejected.
    assertEquals("E_RECORD_STOP", call("stopRecording").code)
  }

  @Test
  fun liveOutputPushesComposedFramesToTheCapturersObserver() {
    val v = view()
    val info = call("startLiveOutput", 0).value as Map<*, *>
    // Live output mode 0 is expected to report 360 x 640 at 15 fps.
    assertEquals(listOf(360, 640, 15), listOf(info["width"], info["height"], info["fps"]))
    val got = ArrayList<VideoFrame>()
    // The observer collects every frame pushed to it. Frames are expected only after initialize
    // and startCapture.
    GlCameraView.liveCapturer!!.initialize(null, app, object : CapturerObserver {
      override fun onCapturerStarted(success: Boolean) {}
      override fun onCapturerStopped() {}
      override fun onFrameCaptured(frame: VideoFrame) { got += frame }
    })
    GlCameraView.liveCapturer!!.startCapture(360, 640, 15)
    v.frame()
    assertEquals(1, got.size)
    assertEquals(360, got[0].buffer.width)
    // A second start, given 7, is rejected while output is running.
    assertEquals("E_LIVE_START", call("startLiveOutput", 7).code)
    assertEquals(true, call("stopLiveOutput").value)
    // After the first stop, a second stop resolves to false.
    assertEquals(false, call("stopLiveOutput").value)
  }

  @Test
  fun aNewFaceInAFreedSlotStartsFromItsOwnPoseAndMouth() {
    val engine = FaceLandmarkerEngine(app, delegatePref = "cpu", withPose = true, withShapes = true)
    fun seen(dx: Float, tz: Float, jaw: Float) {
      // An identity pose whose index 14, the z translation in the column-major layout of
      // android.opengl.Matrix, is tz.
      val m = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0); it[14] = tz }
      FaceLandmarker.found = FaceLandmarkerResult.create(listOf(face(dx)),
        Optional.of(listOf(listOf(Category.create(jaw, 0, "jawOpen", "")))), Optional.of(listOf(m)))
    }
    seen(0f, -40f, 0.9f)
    engine.detectInto(picture(), 0L)
    assertTrue(engine.getMouthOpen())
    // A frame with no face frees the slot the first face held.
    FaceLandmarker.found = FaceLandmarkerResult.create(emptyList(), Optional.empty(), Optional.empty())
    engine.detectInto(picture(), 400_000_000L)
    // The new face is shifted by 0.3 with a different depth and a lower jawOpen score.
    seen(0.3f, -40.1f, 0.45f)
    engine.detectInto(picture(), 433_000_000L)
    val pose = FloatArray(16)
    assertTrue(engine.copyPose(engine.primary, pose))
    // The pose is expected to take the new face's z exactly, not a value blended with the earlier
    // -40.
    assertEquals(-40.1f, pose[14], 1e-4f)
    // jawOpen 0.45 is expected to read as closed, with nothing carried over from the earlier 0.9.
    assertFalse(engine.getMouthOpen())
  }

  @Test
  fun theSegmenterStandInGivesThePersonAndRefusesClassesFromTheSelfieModel() {
    val engine = SegmenterEngine(app)
    // One byte per pixel, row-major, for the 64 x 128 picture.
    val out = ByteArray(64 * 128)
    val dims = engine.segmentInto(picture(), out, 1L)!!
    assertEquals(MaskDims(64, 128), dims)
    // Pixel (30, 100) is inside the white block and reads 255. Pixel (30, 10) is above the block
    // and reads 0.
    assertEquals(255, out[100 * 64 + 30].toInt() and 0xFF)
    assertEquals(0, out[10 * 64 + 30].toInt())
    // With the single-mask model, segmentClasses returns null and leaves the reason in lastError.
    assertEquals(null, engine.segmentClasses(picture(), arrayOf(), 2L))
    assertEquals("not a multi-class model: 1 masks", engine.lastError)
  }

  @Test
  fun theExposureLoopTheVeilAndTheMaskHoldFollowTheirRules() {
    val v = view(mapOf("autoFaceExposure" to 1.0, "autoExposureTarget" to 0.5, "faceRawFloor" to 0.05, "exposureHeadroomMax" to 0.3,
      "veilCvOn" to 0.12, "veilCvOff" to 0.18, "veilFade" to 0.5))
    assertFalse(v.exposureStep(0.1f, 0.01f)) // too little skin to trust
    assertTrue(v.exposureStep(0.1f, 0.3f))
    // One step from 0.1 is expected to move the exposure to 0.2.
    assertEquals(0.2f, (call("engineStatus").value as Map<*, *>)["exposureEv"] as Float, 1e-5f)
    v.exposureStep(0.1f, 0.3f)
    assertEquals(0.3f, (call("engineStatus").value as Map<*, *>)["exposureEv"] as Float, 1e-5f) // held at the headroom
    val chroma = { (call("engineStatus").value as Map<*, *>)["gradeChroma"] as Float }
    // veilStep takes the squared spread. veilCvOn 0.12 and veilCvOff 0.18 form a band: 0.10 is
    // below it, 0.16 inside it, and 0.20 above it.
    v.veilStep(0.5f, 0.05f * 0.05f, 0.5f) // spread 0.10: veiled
    assertEquals(0.5f, chroma(), 1e-5f)
    v.veilStep(0.5f, 0.08f * 0.08f, 0.5f) // 0.16: still veiled
    assertEquals(0f, chroma(), 1e-5f)
    v.veilStep(0.5f, 0.1f * 0.1f, 0.5f) // 0.20: clear
    assertEquals(0.5f, chroma(), 1e-5f)
    // With 0.3 as the second argument, a first argument of 0 gives 0.7 and 0.05 already gives 1.
    assertEquals(0.7f, FxMaskHold.alpha(0f, 0.3f), 1e-5f)
    assertEquals(1f, FxMaskHold.alpha(0.05f, 0.3f), 1e-5f)
  }
}
