/*
 * Runs a live effects camera. A camera2 preview lands in an external texture, and each GL frame is
 * drawn through blur, smoothing, mask, face-mesh, averaging and composite passes into one target,
 * which is then copied to the screen, a photo file, an H.264/AAC recording and a WebRTC capturer.
 * Three threads share state: the main thread owns the camera device and session; an analysis
 * HandlerThread runs the face and segmentation engines and publishes the mask under maskLock with
 * a version count; the GL thread renders and uploads that mask when the version moves. Prop
 * setters post camera work to the main handler, and the GL helpers cache programs, uniform
 * locations, targets and images by key, so they must run on the GL thread.
 */
package io.obnotor.camerafx

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.opengl.EGL14
import android.opengl.EGLConfig as EGL14Config
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONArray

/**
 * Passed to TRYON_OVER_FS as uShadowSoft with the next constant as uShadowDrop, each frame the
 * try-on layer is laid over the composite; the shader alone gives them their units.
 */
private const val TRYON_SHADOW_SOFT = 0.014f

private const val TRYON_SHADOW_DROP = 0.02f

private const val TAG = "obnotor-camera-fx"

/** OES_texture_half_float's pixel type. */
private const val GL_HALF_FLOAT_OES = 0x8D61

/** Compiles and links a program; 0 (with the log) when either stage fails. */
internal fun glProgram(vs: String, fs: String): Int {
    // Compiles one stage. On a failed compile it logs the driver's info log, deletes the shader
    // and returns 0, so the caller can stop before creating a program.
    fun shader(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        val ok = IntArray(1).also { GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, it, 0) }
        if (ok[0] == 0) { Log.w(TAG, "shader: ${GLES20.glGetShaderInfoLog(s)}"); GLES20.glDeleteShader(s); return 0 }
        return s
    }
    val v = shader(GLES20.GL_VERTEX_SHADER, vs)
    val f = shader(GLES20.GL_FRAGMENT_SHADER, fs)
    // Both stages are compiled before either result is checked, so the log shows errors from both
    // sources when both fail.
    if (v == 0 || f == 0) return 0
    val p = GLES20.glCreateProgram()
    GLES20.glAttachShader(p, v)
    GLES20.glAttachShader(p, f)
    GLES20.glLinkProgram(p)
    val ok = IntArray(1).also { GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, it, 0) }
    // A link failure is logged and the program deleted; callers get 0, and use() caches that 0 per
    // shader pair, so a broken pair is not rebuilt every frame.
    if (ok[0] == 0) { Log.w(TAG, "program: ${GLES20.glGetProgramInfoLog(p)}"); GLES20.glDeleteProgram(p); return 0 }
    return p
}

/** COMP_FS's uFilter for a filter name (the view's `filter`, a clip's look). */
internal fun filterCode(name: String) = when (name) { "warm" -> 1; "cool" -> 2; "mono" -> 3; "vivid" -> 4; else -> 0 }

/** Framebuffer targets, textures and the full-frame quad, for the view and the analysis converter. */
internal object GlTargets {
    /** x, y, u, v for a triangle strip covering the frame. */
    private val quad = floats(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f)

    /**
     * Direct buffer in native byte order, as GLES20 requires for client-side vertex arrays; the
     * position is reset to 0 so glVertexAttribPointer reads from the first float.
     */
    fun floats(vararg v: Float): FloatBuffer =
        ByteBuffer.allocateDirect(v.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(v); position(0) }

    /**
     * The new texture is left bound to [target], and callers rely on that: create() and image()
     * upload into it with the very next call. Linear filtering and clamp-to-edge keep samples at
     * the border from wrapping to the opposite side.
     */
    fun texture(target: Int = GLES20.GL_TEXTURE_2D): Int {
        val id = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        GLES20.glBindTexture(target, id)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return id
    }

    /**
     * The same parameters on GL_TEXTURE_EXTERNAL_OES, the target a SurfaceTexture writes into (the
     * camera picture and the background clip).
     */
    fun externalTexture() = texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)

    /** [fbo, texture] of an RGBA target of [type] (unsigned bytes or half floats). */
    fun create(w: Int, h: Int, type: Int): IntArray {
        val tex = texture()
        // A null data pointer allocates storage without contents; the first pass into the target
        // fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, type, null)
        val fbo = IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }[0]
        // The new framebuffer is left bound, which target() relies on when it attaches a depth
        // renderbuffer right after.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0)
        return intArrayOf(fbo, tex)
    }

    /**
     * Zero ids are skipped, so a Target that was never sized (fbo and tex still 0) can pass
     * through here on its first creation.
     */
    fun delete(fbo: Int, tex: Int) {
        if (fbo != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
        if (tex != 0) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
    }

    /**
     * Four vertices as a strip make two triangles covering clip space from -1 to 1.
     */
    fun drawQuad(program: Int) = draw(program, quad, 4, GLES20.GL_TRIANGLE_STRIP)

    /** The quad's matrix onto the rect [x], [y], [w], [h] of the frame (0..1, y down). */
    fun rect(x: Float, y: Float, w: Float, h: Float) = FloatArray(16).also { m ->
        Matrix.setIdentityM(m, 0)
        // The rect's centre in clip space: for x 0.1, y 0.2, w 0.5, h 0.25 the centre (0.35,
        // 0.325) becomes (-0.3, 0.35), y being flipped because clip space points up.
        Matrix.translateM(m, 0, (x + w / 2) * 2 - 1, 1 - (y + h / 2) * 2, 0f)
        // The quad spans 2 clip units, so scaling by w gives a width of w of the frame; the
        // negative y scale puts the quad's v = 0 corners on the rect's top edge, to match the
        // y-down rect.
        Matrix.scaleM(m, 0, w, -h, 1f)
    }

    /** Draws [count] vertices of x, y, u, v from [buf]; aTexCoord and aFaceUv read the u, v. */
    fun draw(program: Int, buf: FloatBuffer, count: Int, mode: Int) {
        // One interleaved buffer of 16-byte vertices (x, y, u, v). aTexCoord and aFaceUv both read
        // the second pair. An attribute the program does not declare has location -1 and is
        // skipped, so one buffer serves programs that use any subset.
        for ((name, offset) in listOf("aPosition" to 0, "aTexCoord" to 2, "aFaceUv" to 2)) {
            val a = GLES20.glGetAttribLocation(program, name)
            if (a < 0) continue
            // The buffer's position sets the attribute's start in floats, so it must be set before
            // each pointer call; the same buffer is repositioned for every attribute.
            buf.position(offset)
            GLES20.glVertexAttribPointer(a, 2, GLES20.GL_FLOAT, false, 16, buf)
            GLES20.glEnableVertexAttribArray(a)
        }
        GLES20.glDrawArrays(mode, 0, count)
    }
}

/** An H.264 encoder of [width] x [height] frames drawn into its input surface, configured. */
internal fun surfaceEncoder(width: Int, height: Int): MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
    // COLOR_FormatSurface means the encoder takes its frames from createInputSurface() rather than
    // from byte buffers.
    configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        // Bits per second scale with the pixel count: 720 x 1280 gives 5,529,600.
        setInteger(MediaFormat.KEY_BIT_RATE, width * height * 6)
        setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        // One key frame a second at the nominal 30 frames a second.
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
    }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
}

/** An encoder's output into a track of [muxer], added once the encoder names its format. */
internal class EncoderOutput(private val codec: MediaCodec, private val muxer: SyncMuxer) {
    /**
     * -1 until the encoder reports its output format; by the codec's contract that comes before
     * any sample, so writes never see -1.
     */
    private var track = -1
    private val info = MediaCodec.BufferInfo()

    /** Hands the encoder's output to the muxer, waiting up to [timeoutUs] a buffer; true once its stream ended. */
    fun drain(timeoutUs: Long = 0L): Boolean {
        while (true) {
            val i = codec.dequeueOutputBuffer(info, timeoutUs)
            when {
                // The track is added only once the encoder names its format, which carries what
                // the muxer needs for the track.
                i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> track = muxer.addTrack(codec.outputFormat)
                i >= 0 -> {
                    // Codec-config buffers go through with size 0, so their bytes are not written
                    // as a sample.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                    muxer.writeSampleData(track, codec.getOutputBuffer(i)!!, info)
                    codec.releaseOutputBuffer(i, false)
                    // The end-of-stream buffer is written like any other, and only then is true
                    // returned.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
                }
                else -> return false
            }
        }
    }

    /** Drains until the stream ends, for up to two seconds. */
    fun drainToEnd() {
        // Polls with a zero timeout and 1 ms sleeps for up to 2000 ms; it returns quietly if the
        // stream has not ended by then.
        val until = System.currentTimeMillis() + 2000
        while (!drain() && System.currentTimeMillis() < until) Thread.sleep(1)
    }
}

/**
 * The live effects camera view: the project's own GLSurfaceView and renderer. A camera2 preview
 * lands in an external texture; each frame is drawn through the passes that [FxGlShaders] holds
 * (the upright scene, denoise, the blurs, the guided or bilateral base, the person mask, the face
 * mesh's skin mask and face map, the averages that feed the exposure loop, the veil and the levels)
 * into one composite (COMP_FS) at the target size, with the try-on layer and the overlays on top.
 * The composite goes to the screen, to a photo, to the recording's encoder and to the live output.
 * The analysis stream ([FxAnalysisFeed]) feeds [FaceLandmarkerEngine] and [SegmenterEngine], the mask
 * is refined by [FxMatte], and [FxWarpState] is measured from both.
 */
@SuppressLint("ViewConstructor")
class GlCameraView(context: Context) : GLSurfaceView(context), GLSurfaceView.Renderer {
    // ---- props: camera ----------------------------------------------------------------------
    var active = false
        set(v) { field = v; main.post { if (v) openCamera() else closeCamera("inactive") } }
    /**
     * Standby keeps the camera open and only stops or rebuilds the repeating request through
     * updateRequest.
     */
    var standby = false
        set(v) { field = v; main.post { updateRequest() } }
    /**
     * Lens, target size and the analysis props restart the camera only when the value changes, and
     * restartCamera acts only while a device is open or opening.
     */
    var lens = "front"
        set(v) { if (field != v) { field = v; restartCamera() } }
    /**
     * Clamped in updateRequest to the device's zoom-ratio range, or to 1..max digital zoom when it
     * falls back to a centred crop.
     */
    var zoom = 1f
        set(v) { field = v; main.post { updateRequest() } }
    var torch = false
        set(v) { field = v; main.post { updateRequest() } }
    var exposureBias = 0f
        set(v) { field = v; main.post { updateRequest() } }
    var aeFpsFloor = 0
        set(v) { field = v; main.post { updateRequest() } }
    var maxShutterSeconds = 0.0
        set(v) { field = v; main.post { updateRequest() } }
    /**
     * The luma the exposure loop steers the skin mean toward; it is also the composite's
     * uFaceFillTarget.
     */
    var autoExposureTarget = 0.5f
    /**
     * Both the exposure loop's gain and the face-fill amount; 0 or less turns the loop off.
     */
    var autoFaceExposure = 0f
    /**
     * The highest EV the loop may reach while the frame is not blown out; exposureStep lowers it
     * as LEVELS_FS reports more clipping.
     */
    var exposureHeadroomMax = 1f
    /**
     * The least skin weight (the skin mean's alpha) for which the loop takes a step.
     */
    var faceRawFloor = 0.02f
    /**
     * Only the screen copy is mirrored; it also sets uLightFlip for wearables. Photos follow
     * saveMirrored, and recordings and live frames are not flipped.
     */
    var mirrorPreview = true
    var captureFormat = "jpg"
    var saveMirrored = false
    /**
     * A non-empty path closes the camera and draws the still instead; an empty one reopens the
     * camera. Resetting photoLoaded makes renderFrame send the new photo through analysis once.
     */
    var photo = ""
        set(v) { if (field != v) { field = v; photoLoaded = false; if (v.isNotEmpty()) main.post { closeCamera("photo") } else main.post { openCamera() } } }
    var analysisShortSide = FxAnalysisFeed.SHORT_SIDE
        set(v) { if (field != v) { field = v; restartCamera() } }
    /**
     * -1 takes the sensor orientation; any value 0 or above overrides it for the analysis feed.
     */
    var analysisRotation = -1
    /**
     * "gpu" tries the GPU converter first and falls back to the CPU one when that cannot open; any
     * other value uses the CPU one.
     */
    var analysisConvert = "cpu"
        set(v) { if (field != v) { field = v; restartCamera() } }
    /**
     * "readback" opens no analysis stream: renderFrame draws the preview upright and reads it back
     * for the engines.
     */
    var trackerSource = "analysis"
        set(v) { if (field != v) { field = v; restartCamera() } }
    /**
     * A clip path; a recording started while it is set mixes that clip's audio into the
     * microphone's.
     */
    var duet = ""

    // ---- props: beauty and grade ------------------------------------------------------------
    var beauty = 0f
    var skinBeauty = false
    var brightness = 0f
    var contrast = 1f
    var saturation = 1f
    var filter = ""
    var lut = ""
    /**
     * Parsed once per assignment; blank, malformed or out-of-count input gives FxRegions.NONE, so
     * every region is inactive.
     */
    var regionGrade = ""
        set(v) { field = v; regions = FxRegions.parse(v) }
    var autoLevels = 0f
    /**
     * veilCvOn and veilCvOff below form a hysteresis band on the skin's spread; this is the most
     * the grade's colour may move per frame.
     */
    var veilFade = 0.05f
    var veilCvOn = 0.12f
    var veilCvOff = 0.18f
    var clarity = 0f
    var grain = 0f
    var grainSize = 1f
    var vignette = 0f
    var sharpen = 0f
    var noiseClean = 0f
    var denoise = 0f
    /**
     * Chooses both the analysis matte (refineChannels or steadyChannels) and the default smoothing
     * path when smoothingPath is blank.
     */
    var guidedFilter = true
    var guidedEpsilon = 0.01f
    /**
     * "guided", "bilateral" or anything else; a blank value follows guidedFilter, and any other
     * string runs neither, leaving the composite's guided and bilateral inputs at 0.
     */
    var smoothingPath = ""
    var skinTexture = 0f
    var skinReach = 0f
    var lightReach = 0f
    var hairGuard = 0f
    var hairShade = ""
    var makeupAtlas = ""
    var makeupAtlasAmount = 1f
    var morphAtlas = ""
    var morphAtlasAmount = 1f
    var debugMask = false
    var debugFaceUV = false
    var debugGate = 0
    var debugLandmarks = false
    /**
     * The first eight values fill uDev0 and uDev1; missing ones are sent as 0.
     */
    var devParams = FloatArray(0)
    /**
     * Replaces COMP_FS in the composite; if it fails to build, the built-in shader is used for
     * that frame.
     */
    var shaderSource = ""

    /** Face and body reshape amounts, and the geometry they act on. */
    val warp = FxWarpState()

    // ---- props: tracking --------------------------------------------------------------------
    var trackMinCutoff = 0.4f
    /**
     * trackMinCutoff and the four props below are copied onto the face engine before each analysis
     * picture, so a change applies from the next picture.
     */
    var trackBeta = 16f
    var trackDCutoff = 5f
    var trackSnap = 3f
    var trackPoseSnap = 1.7f
    var trackLead = 0f
    /**
     * Changing a face engine option closes and drops the engine; analyze builds a new one with the
     * new options on its next picture.
     */
    var maxFaces = 1
        set(v) { if (field != v) { field = v; face?.close(); face = null } }
    var faceDelegate = "auto"
        set(v) { if (field != v) { field = v; face?.close(); face = null } }
    var faceTriggers = false
        set(v) { if (field != v) { field = v; face?.close(); face = null } }
    /**
     * Same for the segmenter: analyze rebuilds it with the new delegate or model on its next
     * picture.
     */
    var segDelegate = "cpu"
        set(v) { if (field != v) { field = v; seg?.close(); seg = null } }
    var regionModelPath = ""
        set(v) { if (field != v) { field = v; seg?.close(); seg = null } }
    /**
     * Detection runs on every Nth analysis picture (3 runs pictures 0, 3, 6 ...); the readback
     * path also draws only every Nth frame.
     */
    var mlEveryFace = 1
    /**
     * In milliseconds: renderFrame pairs each frame with the face snapshot at or before its
     * timestamp less this lag.
     */
    var pairLag = 0
    /**
     * Binds the newest snapshot and adds its age in seconds to trackLead, instead of pairing by
     * timestamp.
     */
    var pairExtrapolate = false
    /**
     * When the face is lost, the last points and pose are kept, so try-on items stay in place.
     */
    var keepPose = false

    // ---- props: background and person -------------------------------------------------------
    var backgroundBlur = 0f
    var backgroundReplace = 0f
    var backgroundImage = ""
    var backgroundVideo = ""
    /**
     * personCenterX, personCenterY and personScale only matter while a background picture is shown
     * and backgroundReplace is above 0; otherwise uPersonRect is the whole frame.
     */
    var personCenterX = 0.5f
    var personCenterY = 0.5f
    var personScale = 1f
    /**
     * Widens the held skin mask by this many texels of the full frame before the composite reads
     * it; 0 skips the pass.
     */
    var maskExpand = 0f
    /**
     * Passed to FxMaskHold.channels, which turns the points' motion into the four hold weights.
     */
    var maskHold = 0.5f

    // ---- props: try-on ----------------------------------------------------------------------
    var sticker = ""
    var sticker3d = false
    /**
     * "nose", "chin", "mouth" and "eyes" pick their own point; any other value anchors the flat
     * sticker at the forehead.
     */
    var stickerWornOn = "forehead"
    var wearables = ""
    /**
     * Comma-separated OBJ paths parsed into the mesh cache every frame even when not worn, so
     * switching to them does not stall on a file read.
     */
    var preloadWearables = ""
    var tryOnLighting = "studio"
    var tryOnShadow = 0f
    /**
     * Clamped to 1..3: the try-on layer is drawn at that multiple of the frame size per axis.
     */
    var tryOnSupersample = 1
    var headOccluder = true
    var hairFit = true
    var overlayImages = ""
    /**
     * When true, overlays are drawn into the composed frame, so photos, recordings and live frames
     * carry them; when false, they are drawn on the screen only.
     */
    var mediaOverlay = false

    // ---- the composed frame's size ----------------------------------------------------------
    var targetWidth = 720
        /**
         * Changed only through setTargetSize; the composed frame, all half-size targets and the
         * preview size choice follow it.
         */
        private set
    var targetHeight = 1280
        private set

    /**
     * Sizes under 2 are ignored; the camera restarts so startSession can pick a preview size
     * nearer the new shape.
     */
    fun setTargetSize(width: Int, height: Int) {
        if (width < 2 || height < 2) return
        targetWidth = width
        targetHeight = height
        restartCamera()
    }

    // ---- state ------------------------------------------------------------------------------
    private val main = Handler(Looper.getMainLooper())
    /**
     * Started at construction and quit on detach, after the engines have been closed on it.
     */
    private val analysisThread = HandlerThread("fx-analysis").apply { start() }
    private val analysis = Handler(analysisThread.looper)
    /**
     * Read on the GL thread each frame; replaced whole by the regionGrade setter.
     */
    private var regions = FxRegions.NONE
    /**
     * Volatile because camera callbacks, the GL thread and engineStatus callers write and read it
     * from different threads.
     */
    @Volatile private var reason = "inactive"

    // camera (main thread)
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var chars: CameraCharacteristics? = null
    private var previewSurface: Surface? = null
    /**
     * True from the openCamera call until the device callback, so a second open is not started
     * while one is pending.
     */
    private var opening = false
    private var sensorOrientation = 0
    /**
     * A placeholder until startSession picks the real size; texScale and the readback path read
     * it.
     */
    private var previewSize = Size(1280, 720)
    /**
     * Volatile because the analysis handler's callbacks read it while the main thread replaces it.
     */
    @Volatile private var feed: FxAnalysisFeed? = null
    /**
     * The exposure loop's EV, added to exposureBias for the compensation request; exposureStep
     * writes it on the GL thread and updateRequest reads it on the main thread.
     */
    private var loopEv = 0f

    // analysis (analysis thread)
    @Volatile internal var face: FaceLandmarkerEngine? = null
    @Volatile internal var seg: SegmenterEngine? = null
    private val matte = FxMatte()
    private var analysisFrames = 0
    /**
     * Set while a picture is analysed; the GPU feed drains instead of converting, and the readback
     * path skips frames, while it is true.
     */
    @Volatile private var analysisBusy = false
    /**
     * Output buffers handed back to the segmenter each call, so it can fill them rather than
     * allocate new ones.
     */
    private var conf = FloatArray(0)
    private var planes = arrayOf<FloatArray>()
    /**
     * The nose position at the previous analysis picture; the held mask is shifted by the move
     * from here.
     */
    private val nosePrev = FloatArray(2)
    /**
     * Guards maskBytes through maskNose, so the GL thread reads one picture's mask, size, channel
     * count and nose together.
     */
    private val maskLock = Any()
    private var maskBytes: ByteArray? = null
    private var maskW = 0
    private var maskH = 0
    private var maskChannels = 1
    /**
     * Bumped with each published mask; renderFrame uploads the texture only when it differs from
     * maskUploaded.
     */
    private var maskVersion = 0
    /**
     * The nose when that mask was made; the composite shifts the mask by the face's move since
     * then.
     */
    private var maskNose: FloatArray? = null

    // GL (GL thread)
    private var glReady = false
    private var cameraTex = 0
    /**
     * Volatile because openCamera and startSession read it on the main thread after the GL thread
     * creates it.
     */
    @Volatile private var surfaceTexture: SurfaceTexture? = null
    private val stMatrix = FloatArray(16)
    private var frameTs = 0L
    private var viewW = 1
    private var viewH = 1
    /**
     * Programs keyed by the pair of sources, compared by content; a failed build is kept as 0.
     */
    private val programs = HashMap<Pair<String, String>, Int>()
    /**
     * Uniform locations per program id, including -1 for names the program lacks, so GL is asked
     * once per name.
     */
    private val locations = HashMap<Int, HashMap<String, Int>>()
    private var program = 0
    /**
     * The next texture unit for tex(); use() resets it, so each program's samplers start at unit
     * 0.
     */
    private var unit = 0
    /**
     * A named render target; its storage is rebuilt only when its size changes.
     */
    private class Target(val name: String) { var fbo = 0; var tex = 0; var w = 0; var h = 0; var depth = 0 }
    private val targets = HashMap<String, Target>()
    /**
     * Path to [texture, width, height]; a file that fails to decode is kept as zeros, so it is not
     * read again.
     */
    private val images = HashMap<String, IntArray>()
    private var maskTex = 0
    /**
     * -1 forces the first mask to upload, and again after a new context.
     */
    private var maskUploaded = -1
    /**
     * Volatile because the photo setter clears it off the GL thread while renderFrame sets it on
     * the GL thread.
     */
    @Volatile private var photoLoaded = false
    /**
     * COUNT x, y pairs of this frame's primary face in scene uv; ptsPrev holds the last frame that
     * had a face, for FxMaskHold and keepPose.
     */
    private val pts = FloatArray(FaceLandmarkerEngine.COUNT * 2)
    private val ptsPrev = FloatArray(FaceLandmarkerEngine.COUNT * 2)
    private var hasFace = false
    /**
     * False until the held masks have one frame of history; the hold shaders are told with
     * uPrimed, and it resets when the face is lost or changes.
     */
    private var skinPrimed = false
    /**
     * The last nonzero primary face id; a different id means a new person, so the held masks
     * restart.
     */
    private var lastFaceId = 0L
    /**
     * Per-channel hold weights from FxMaskHold for skin, eyes, mouth and lips; the face-map hold
     * uses the largest.
     */
    private val holdAlpha = FloatArray(4)
    private val pose = FloatArray(16)
    private var hasPose = false
    /**
     * Whether the last tracked face had a pose, reused when keepPose stands in for a lost face.
     */
    private var hadPose = false
    /**
     * The auto-levels black and white points and the clipped share, read back from LEVELS_FS;
     * blown also closes the exposure headroom.
     */
    private var levelsLo = 0f
    private var levelsHi = 1f
    private var blown = 0f
    private var veiled = false
    /**
     * The grade's colour amount, from 1 down to 0 while veiled, moved by at most veilFade a frame.
     */
    private var gradeChroma = 1f
    /**
     * Set by exposureStep when the sensor is at its ceiling and the face is still below target;
     * sent as uFaceFill.
     */
    private var faceFill = 0f
    /**
     * Counts rendered frames; it picks the ping-pong held targets, seeds grain and paces the
     * readback path.
     */
    private var frames = 0
    /**
     * The background clip's player, texture and path, rebuilt when backgroundVideo changes.
     */
    private var bgPlayer: MediaPlayer? = null
    private var bgVideoTex = 0
    private var bgTexture: SurfaceTexture? = null
    private var bgVideoPath = ""
    /**
     * Parsed OBJ meshes by path, interleaved 8 floats a vertex.
     */
    private val models = HashMap<String, FloatBuffer>()
    /**
     * Volatile because the props and jobs set these from other threads while onDrawFrame reads
     * them.
     */
    @Volatile private var recording: Recording? = null
    @Volatile private var live: LiveFrameOutput? = null
    /**
     * Four bytes for reading back the single texel of a 1x1 result.
     */
    private val readback = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder())

    init {
        // The context is OpenGL ES 2, which every shader and GLES20 call here assumes.
        setEGLContextClientVersion(2)
        setEGLConfigChooser(RecordableConfigChooser())
        setRenderer(this)
        // The newest view becomes the one the module acts on; attaching does the same again.
        current = this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A reattached view takes current back from any view created since.
        current = this
    }

    override fun onDetachedFromWindow() {
        // The camera is closed first, so no frames arrive while the view goes away.
        closeCamera("detached")
        // Cleared only if no other view has taken over current since.
        if (current === this) current = null
        // Posted, so the engines close after any analysis already queued, and quitSafely lets due
        // messages finish before the thread ends.
        analysis.post { face?.close(); seg?.close(); analysisThread.quitSafely() }
        super.onDetachedFromWindow()
    }

    // =========================================================================================
    // Camera
    // =========================================================================================

    private fun restartCamera() = main.post { if (device != null || opening) { closeCamera("restart"); openCamera() } }

    /**
     * Guards: inactive, already open or opening, or showing a photo returns at once.
     */
    private fun openCamera() {
        if (!active || device != null || opening || photo.isNotEmpty()) return
        // Without the GL texture there is no preview surface; ensureGl posts openCamera again once
        // the texture exists.
        if (surfaceTexture == null) { reason = "no GL surface"; return }
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            reason = "no camera permission"; return
        }
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val want = if (lens == "back") CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
        val ids = manager.cameraIdList
        // The first camera facing the wanted way, or else the first camera of any facing.
        val id = ids.firstOrNull { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == want }
            ?: ids.firstOrNull()
        if (id == null) { reason = "no camera"; return }
        val c = manager.getCameraCharacteristics(id)
        chars = c
        sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        // Set before openCamera so a second call meanwhile returns at the guard.
        opening = true
        reason = "opening camera $id"
        try {
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    opening = false
                    // The view may have gone inactive while the device opened; it is closed at
                    // once and never stored.
                    if (!active) { d.close(); return }
                    device = d
                    startSession(d)
                }

                // Both failures close the device and clear it and the opening flag, so a later
                // active or restart can open again.
                override fun onDisconnected(d: CameraDevice) { d.close(); device = null; opening = false; reason = "camera disconnected" }

                override fun onError(d: CameraDevice, error: Int) { d.close(); device = null; opening = false; reason = "camera error $error" }
            }, main)
        } catch (e: Exception) {
            // Synchronous failures, such as a missing permission or an unknown id, also clear the
            // opening flag.
            opening = false
            reason = "camera: ${e.message}"
        }
    }

    private fun startSession(d: CameraDevice) {
        val c = chars ?: return
        val map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // The camera's size nearest the target's shape, then its length.
        val long = maxOf(targetWidth, targetHeight)
        val short = minOf(targetWidth, targetHeight)
        previewSize = map?.getOutputSizes(SurfaceTexture::class.java)
            ?.minByOrNull { abs(it.width * short - it.height * long).toFloat() / (it.height * long) * 4 + abs(it.width - long).toFloat() / long }
            ?: Size(long, short)
        val st = surfaceTexture ?: return
        // Set before the Surface is made, so the camera writes frames of the chosen size into the
        // texture.
        st.setDefaultBufferSize(previewSize.width, previewSize.height)
        val preview = Surface(st).also { previewSurface = it }
        // The readback path opens no analysis stream, so the session has the preview as its only
        // output.
        if (trackerSource != "readback") feed = openFeed(c)
        val outputs = listOfNotNull(preview, feed?.surface)
        @Suppress("DEPRECATION")
        d.createCaptureSession(outputs, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                // A session configured for a device that has since been closed or replaced is
                // closed and not stored.
                if (device !== d) { s.close(); return }
                session = s
                // The session alone shows nothing; the repeating request from updateRequest starts
                // the frames.
                updateRequest()
            }

            override fun onConfigureFailed(s: CameraCaptureSession) { reason = "session refused" }
        }, main)
    }

    private fun openFeed(c: CameraCharacteristics): FxAnalysisFeed? {
        val gpu = analysisConvert == "gpu"
        val size = FxAnalysisFeed.chooseSize(c, previewSize, analysisShortSide, gpu) ?: return null
        // Orient is built from analysisRotation when set, else from the sensor orientation.
        val orient = Orient.fromRotation(if (analysisRotation >= 0) analysisRotation else sensorOrientation)
        var made: FxAnalysisFeed? = null
        if (gpu) {
            // The GPU callback converts the latest frame only when no analysis is running;
            // otherwise it drains the frame, so pictures are dropped rather than queued.
            made = FxAnalysisFeed.openGpu(size, analysis, analysisShortSide, { r -> analysis.post(r) },
                { why -> Log.w(TAG, "analysis gpu: $why") }) {
                val f = feed
                if (f != null && !analysisBusy) f.convertUprightGpu()?.let { analyze(it, f.lastGpuTs) } else f?.drainGpu()
            }
        }
        // The CPU stream opens when the GPU one was not asked for or failed to open.
        if (made == null) {
            made = FxAnalysisFeed.open(size, analysis, analysisShortSide) { r ->
                val image = r.acquireLatestImage() ?: return@open
                val ts = image.timestamp
                // The image is closed before analyze runs, so the reader's buffer is free again
                // during the slow work.
                val bmp = try { feed?.convertUpright(image) } finally { image.close() }
                if (bmp != null) analyze(bmp, ts)
            }
        }
        // Both paths get the same orientation, set after opening.
        made.orient = orient
        return made
    }

    private fun updateRequest() {
        // Needs an open device, a configured session and its characteristics; any missing one
        // makes this a no-op until the session callback calls again.
        val d = device ?: return
        val s = session ?: return
        val c = chars ?: return
        try {
            // stopRepeating halts frames without closing the session; clearing standby rebuilds
            // the request.
            if (standby) { s.stopRepeating(); reason = "standby"; return }
            // A fresh request each time carries every current prop, so a setter only has to call
            // this.
            val b = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            previewSurface?.let { b.addTarget(it) }
            feed?.let { b.addTarget(it.surface) }
            // The zoom-ratio control needs Android R and a reported range; older devices use the
            // crop region below.
            val zoomRange = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) else null
            if (zoomRange != null) {
                b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom.coerceIn(zoomRange.lower, zoomRange.upper))
            } else c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.let { a ->
                val z = zoom.coerceIn(1f, c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f)
                // A centred crop of the active array: a 4000x3000 array at zoom 2 gives a
                // 2000x1500 window centred on the sensor.
                val w = (a.width() / z).toInt()
                val h = (a.height() / z).toInt()
                b.set(CaptureRequest.SCALER_CROP_REGION, Rect(a.centerX() - w / 2, a.centerY() - h / 2, a.centerX() + w / 2, a.centerY() + h / 2))
            }
            b.set(CaptureRequest.FLASH_MODE, if (torch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
            val step = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat() ?: (1f / 3f)
            val range = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) ?: Range(-6, 6)
            // Bias and loop EV together, in whole device steps: (0.5 + 0.4) / (1/3) = 2.7, rounded
            // to 3, then clamped to the device range.
            b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ((exposureBias + loopEv) / step).roundToInt().coerceIn(range.lower, range.upper))
            // The slowest frame rate allowed: the floor itself, or the rate whose frame fits the shutter ceiling.
            val floor = maxOf(aeFpsFloor, if (maxShutterSeconds > 0) ceil(1 / maxShutterSeconds).toInt() else 0)
            if (floor > 0) {
                // Among ranges whose lower bound reaches the floor, the highest upper bound wins,
                // with ties going to the lowest lower bound: with floor 20, [24,30] beats [30,30],
                // and [15,30] is excluded.
                val fps = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    ?.filter { it.lower >= floor }?.maxWithOrNull(compareBy({ it.upper }, { -it.lower }))
                    ?: Range(floor, maxOf(floor, 30))
                b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps)
            }
            // Results go to the main handler with no callback; failures here land in reason.
            s.setRepeatingRequest(b.build(), null, main)
            reason = "running"
        } catch (e: Exception) {
            reason = "request: ${e.message}"
        }
    }

    private fun closeCamera(why: String) {
        // Each close sits in its own try, so one failure still lets the rest of the teardown run.
        try { session?.close() } catch (_: Exception) {}
        try { device?.close() } catch (_: Exception) {}
        session = null
        device = null
        opening = false
        // The preview Surface is released, but the SurfaceTexture behind it stays for the next
        // session.
        previewSurface?.release()
        previewSurface = null
        // feed is cleared first, so callbacks see null, and its close is posted to the analysis
        // thread so it runs after pictures already queued there.
        feed?.let { f -> feed = null; analysis.post { f.close() } }
        reason = why
    }

    /** The exposure loop: one step toward [autoExposureTarget] from the skin mean; true when the request must follow. */
    internal fun exposureStep(skinLuma: Float, skinWeight: Float): Boolean {
        // Cleared every call, so the fill applies only in frames where the loop is pinned at its
        // ceiling.
        faceFill = 0f
        if (autoFaceExposure <= 0f || skinWeight < faceRawFloor) return false
        // The headroom closes as the frame blows out (LEVELS_FS's third channel).
        val ceiling = exposureHeadroomMax * (1f - ((blown - 0.02f) / 0.08f).coerceIn(0f, 1f))
        // One proportional step: target 0.5, skin 0.3, gain 1 moves loopEv up 0.1; the result is
        // clamped to [-2, ceiling].
        val next = (loopEv + (autoExposureTarget - skinLuma) * autoFaceExposure * 0.5f).coerceIn(-2f, ceiling)
        // Where the sensor cannot take the face further, the composite's fill lifts it the rest of the way.
        if (next >= ceiling && skinLuma < autoExposureTarget) faceFill = autoFaceExposure
        // The request follows only when the compensation it asks for changes by a whole step.
        val step = chars?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat() ?: (1f / 3f)
        // The caller posts updateRequest only on true. With step 1/3 and bias 0, going from loopEv
        // 0.1 (0.3, rounds to 0) to 0.2 (0.6, rounds to 1) changes the step and returns true.
        val before = ((exposureBias + loopEv) / step).roundToInt()
        loopEv = next
        return ((exposureBias + loopEv) / step).roundToInt() != before
    }

    /** The veil: a skin spread over mean under [veilCvOn] veils, over [veilCvOff] clears; the grade's colour fades by [veilFade] a frame. */
    internal fun veilStep(mean: Float, variance: Float, weight: Float) {
        // The state changes only with enough skin weight and a mean above 0.02, so the ratio below
        // never divides by zero.
        if (weight > 0.01f && mean > 0.02f) {
            // Coefficient of variation: the skin's standard deviation over its mean.
            val cv = sqrt(variance) / mean
            // Between veilCvOn and veilCvOff the state holds, so a spread wavering near one
            // threshold does not flicker.
            if (!veiled && cv < veilCvOn) veiled = true else if (veiled && cv > veilCvOff) veiled = false
        }
        val goal = if (veiled) 0f else 1f
        // With veilFade 0.05, gradeChroma moves from 1 to 0 over twenty frames.
        gradeChroma += (goal - gradeChroma).coerceIn(-veilFade, veilFade)
    }

    // =========================================================================================
    // Analysis (analysis thread)
    // =========================================================================================

    /** One upright analysis picture: faces, then the person mask, refined and kept for the next frames. */
    internal fun analyze(bmp: Bitmap, tsNs: Long) {
        // Cleared in finally, so an exception or an early return never leaves the feed gated.
        analysisBusy = true
        try {
            // The same crop the composite uses maps the analysis picture's coordinates to the
            // scene's.
            val mapX = texScale()[0]
            val mapY = texScale()[1]
            // Built on first use and again after a face prop dropped the engine.
            val f = face ?: FaceLandmarkerEngine(context, maxFaces = maxFaces, delegatePref = faceDelegate,
                withPose = true, withShapes = faceTriggers).also { face = it }
            f.minCutoff = trackMinCutoff
            f.beta = trackBeta
            f.dCutoff = trackDCutoff
            f.snap = trackSnap
            f.poseSnapDeg = trackPoseSnap
            f.lead = trackLead
            // With mlEveryFace 3, detection runs on pictures 0, 3, 6 ...; segmentation below runs
            // on every picture.
            if (mlEveryFace <= 1 || analysisFrames % mlEveryFace == 0) f.detectInto(bmp, tsNs, false, mapX, mapY)
            analysisFrames++
            val s = seg ?: SegmenterEngine(context, modelFile = regionModelPath.ifBlank { null }, delegateMode = segDelegate)
                .also { seg = it }
            val ms = tsNs / 1_000_000L
            val nose = FloatArray(2)
            val haveNose = f.copyContour(intArrayOf(FaceLandmarkerEngine.NOSE), nose)
            // Multiclass models give one plane per class; otherwise the single confidence plane
            // stands as one channel. A null result returns early, and the previous mask stays
            // published.
            val (dims, chans) = if (s.isMulticlass) {
                s.segmentClasses(bmp, planes, ms)?.also { planes = it.second } ?: return
            } else {
                val r = s.segmentConfidence(bmp, conf, ms) ?: return
                conf = r.second
                r.first to arrayOf(r.second)
            }
            val w = dims.width
            val h = dims.height
            val argb = IntArray(w * h)
            (if (bmp.width == w && bmp.height == h) bmp else Bitmap.createScaledBitmap(bmp, w, h, true)).getPixels(argb, 0, w, 0, 0, w, h)
            val out = ByteArray(w * h * chans.size)
            // The held mask follows the face: shifted by the nose's move since the last picture, in mask pixels.
            val sx = if (haveNose) (nose[0] - nosePrev[0]) * mapX * w else 0f
            val sy = if (haveNose) (nose[1] - nosePrev[1]) * mapY * h else 0f
            if (haveNose) nose.copyInto(nosePrev)
            if (guidedFilter) matte.refineChannels(argb, chans, w, h, out, tsNs, sx, sy)
            else matte.steadyChannels(argb, chans, w, h, out, tsNs, sx, sy)
            // A new array is published each time and never written again, so the GL thread may
            // keep using its copy after leaving the lock.
            synchronized(maskLock) {
                maskBytes = out; maskW = w; maskH = h; maskChannels = chans.size; maskVersion++
                maskNose = if (haveNose) nose else null
            }
        } finally {
            analysisBusy = false
        }
    }

    // =========================================================================================
    // GL (GL thread)
    // =========================================================================================

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // A new context invalidates every id, so the caches are emptied rather than deleted and
        // glReady is reset, letting ensureGl build the camera texture again.
        glReady = false
        programs.clear()
        locations.clear()
        targets.clear()
        images.clear()
        maskUploaded = -1
        ensureGl()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewW = width
        viewH = height
    }

    override fun onDrawFrame(gl: GL10?) {
        // onDrawFrame then copies the composite to the screen, draws screen-only overlays and
        // feeds the recording and the live output, in that order.
        ensureGl()
        val out = renderFrame()
        bindTarget(null, viewW, viewH)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // The screen copy is the only place mirrorPreview flips; setup runs after pass sets uFlipX
        // to 0, so this value wins.
        pass(FxGlShaders.COPY_FS, null, viewW, viewH) { tex("uTex", out.tex); u("uFlipX", if (mirrorPreview) 1f else 0f) }
        if (!mediaOverlay) drawOverlays()
        recording?.let { drawIntoRecording(it, out) }
        // bind = false because maybeCapture has already bound its framebuffer and viewport at the
        // size it asks for.
        live?.maybeCapture { w, h -> pass(FxGlShaders.COPY_FS, null, w, h, bind = false) { tex("uTex", out.tex); u("uFlipX", 0f) } }
    }

    private fun ensureGl() {
        if (glReady) return
        glReady = true
        // A new SurfaceTexture replaces any old one, so the camera's next session writes into this
        // context's texture.
        cameraTex = GlTargets.externalTexture()
        surfaceTexture?.release()
        surfaceTexture = SurfaceTexture(cameraTex)
        // Posted to the main thread, where the camera state lives; openCamera's guards make it a
        // no-op when a device is already open or opening.
        main.post { openCamera() }
    }

    private fun texScale(): FloatArray {
        // The camera picture, upright, filled into the target: a centre crop on the wider axis.
        // The photo is drawn whole, and its mask and landmarks are cut from it: no crop.
        if (photo.isNotEmpty()) return floatArrayOf(1f, 1f)
        // A 90 or 270 degree sensor delivers the picture sideways, so its aspect is taken with
        // width and height swapped.
        val turned = sensorOrientation % 180 == 90
        val camAspect = if (turned) previewSize.height.toFloat() / previewSize.width else previewSize.width.toFloat() / previewSize.height
        val outAspect = targetWidth.toFloat() / targetHeight
        // The share of the upright camera picture kept per axis. A 1280x720 preview on a 90 degree
        // sensor gives 0.5625: a 720x1280 target keeps [1, 1]; a 1080x1080 target keeps [1,
        // 0.5625].
        return if (camAspect > outAspect) floatArrayOf(outAspect / camAspect, 1f) else floatArrayOf(1f, camAspect / outAspect)
    }

    private fun use(vs: String, fs: String) {
        // Building a program happens once per source pair, and a failed build is stored as 0 too.
        program = programs.getOrPut(vs to fs) { glProgram(vs, fs) }
        GLES20.glUseProgram(program)
        unit = 0
    }

    private fun loc(name: String) = locations.getOrPut(program) { HashMap() }.getOrPut(name) { GLES20.glGetUniformLocation(program, name) }

    /**
     * The vararg count picks vec1 to vec4 or a 4x4 matrix; any other count sets nothing.
     */
    private fun u(name: String, vararg v: Float) {
        val l = loc(name)
        when (v.size) {
            1 -> GLES20.glUniform1f(l, v[0])
            2 -> GLES20.glUniform2f(l, v[0], v[1])
            3 -> GLES20.glUniform3f(l, v[0], v[1], v[2])
            4 -> GLES20.glUniform4f(l, v[0], v[1], v[2], v[3])
            16 -> GLES20.glUniformMatrix4fv(l, 1, false, v, 0)
        }
    }

    private fun ui(name: String, v: Int) = GLES20.glUniform1i(loc(name), v)

    /**
     * Each call takes the next unit, so sampler order within a program follows call order.
     */
    private fun tex(name: String, id: Int, target: Int = GLES20.GL_TEXTURE_2D) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(target, id)
        ui(name, unit++)
    }

    /**
     * Half-float and depth take effect only when the target is created or resized, and the fbo
     * created here stays bound for the depth attachment.
     */
    private fun target(name: String, w: Int, h: Int, half: Boolean = false, depth: Boolean = false): Target {
        val t = targets.getOrPut(name) { Target(name) }
        if (t.w != w || t.h != h) {
            GlTargets.delete(t.fbo, t.tex)
            val ids = GlTargets.create(w, h, if (half) GL_HALF_FLOAT_OES else GLES20.GL_UNSIGNED_BYTE)
            t.fbo = ids[0]; t.tex = ids[1]; t.w = w; t.h = h
            if (depth) {
                t.depth = IntArray(1).also { GLES20.glGenRenderbuffers(1, it, 0) }[0]
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, t.depth)
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, w, h)
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, t.depth)
            }
        }
        return t
    }

    private fun bindTarget(t: Target?, w: Int, h: Int) {
        // A null target binds the default framebuffer, the view's surface or whichever EGL surface
        // is current.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t?.fbo ?: 0)
        GLES20.glViewport(0, 0, w, h)
    }

    /** One full-frame pass of [fs] into [out] (the bound framebuffer when null). */
    private fun pass(fs: String, out: Target?, w: Int = out?.w ?: viewW, h: Int = out?.h ?: viewH,
                     vs: String = FxGlShaders.QUAD_VS, bind: Boolean = true, setup: () -> Unit) {
        if (bind) bindTarget(out, w, h)
        use(vs, fs)
        // QUAD_VS passes start unflipped; a setup block can still set uFlipX after this.
        if (vs === FxGlShaders.QUAD_VS) u("uFlipX", 0f)
        setup()
        GlTargets.drawQuad(program)
    }

    /** A texture from an image file, loaded once per path; 0 when it cannot be read. */
    private fun image(path: String, flip: Boolean = false): IntArray {
        // A blank path gives zeros without touching the cache.
        if (path.isBlank()) return intArrayOf(0, 0, 0)
        return images.getOrPut(path) {
            // A decode failure caches zeros, so the file is not read again until the GL context is
            // rebuilt.
            var bmp = BitmapFactory.decodeFile(path.removePrefix("file://")) ?: return@getOrPut intArrayOf(0, 0, 0)
            // [flip]: the top row at v = 1, as the scene stands.
            if (flip) bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, android.graphics.Matrix().apply { postScale(1f, -1f) }, false)
            val t = GlTargets.texture()
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
            // The bitmap is recycled once uploaded; only its size is kept beside the texture.
            intArrayOf(t, bmp.width, bmp.height).also { bmp.recycle() }
        }
    }

    /**
     * Separable blur: a horizontal pass into "<name>.h", then a vertical one into name. Extra
     * rounds blur the result again. The first round also shrinks the source to [w] x [h]: bgBlur
     * at a 720x1280 target runs four passes at 90x160.
     */
    private fun blur(src: Int, name: String, w: Int, h: Int, rounds: Int): Target {
        var t = src
        val a = target("$name.h", w, h)
        val b = target(name, w, h)
        repeat(rounds) {
            pass(FxGlShaders.BLUR_FS, a) { tex("uTex", t); u("uTexel", 1f / w, 0f) }
            pass(FxGlShaders.BLUR_FS, b) { tex("uTex", a.tex); u("uTexel", 0f, 1f / h) }
            t = b.tex
        }
        return b
    }

    /** A weighted 64x64 mean reduced to one texel (AVG_REDUCE_FS) and held in time (AVG_EMA_FS). */
    private fun mean(name: String, fs: String, setup: () -> Unit): Target {
        // The weighted mean starts as a 64x64 image written by [fs].
        val head = target("$name.64", 64, 64)
        pass(fs, head, setup = setup)
        var src = head
        // Each reduction shrinks by 4 per axis, 64 to 16 to 4 to 1, and the first one is told with
        // uStraight 0 that it reads the weighted head.
        for (size in intArrayOf(16, 4, 1)) {
            val t = target("$name.$size", size, size)
            val from = src
            pass(FxGlShaders.AVG_REDUCE_FS, t) { tex("uTex", from.tex); u("uStep", 1f / from.w, 1f / from.h); u("uStraight", if (from === head) 0f else 1f) }
            src = t
        }
        // Two 1x1 targets swap roles each frame: the one written now is read as the previous mean
        // next frame, so history survives without a copy.
        val held = target("$name.held${frames % 2}", 1, 1)
        val prev = target("$name.held${(frames + 1) % 2}", 1, 1)
        pass(FxGlShaders.AVG_EMA_FS, held) {
            tex("uFresh", src.tex); tex("uPrev", prev.tex); u("uAlpha", 0.2f); u("uPrimed", if (frames > 0) 1f else 0f); u("uMinStep", 1f / 255f)
        }
        return held
    }

    private fun readPixel(): FloatArray {
        // Reads the single texel at the origin of whatever is bound, so a pass into a 1x1 target
        // must come right before.
        readback.clear()
        GLES20.glReadPixels(0, 0, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readback)
        return FloatArray(4) { (readback.get(it).toInt() and 0xFF) / 255f }
    }

    /** Draws the current camera frame through every pass; the composed frame's target. */
    private fun renderFrame(): Target {
        val w = targetWidth
        val h = targetHeight
        val scale = texScale()
        // Counted first, so everything keyed on frames in this call sees the new count.
        frames++
        val st = surfaceTexture
        // updateTexImage latches the newest camera frame; on failure the previous one is drawn
        // again.
        try { st?.updateTexImage(); st?.getTransformMatrix(stMatrix); frameTs = st?.timestamp ?: 0L } catch (e: Exception) { Log.w(TAG, "frame: ${e.message}") }
        // Photo mode gets no camera timestamps, so the clock stands in for face pairing and the
        // denoise history.
        if (frameTs == 0L) frameTs = System.nanoTime()

        // The scene: the camera picture upright and cropped to the target, or the still photo.
        val scene = target("scene", w, h)
        if (photo.isNotEmpty()) {
            val p = image(photo, flip = true)
            // The first frame that loads the photo also sends it once through analyze, so faces
            // and the mask come from the still.
            if (!photoLoaded && p[0] != 0) {
                photoLoaded = true
                BitmapFactory.decodeFile(photo.removePrefix("file://"))?.let { b -> analysis.post { analyze(b, System.nanoTime()) } }
            }
            pass(FxGlShaders.COPY_FS, scene) { tex("uTex", p[0]) }
        } else {
            pass(FxGlShaders.OES_FS, scene, vs = FxGlShaders.OES_VS) {
                tex("sTexture", cameraTex, GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
                u("uStMatrix", *stMatrix); u("uTexScale", scale[0], scale[1]); u("uMirror", 0f)
            }
            // Reads the scene's camera texture right after the upright pass, when the readback
            // path is on.
            if (trackerSource == "readback") readbackForAnalysis()
        }
        var sceneTex = scene.tex
        if (denoise > 0f) {
            val history = target("history", w, h)
            val clean = target("denoised", w, h)
            // Temporal denoise against the previous cleaned frame; the first frames have no
            // history and use the scene itself.
            pass(FxGlShaders.DENOISE_FS, clean) { tex("uScene", scene.tex); tex("uHistory", if (frames > 1) history.tex else scene.tex); u("uStrength", denoise) }
            // The history is copied from the output, because a pass cannot read and write the same
            // texture.
            pass(FxGlShaders.COPY_FS, history) { tex("uTex", clean.tex) }
            sceneTex = clean.tex
        }

        // The fine Gaussian (beauty's base) and the coarse one (bokeh, clarity, shading, levels).
        val fine = blur(sceneTex, "blur", w / 2, h / 2, 1)
        val coarse = blur(sceneTex, "bgBlur", w / 8, h / 8, 2)
        val path = smoothingPath.ifBlank { if (guidedFilter) "guided" else "gaussian" }
        // The guided filter needs half-float targets: without them it is refused and the bilateral runs.
        val halfFloat = GLES20.glGetString(GLES20.GL_EXTENSIONS)?.contains("GL_EXT_color_buffer_half_float") == true
        // So "guided" runs the guided filter only with half-float colour buffers, "guided" without
        // them and "bilateral" both run the bilateral, and any other path runs neither.
        val useGuided = path == "guided" && halfFloat
        val useBilateral = path == "bilateral" || (path == "guided" && !halfFloat)
        var guided = 0
        var bilateral = 0
        if (useGuided) {
            val stats = target("guided.stats", w / 2, h / 2, half = true)
            val box = target("guided.box", w / 2, h / 2, half = true)
            val boxH = target("guided.boxh", w / 2, h / 2, half = true)
            val coeff = target("guided", w / 2, h / 2, half = true)
            pass(FxGlShaders.GUIDED_STATS_FS, stats) { tex("uTex", sceneTex) }
            // Targets are half size, so one of their texels is 2/w of the frame; the box is
            // applied horizontally, then vertically.
            pass(FxGlShaders.GUIDED_BOX_FS, boxH) { tex("uTex", stats.tex); u("uTexel", 2f / w, 0f) }
            pass(FxGlShaders.GUIDED_BOX_FS, box) { tex("uTex", boxH.tex); u("uTexel", 0f, 2f / h) }
            pass(FxGlShaders.GUIDED_COEFF_FS, coeff) { tex("uTex", box.tex); u("uTexel", 2f / w, 2f / h); u("uEpsilon", guidedEpsilon) }
            guided = coeff.tex
        } else if (useBilateral) {
            val a = target("bilateral.h", w / 2, h / 2)
            val b = target("bilateral", w / 2, h / 2)
            pass(FxGlShaders.BILATERAL_FS, a) { tex("uTex", sceneTex); u("uTexel", 2f / w, 0f); u("uRange", 0.05f) }
            pass(FxGlShaders.BILATERAL_FS, b) { tex("uTex", a.tex); u("uTexel", 0f, 2f / h); u("uRange", 0.05f) }
            bilateral = b.tex
        }

        // The person mask, from the analysis; refit to this frame's picture when the regions ask for it.
        var mw = 0; var mh = 0; var mc = 1; var mask: ByteArray? = null; var mNose: FloatArray? = null
        synchronized(maskLock) {
            // The local copies let the mask be used outside the lock; the published array is not
            // written again once published.
            if (maskBytes != null) { mask = maskBytes; mw = maskW; mh = maskH; mc = maskChannels; mNose = maskNose }
            if (maskBytes != null && maskUploaded != maskVersion) {
                if (maskTex == 0) maskTex = GlTargets.texture() else GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTex)
                // Four channels go up as RGBA; anything else goes up as one luminance byte per
                // pixel.
                val fmt = if (mc == 4) GLES20.GL_RGBA else GLES20.GL_LUMINANCE
                // Mask rows are tightly packed, and widths that are not multiples of 4 would be
                // misread at the default alignment of 4.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, fmt, mw, mh, 0, fmt, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(maskBytes!!))
                maskUploaded = maskVersion
            }
        }
        var maskTexNow = maskTex
        val hasMask = mask != null
        // Refined only when an active region asks for it; otherwise the composite reads the
        // uploaded mask as it is.
        if (hasMask && regions.needsMaskRefine) maskTexNow = refineMask(sceneTex, mw, mh, scale)

        // The face: the snapshot paired with this frame, its points, pose and the warp's geometry.
        val f = face
        hasFace = false
        hasPose = false
        if (f != null) {
            if (photo.isNotEmpty() || pairExtrapolate) {
                f.bindLatest()
                // The lead grows by the snapshot's age: a frame 33 ms newer than its snapshot
                // leads by trackLead + 0.033.
                if (pairExtrapolate) f.lead = trackLead + maxOf(0L, frameTs - f.boundTs) / 1e9f
            } else f.bindAtOrBefore(frameTs - pairLag * 1_000_000L, 100_000_000L)
            hasFace = f.copyAll(pts)
            hasPose = f.copyPose(f.primary, pose)
            val id = f.getPrimaryId()
            // A different nonzero id resets skinPrimed so the held masks do not blend two faces;
            // id 0 leaves lastFaceId as it was.
            if (id != 0L && id != lastFaceId) skinPrimed = false
            if (id != 0L) { lastFaceId = id; hadPose = hasPose }
        }
        // keepPose: a face lost keeps its last place and pose for the try-on.
        if (!hasFace && keepPose && lastFaceId != 0L) { ptsPrev.copyInto(pts); hasFace = true; hasPose = hadPose }
        val aspect = w.toFloat() / h
        // With no face the warp gets null, which sets enabled and unit to 0 in its geometry.
        warp.update(if (hasFace) pts else null, aspect, mask, mw, mh, mc, scale[0], scale[1])
        val unit = warp.geometry["unit"]?.get(0) ?: 0f
        // The move of this frame's point 1 from the nose stored with the mask, y negated for the
        // composite.
        val shift = if (hasFace && mNose != null) floatArrayOf(pts[2] - mNose[0], -(pts[3] - mNose[1])) else floatArrayOf(0f, 0f)

        // The mesh's skin mask (skin, eyes, mouth, lips), held by FxMaskHold, and the face map.
        val skin = target("skin", w / 2, h / 2)
        val faceUv = target("faceUv", w / 2, h / 2)
        val features = target("skinFeatures", w / 2, h / 2)
        if (hasFace) {
            val cur = target("skin.cur", w / 2, h / 2)
            val blurred = target("skin.blur", w / 2, h / 2)
            val uvCur = target("faceUv.cur", w / 2, h / 2)
            drawMeshMasks(cur, uvCur, unit, aspect)
            pass(FxGlShaders.MASK_BLUR_FS, blurred) { tex("uTex", cur.tex); u("uTexel", 2f / w, 2f / h); u("uSkinTexel", 4f / w, 4f / h) }
            FxMaskHold.channels(ptsPrev, pts, unit, maskHold, holdAlpha)
            val prevSkin = target("skin.prev", w / 2, h / 2)
            // The held skin is copied aside first, because MASK_HOLD_FS reads the previous value
            // while writing skin.
            pass(FxGlShaders.COPY_FS, prevSkin) { tex("uTex", skin.tex) }
            pass(FxGlShaders.MASK_HOLD_FS, skin) { tex("uCur", blurred.tex); tex("uPrev", prevSkin.tex); u("uAlpha", *holdAlpha); u("uPrimed", if (skinPrimed) 1f else 0f) }
            if (maskExpand > 0f) {
                val wide = target("skin.wide", w / 2, h / 2)
                pass(FxGlShaders.MASK_WIDEN_FS, wide) { tex("uTex", skin.tex); u("uTexel", 2f * maskExpand / w, 2f * maskExpand / h) }
                // Copied back, so every later reader uses the name skin whether or not it was
                // widened.
                pass(FxGlShaders.COPY_FS, skin) { tex("uTex", wide.tex) }
            }
            // A finer blur of the same mesh mask: one-texel steps keep the eyes, mouth and lips
            // sharp.
            pass(FxGlShaders.MASK_BLUR_FS, features) { tex("uTex", cur.tex); u("uTexel", 1f / w, 1f / h); u("uSkinTexel", 1f / w, 1f / h) }
            val prevUv = target("faceUv.prev", w / 2, h / 2)
            pass(FxGlShaders.COPY_FS, prevUv) { tex("uTex", faceUv.tex) }
            // The face map holds with the largest of the four channel weights.
            pass(FxGlShaders.UV_HOLD_FS, faceUv) { tex("uCur", uvCur.tex); tex("uPrev", prevUv.tex); u("uAlpha", holdAlpha.max()); u("uPrimed", if (skinPrimed) 1f else 0f) }
            skinPrimed = true
            // Advanced only on frames with a face, so the next hold measures motion from the last
            // tracked face.
            pts.copyInto(ptsPrev)
        } else {
            skinPrimed = false
        }

        // The averages: mean skin, light and hair colours; the skin's spread (the veil); the exposure loop.
        val skinAvg = mean("skinAvg", FxGlShaders.SKIN_AVG_FS) { tex("uScene", sceneTex); tex("uSkinMask", skin.tex) }
        val sceneAvg = mean("sceneAvg", FxGlShaders.SCENE_AVG_FS) { tex("uScene", sceneTex) }
        // The hair mean needs a four-channel mask from a segmenter that reports a hair channel.
        val hasHair = hasMask && mc == 4 && seg?.hasHairChannel == true
        val hairAvg = if (hasHair) mean("hairAvg", FxGlShaders.HAIR_AVG_FS) {
            tex("uScene", sceneTex); tex("uMask", maskTexNow); tex("uSkinMask", skin.tex); u("uMaskMap", scale[0], scale[1])
        } else null
        if (hasFace) {
            val spread = mean("skinVar", FxGlShaders.SKIN_VAR_FS) { tex("uScene", sceneTex); tex("uSkinMask", skin.tex) }
            // Decoded to a 1x1 target so one read gives mean, spread and weight; the spread is
            // divided by 16 before the veil uses it.
            pass(FxGlShaders.VAR_READ_FS, target("skinVar.read", 1, 1)) { tex("uTex", spread.tex) }
            val v = readPixel()
            veilStep(v[0], v[1] / 16f, v[3])
            pass(FxGlShaders.AVG_READ_FS, target("skinAvg.read", 1, 1)) { tex("uTex", skinAvg.tex) }
            val m = readPixel()
            // Rec. 709 luma weights turn the mean skin colour into the loop's luma; a whole-step
            // change posts a new request to the main thread.
            if (exposureStep(0.2126f * m[0] + 0.7152f * m[1] + 0.0722f * m[2], m[3])) main.post { updateRequest() }
        }
        if (autoLevels > 0f) {
            // Reads lo, hi and the blown share from the coarse blur, one 1x1 read.
            pass(FxGlShaders.LEVELS_FS, target("levels", 1, 1)) { tex("uBlur", coarse.tex) }
            val l = readPixel()
            levelsLo = l[0]; levelsHi = l[1]; blown = l[2]
        }

        // The background picture: a still or a clip.
        val bg = backgroundPicture()

        // The composite.
        val out = target("out", w, h)
        val fs = shaderSource.ifBlank { FxGlShaders.COMP_FS }
        // use() returns program 0 for a failed custom source; the built-in composite then runs
        // instead.
        use(FxGlShaders.QUAD_VS, fs)
        if (program == 0 && fs !== FxGlShaders.COMP_FS) use(FxGlShaders.QUAD_VS, FxGlShaders.COMP_FS)
        bindTarget(out, w, h)
        u("uFlipX", 0f)
        // Sixteen samplers bind to units 0 to 15 in the order of these calls.
        tex("uScene", sceneTex); tex("uBlur", fine.tex); tex("uBgBlur", coarse.tex)
        val lutTex = image(lut)[0]
        tex("uLut", lutTex); tex("uMask", maskTexNow); tex("uGuided", guided); tex("uBilateral", bilateral)
        tex("uSkinMask", skin.tex); tex("uSkinFeatures", features.tex); tex("uSkinAvg", skinAvg.tex)
        tex("uBgImage", bg[0]); tex("uSceneAvg", sceneAvg.tex); tex("uFaceUV", faceUv.tex)
        val makeup = image(makeupAtlas)[0]
        val morph = image(morphAtlas)[0]
        tex("uMakeup", makeup); tex("uMorph", morph); tex("uHairAvg", hairAvg?.tex ?: 0)
        u("uBeauty", beauty); u("uSkinBeauty", if (skinBeauty) 1f else 0f)
        u("uBright", brightness); u("uContrast", contrast); u("uSat", saturation)
        ui("uFilter", filterCode(filter))
        // The LUT runs at full intensity whenever the file loaded.
        u("uHasLut", if (lutTex != 0) 1f else 0f); u("uLutIntensity", if (lutTex != 0) 1f else 0f)
        u("uGradeChroma", gradeChroma); u("uGrade", 0f); u("uDehaze", 0f); u("uClean", noiseClean)
        u("uLevels", autoLevels); u("uLevelsLo", levelsLo); u("uLevelsHi", levelsHi)
        u("uRegionsOn", if (regions.anyActive) 1f else 0f)
        val block = FloatArray(FxRegions.SLOTS)
        // Each region's eight floats go out as two vec4s: region r fills uRegion(2r) and
        // uRegion(2r+1), so region 3 fills uRegion6 and uRegion7; inactive regions send zeros.
        for (r in 0 until FxRegions.REGION_COUNT) {
            regions.uniforms(r, block, 0)
            u("uRegion${r * 2}", block[0], block[1], block[2], block[3])
            u("uRegion${r * 2 + 1}", block[4], block[5], block[6], block[7])
        }
        u("uClarity", clarity); u("uGrain", grain); u("uGrainSize", grainSize); u("uVignette", vignette)
        // The seed cycles through [0, 1) every 1024 frames.
        u("uFrameSeed", (frames % 1024) / 1024f); u("uFrameSize", w.toFloat(), h.toFloat())
        u("uBackgroundBlur", backgroundBlur); u("uBackgroundReplace", backgroundReplace)
        u("uHasBgImage", if (bg[0] != 0) 1f else 0f)
        val bgAspect = if (bg[1] > 0 && bg[2] > 0) bg[1].toFloat() / bg[2] else aspect
        // The background is cropped to the frame's shape: a 1920x1080 picture on a 720x1280 frame
        // keeps 0.5625 / 1.778 = 0.316 of its width.
        u("uBgScale", *(if (bgAspect > aspect) floatArrayOf(aspect / bgAspect, 1f) else floatArrayOf(1f, bgAspect / aspect)))
        u("uHasMask", if (hasMask) 1f else 0f); u("uMaskMap", scale[0], scale[1]); u("uMaskShift", shift[0], shift[1])
        val ps = personScale.coerceIn(0.05f, 1f)
        // The person box in frame units with y flipped: centre (0.5, 0.7), scale 0.4 gives [0.3,
        // 0.1, 0.4, 0.4].
        u("uPersonRect", *(if (bg[0] != 0 && backgroundReplace > 0f) floatArrayOf(personCenterX - ps / 2, 1f - personCenterY - ps / 2, ps, ps) else floatArrayOf(0f, 0f, 1f, 1f)))
        u("uHasHair", if (hasHair) 1f else 0f); u("uHasHairAvg", if (hairAvg != null) 1f else 0f)
        u("uSkinAffinity", if (hasHair) 1f else 0f)
        u("uHasSkinMask", if (hasFace) 1f else 0f); u("uHasSkinAvg", if (hasFace) 1f else 0f); u("uHasSceneAvg", 1f)
        u("uHasFaceUV", if (hasFace) 1f else 0f)
        u("uUseGuided", if (useGuided) 1f else 0f); u("uUseBilateral", if (useBilateral) 1f else 0f)
        u("uMaskFloor", 0f); u("uSkinExtend", 0f); u("uSkinReach", skinReach)
        u("uFaceWhiteBalance", 0f); u("uSceneWhiteBalance", 0f); u("uKeyLight", 0f); u("uSkinBrighten", 0f)
        u("uSkinEven", 0f); u("uSkinTexture", skinTexture); u("uSharpen", sharpen); u("uHairGuard", hairGuard)
        u("uSceneTexel", 1f / w, 1f / h); u("uLightReach", lightReach)
        u("uFaceFill", faceFill); u("uFaceFillTarget", autoExposureTarget)
        // These makeup and retouch controls have no props, so they are sent as 0 every frame.
        for (n in listOf("uBlemish", "uBlemishThreshold", "uDarkCircles", "uSmileLines", "uEyeBrighten", "uTeethWhiten",
                "uLipstick", "uBlush", "uContour", "uBrows", "uEyeliner", "uEyeshadow", "uLashes")) u(n, 0f)
        for (n in listOf("uLipColor", "uBlushColor", "uShadowColor")) u(n, 0f, 0f, 0f)
        val shade = parseColor(hairShade)
        // An unparseable or blank shade turns the hair recolour off.
        u("uHairColor", if (shade != null) 1f else 0f); u("uHairShade", *(shade ?: floatArrayOf(0f, 0f, 0f)))
        u("uMakeupAtlas", makeupAtlasAmount); u("uHasMakeupAtlas", if (makeup != 0) 1f else 0f)
        u("uMorphAtlas", morphAtlasAmount); u("uHasMorphAtlas", if (morph != 0) 1f else 0f)
        u("uDebugMask", if (debugMask) 1f else 0f); u("uDebugFaceUV", if (debugFaceUV) 1f else 0f); ui("uDebugGate", debugGate)
        u("uDev0", *FloatArray(4) { devParams.getOrElse(it) { 0f } }); u("uDev1", *FloatArray(4) { devParams.getOrElse(it + 4) { 0f } })
        u("uTexel", 2f / w, 2f / h)
        // Every warp member goes out as w.<name>, the struct's fields.
        warp.uniforms { name, v -> u(name, *v) }
        GlTargets.drawQuad(program)

        drawTryOn(out, unit, aspect, coarse.tex, sceneAvg.tex)
        // Rebound, so the overlays land in the composed frame whatever the try-on left bound.
        if (mediaOverlay) { bindTarget(out, w, h); drawOverlays() }
        if (debugLandmarks && hasFace) drawLandmarks(out)
        // Releases the snapshot bound for this frame.
        f?.unbind()
        return out
    }

    /** GPU refit of the person mask to this frame (MASK_REFINE_*): a guided filter over the scene's luma. */
    private fun refineMask(scene: Int, mw: Int, mh: Int, scale: FloatArray): Int {
        // Separable box at the mask's resolution into half-float targets.
        fun box(src: Int, name: String): Int {
            val a = target("$name.h", mw, mh, half = true)
            val b = target(name, mw, mh, half = true)
            pass(FxGlShaders.MASK_REFINE_BOX_FS, a) { tex("uTex", src); u("uTexel", 1f / mw, 0f) }
            pass(FxGlShaders.MASK_REFINE_BOX_FS, b) { tex("uTex", a.tex); u("uTexel", 0f, 1f / mh) }
            return b.tex
        }
        val means = IntArray(3)
        // Three statistics per mask pixel, each box-averaged (they feed uMeanI, uMeanP and uMeanIP
        // below).
        for (mode in 0..2) {
            val t = target("refine.stats$mode", mw, mh, half = true)
            pass(FxGlShaders.MASK_REFINE_STATS_FS, t) { tex("uScene", scene); tex("uMask", maskTex); u("uMaskMap", scale[0], scale[1]); u("uMode", mode.toFloat()) }
            means[mode] = box(t.tex, "refine.mean$mode")
        }
        val coeff = IntArray(2)
        // Two coefficient maps from those means and guidedEpsilon, each box-averaged again before
        // the apply pass.
        for (mode in 0..1) {
            val t = target("refine.coeff$mode", mw, mh, half = true)
            pass(FxGlShaders.MASK_REFINE_COEFF_FS, t) {
                tex("uMeanI", means[0]); tex("uMeanP", means[1]); tex("uMeanIP", means[2]); u("uMode", mode.toFloat()); u("uEpsilon", guidedEpsilon)
            }
            coeff[mode] = box(t.tex, "refine.coeffMean$mode")
        }
        val out = target("refine", mw, mh)
        // The apply pass samples this frame's scene, so the refined mask follows the current
        // picture; it comes out RGBA at mask size.
        pass(FxGlShaders.MASK_REFINE_APPLY_FS, out) { tex("uScene", scene); tex("uCoeffA", coeff[0]); tex("uCoeffB", coeff[1]); u("uMaskMap", scale[0], scale[1]) }
        return out.tex
    }

    /** A ring of face points as a fan about its centre, x, y and a face-aligned u, v a vertex. */
    private fun fan(ring: IntArray, unit: Float, aspect: Float): FloatBuffer {
        val eyeMidX = (pts[FaceLandmarkerEngine.EYE_L * 2] + pts[FaceLandmarkerEngine.EYE_R * 2]) / 2
        val eyeMidY = (pts[FaceLandmarkerEngine.EYE_L * 2 + 1] + pts[FaceLandmarkerEngine.EYE_R * 2 + 1]) / 2
        // Roll between the eyes, with x scaled by the aspect so the angle is measured in square
        // units.
        val roll = atan2(pts[FaceLandmarkerEngine.EYE_L * 2 + 1] - pts[FaceLandmarkerEngine.EYE_R * 2 + 1],
            (pts[FaceLandmarkerEngine.EYE_L * 2] - pts[FaceLandmarkerEngine.EYE_R * 2]) * aspect)
        val cos = kotlin.math.cos(roll)
        val sin = kotlin.math.sin(roll)
        // Floored so a zero unit (no eye distance) never divides below.
        val u = maxOf(unit, 1e-4f)
        // A centre vertex, the ring, and the first ring point repeated to close the fan.
        val v = FloatArray((ring.size + 2) * 4)
        fun vertex(k: Int, x: Float, y: Float) {
            val dx = (x - eyeMidX) * aspect
            val dy = y - eyeMidY
            v[k * 4] = x; v[k * 4 + 1] = y
            // The offset from the eye midpoint, turned by -roll and scaled: the midpoint maps to
            // (0.5, 0.3), and one unit to its right with no roll maps to u = 0.5 + 1/4.4, about
            // 0.727.
            v[k * 4 + 2] = 0.5f + (dx * cos + dy * sin) / (u * 4.4f)
            v[k * 4 + 3] = 0.3f + (-dx * sin + dy * cos) / (u * 5f)
        }
        // The centre is the plain mean of the ring's points.
        vertex(0, ring.map { pts[it * 2] }.average().toFloat(), ring.map { pts[it * 2 + 1] }.average().toFloat())
        for ((k, i) in (ring.toList() + ring[0]).withIndex()) vertex(k + 1, pts[i * 2], pts[i * 2 + 1])
        return GlTargets.floats(*v)
    }

    private fun drawMeshMasks(skin: Target, uv: Target, unit: Float, aspect: Float) {
        val c = FxFaceContours
        bindTarget(skin, skin.w, skin.h)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        use(FxGlShaders.MASK_VS, FxGlShaders.MASK_FS)
        for ((rings, channel) in listOf(listOf(c.oval) to 0, listOf(c.leftEye, c.rightEye) to 1, listOf(c.mouth) to 2, listOf(c.lips) to 3)) {
            // Each ring set writes one colour channel: the oval red, the eyes green, the mouth
            // blue, the lips alpha.
            GLES20.glColorMask(channel == 0, channel == 1, channel == 2, channel == 3)
            u("uCoverage", 1f, 1f, 1f, 1f)
            for (ring in rings) GlTargets.draw(program, fan(ring, unit, aspect), ring.size + 2, GLES20.GL_TRIANGLE_FAN)
        }
        // Restored, or every later pass would write only the last channel.
        GLES20.glColorMask(true, true, true, true)
        bindTarget(uv, uv.w, uv.h)
        // Cleared with the zero colour set above.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        use(FxGlShaders.MESH_VS, FxGlShaders.MESH_FS)
        GlTargets.draw(program, fan(c.oval, unit, aspect), c.oval.size + 2, GLES20.GL_TRIANGLE_FAN)
    }

    /** The background still, or the clip's current frame; [texture, width, height]. */
    private fun backgroundPicture(): IntArray {
        if (backgroundVideo.isBlank()) {
            // Clearing the clip path releases the player, and the still is shown instead.
            if (bgPlayer != null) { bgPlayer?.release(); bgPlayer = null; bgVideoPath = "" }
            return image(backgroundImage)
        }
        if (bgVideoPath != backgroundVideo) {
            bgPlayer?.release()
            bgVideoPath = backgroundVideo
            // The texture and SurfaceTexture are made once and reused by later clips.
            if (bgVideoTex == 0) bgVideoTex = GlTargets.externalTexture()
            bgTexture = bgTexture ?: SurfaceTexture(bgVideoTex)
            // Prepared asynchronously, started when ready, looping and muted; a failure leaves no
            // player, and the texture's last contents keep being drawn.
            bgPlayer = try {
                MediaPlayer().apply {
                    setDataSource(backgroundVideo.removePrefix("file://"))
                    setSurface(Surface(bgTexture))
                    isLooping = true
                    setVolume(0f, 0f)
                    setOnPreparedListener { it.start() }
                    prepareAsync()
                }
            } catch (e: Exception) { Log.w(TAG, "background clip: ${e.message}"); null }
        }
        val t = target("bgVideo", targetWidth / 2, targetHeight / 2)
        val m = FloatArray(16)
        // If the texture cannot update, the identity matrix is used and the previous frame is
        // drawn again.
        try { bgTexture?.updateTexImage(); bgTexture?.getTransformMatrix(m) } catch (_: Exception) { Matrix.setIdentityM(m, 0) }
        pass(FxGlShaders.OES_FS, t, vs = FxGlShaders.OES_VS) {
            tex("sTexture", bgVideoTex, GLES11Ext.GL_TEXTURE_EXTERNAL_OES); u("uStMatrix", *m); u("uTexScale", 1f, 1f); u("uMirror", 0f)
        }
        return intArrayOf(t.tex, t.w, t.h)
    }

    /** The trackerSource "readback" path: the preview drawn upright at the analysis size and read back for the engines. */
    private fun readbackForAnalysis() {
        // Skips while analysis runs, and draws only every mlEveryFace-th frame.
        if (analysisBusy || frames % maxOf(mlEveryFace, 1) != 0) return
        val o = Orient.fromTransform(stMatrix)
        // An orientation that cannot be read from the transform skips this frame.
        if (!o.valid) return
        val turned = sensorOrientation % 180 == 90
        val pw = if (turned) previewSize.height else previewSize.width
        val ph = if (turned) previewSize.width else previewSize.height
        // Scaled so the short side becomes analysisShortSide, but never enlarged: a turned
        // 1280x720 preview at 256 gives 256 x 455, rounded down to even 454.
        val k = analysisShortSide.toFloat() / minOf(pw, ph)
        val w = (pw * minOf(k, 1f)).toInt() and 1.inv()
        val h = (ph * minOf(k, 1f)).toInt() and 1.inv()
        val t = target("mlIn", w, h)
        pass(FxGlShaders.UPRIGHT_FS, t, vs = FxGlShaders.UPRIGHT_VS) {
            tex("sTexture", cameraTex, GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
            u("uOrientX", o.ax.toFloat(), o.bx.toFloat(), o.cx.toFloat()); u("uOrientY", o.ay.toFloat(), o.by.toFloat(), o.cy.toFloat())
            // The crop taken from the same transform limits sampling to the valid part of the
            // camera texture.
            u("uCrop", *FxUprightCrop.of(stMatrix))
        }
        val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(buf) }
        val ts = frameTs
        // Set before posting, so the frames drawn before analyze starts also skip.
        analysisBusy = true
        analysis.post { analyze(bmp, ts) }
    }

    // ---- try-on --------------------------------------------------------------------------------

    private fun anchor(): Int = when (stickerWornOn) {
        "nose" -> FaceLandmarkerEngine.NOSE
        "chin" -> FaceLandmarkerEngine.CHIN
        "mouth" -> 13
        "eyes" -> 168
        else -> FaceLandmarkerEngine.FOREHEAD
    }

    /** Stickers and wearables into the try-on layer, then the layer over [out] with its contact shadow. */
    private fun drawTryOn(out: Target, unit: Float, aspect: Float, env: Int, ambient: Int) {
        // Comma-separated paths, trimmed, with empty entries dropped.
        val models = wearables.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        preloadWearables.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { model(it) }
        val stickerTex = image(sticker)
        // Nothing is drawn without a face, or with neither a sticker nor a wearable.
        if (!hasFace || (stickerTex[0] == 0 && models.isEmpty())) return
        val ss = tryOnSupersample.coerceIn(1, 3)
        // Drawn at the supersample factor with depth: a 720x1280 frame at 2 is 1440x2560.
        val layer = target("tryon", out.w * ss, out.h * ss, depth = true)
        bindTarget(layer, layer.w, layer.h)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // Vertical field of 63 degrees, near 1 and far 10000, in the pose's units.
        val proj = FloatArray(16).also { Matrix.perspectiveM(it, 0, 63f, aspect, 1f, 10000f) }
        val mvp = FloatArray(16)
        // Without a pose mvp stays all zeros, but the pose-only paths below do not run then.
        if (hasPose) Matrix.multiplyMM(mvp, 0, proj, 0, pose, 0)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        if (hasPose && headOccluder) {
            // The head's own volume, in depth only: what is behind it stays hidden.
            GLES20.glColorMask(false, false, false, false)
            use(FxGlShaders.TRYON_VS, FxGlShaders.OCCLUDER_FS)
            u("uMvp", *mvp); u("uShow", 0f); u("uColor", 1f, 1f, 1f, 1f)
            drawHead()
            GLES20.glColorMask(true, true, true, true)
        }
        if (stickerTex[0] != 0) {
            use(FxGlShaders.TRYON_VS, FxGlShaders.TRYON_FS)
            tex("uTex", stickerTex[0])
            val m = FloatArray(16)
            val sw = unit * 2.5f
            // 2.5 eye-distance units wide, with the height from the image's aspect: unit 0.1 and a
            // 200x100 image give 0.25 x 0.125.
            val sh = sw * stickerTex[2] / maxOf(stickerTex[1], 1)
            if (sticker3d && hasPose) {
                Matrix.setIdentityM(m, 0)
                Matrix.translateM(m, 0, 0f, if (stickerWornOn == "forehead") 8f else 0f, 6f)
                Matrix.scaleM(m, 0, 7f, -7f * sh / sw, 1f)
                // Both inputs are copies, since Matrix.multiplyMM's result must not overlap its
                // inputs.
                Matrix.multiplyMM(m, 0, mvp.copyOf(), 0, m.copyOf(), 0)
            } else {
                val a = anchor()
                Matrix.setIdentityM(m, 0)
                // The anchor point in clip space, y flipped; dividing the width by the aspect
                // keeps the sticker's shape on a non-square frame.
                Matrix.translateM(m, 0, pts[a * 2] * 2f - 1f, 1f - pts[a * 2 + 1] * 2f, 0f)
                Matrix.scaleM(m, 0, sw / aspect, -sh, 1f)
            }
            u("uMvp", *m)
            GLES20.glEnable(GLES20.GL_BLEND)
            // ONE and ONE_MINUS_SRC_ALPHA treat the layer as premultiplied.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            GlTargets.drawQuad(program)
            GLES20.glDisable(GLES20.GL_BLEND)
        }
        if (hasPose) for (path in models) drawModel(path, mvp, proj, layer, env, ambient)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        // The layer over the picture, premultiplied, with the contact shadow gated to the head.
        bindTarget(out, out.w, out.h)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        pass(FxGlShaders.TRYON_OVER_FS, out, bind = false) {
            tex("uTex", layer.tex); u("uAspect", aspect); u("uShadow", tryOnShadow)
            u("uShadowDrop", TRYON_SHADOW_DROP); u("uShadowSoft", TRYON_SHADOW_SOFT)
            val e = warp.geometry
            val cx = ((e["eyeL"]?.get(0) ?: 0f) + (e["eyeR"]?.get(0) ?: 0f)) / 2
            val cy = ((e["eyeL"]?.get(1) ?: 0f) + (e["eyeR"]?.get(1) ?: 0f)) / 2
            // The shadow centres on the eye midpoint from the warp geometry, with y flipped to
            // match the layer.
            u("uFaceC", cx, 1f - cy); u("uFaceUnit", unit)
        }
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /** The head's outline across the face plane, canonical centimetres: an ellipse fan. */
    private fun drawHead() {
        val v = FloatArray(26 * 4)
        // Rim vertices 1 to 25 go around once, the 25th repeating the 1st to close the fan: an
        // ellipse 7.5 wide and 10 tall, centred at y = 2.
        for (k in 1..25) {
            val a = 2 * Math.PI * (k - 1) / 24
            v[k * 4] = (7.5 * kotlin.math.cos(a)).toFloat()
            v[k * 4 + 1] = (10.0 * kotlin.math.sin(a) + 2.0).toFloat()
        }
        // The centre vertex is (0, 2), the ellipse's centre; the rest of its floats stay 0.
        v[1] = 2f
        GlTargets.draw(program, GlTargets.floats(*v), 26, GLES20.GL_TRIANGLE_FAN)
    }

    /** A wearable's mesh from an OBJ file (v, vn, vt, f): position, normal and uv a vertex. */
    private fun model(path: String): FloatBuffer? = models[path] ?: try {
        val v = ArrayList<FloatArray>(); val n = ArrayList<FloatArray>(); val t = ArrayList<FloatArray>()
        val out = ArrayList<Float>()
        File(path.removePrefix("file://")).forEachLine { line ->
            val p = line.trim().split(Regex("\\s+"))
            when (p[0]) {
                "v" -> v += floatArrayOf(p[1].toFloat(), p[2].toFloat(), p[3].toFloat())
                "vn" -> n += floatArrayOf(p[1].toFloat(), p[2].toFloat(), p[3].toFloat())
                "vt" -> t += floatArrayOf(p[1].toFloat(), p[2].toFloat())
                "f" -> {
                    val corners = p.drop(1).map { it.split('/') }
                    // Polygons become fans of triangles: n corners give n - 2 triangles, so a quad
                    // gives 6 vertices.
                    for (k in 1 until corners.size - 1) for (c in listOf(corners[0], corners[k], corners[k + 1])) {
                        // OBJ indices count from 1.
                        out.addAll(v[c[0].toInt() - 1].toList())
                        // A corner without a normal gets (0, 0, 1), and one without a uv gets (0,
                        // 0), so each vertex has 8 floats.
                        out.addAll((c.getOrNull(2)?.toIntOrNull()?.let { n[it - 1] } ?: floatArrayOf(0f, 0f, 1f)).toList())
                        out.addAll((c.getOrNull(1)?.toIntOrNull()?.let { t[it - 1] } ?: floatArrayOf(0f, 0f)).toList())
                    }
                }
            }
        }
        // Cached only on success; a failed file is logged and read again on the next call.
        GlTargets.floats(*out.toFloatArray()).also { models[path] = it }
    } catch (e: Exception) {
        Log.w(TAG, "wearable $path: ${e.message}")
        null
    }

    private fun drawModel(path: String, mvp: FloatArray, proj: FloatArray, layer: Target, env: Int, ambient: Int) {
        val mesh = model(path) ?: return
        use(FxGlShaders.MODEL_VS, FxGlShaders.MODEL_FS)
        u("uMvp", *mvp); u("uModelView", *pose)
        // The hair fit: the crown grows with how far the hair stands above the hairline.
        val headH = (warp.geometry["chin"]?.get(1) ?: 0f) - (warp.geometry["top"]?.get(1) ?: 0f)
        // The hair fit needs a valid raw hairline and a positive head height; otherwise grow is 0.
        val grow = if (hairFit && face?.rawHairValid == true && headH > 0f) {
            val hairTop = face!!.rawHairPts[1]
            ((pts[FaceLandmarkerEngine.FOREHEAD * 2 + 1] - hairTop) / headH).coerceIn(0f, 0.3f) + 0.1f
        } else 0f
        u("uFitBand", 1f + grow * 0.3f, 1f, 1f + grow * 0.3f); u("uFitCrown", 1f + grow, 1f + grow, 1f + grow)
        u("uFitPivot", 5.5f, 6f); u("uFitRearX", 1f + grow); u("uBackDrop", if (hairFit) 4f else 0f)
        // A wearable's texture is the PNG beside its OBJ, with the same base name.
        val texPath = path.substringBeforeLast('.') + ".png"
        val t = image(texPath)[0]
        tex("uTex", t); u("uHasTex", if (t != 0) 1f else 0f)
        u("uBaseColor", 1f, 1f, 1f, 1f); u("uMetallic", 0f); u("uRoughness", 0.6f)
        u("uLightFlip", if (mirrorPreview) -1f else 1f)
        tex("uEnv", env); tex("uAmbient", ambient); u("uHasEnv", if (tryOnLighting == "scene") 1f else 0f)
        u("uLayerSize", layer.w.toFloat(), layer.h.toFloat()); u("uInsideShade", 0.5f)
        // Eight floats a vertex (32 bytes), with the position, the normal and the uv at 0, 3 and 6
        // floats.
        val stride = 32
        for ((name, size, offset) in listOf(Triple("aPosition", 3, 0), Triple("aNormal", 3, 3), Triple("aTexCoord", 2, 6))) {
            val a = GLES20.glGetAttribLocation(program, name)
            if (a < 0) continue
            mesh.position(offset)
            GLES20.glVertexAttribPointer(a, size, GLES20.GL_FLOAT, false, stride, mesh)
            GLES20.glEnableVertexAttribArray(a)
        }
        // Vertices from the float count: each takes 8 floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mesh.capacity() / 8)
    }

    /** The overlay images ([{uri, x, y, width, height, alpha}], 0..1 of the frame, y down) over what is bound. */
    private fun drawOverlays() {
        if (overlayImages.isBlank()) return
        // Parsed every call; bad JSON draws nothing.
        val list = try { JSONArray(overlayImages) } catch (e: Exception) { return }
        GLES20.glEnable(GLES20.GL_BLEND)
        // Straight alpha here, unlike the premultiplied try-on layer.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        for (i in 0 until list.length()) {
            val o = list.optJSONObject(i) ?: continue
            val t = image(o.optString("uri"))[0]
            if (t == 0) continue
            use(FxGlShaders.TRYON_VS, FxGlShaders.OVERLAY_FS)
            tex("uTex", t); u("uAlpha", o.optDouble("alpha", 1.0).toFloat())
            val x = o.optDouble("x", 0.0).toFloat(); val y = o.optDouble("y", 0.0).toFloat()
            // Missing fields default to covering the whole frame at full alpha.
            val w = o.optDouble("width", 1.0).toFloat(); val h = o.optDouble("height", 1.0).toFloat()
            u("uMvp", *GlTargets.rect(x, y, w, h))
            GlTargets.drawQuad(program)
        }
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    private fun drawLandmarks(out: Target) {
        bindTarget(out, out.w, out.h)
        use(FxGlShaders.POINT_VS, FxGlShaders.POINT_FS)
        u("uSize", 3f); u("uColor", 0.2f, 1f, 0.4f, 1f)
        // Four floats per point: x and y in clip space with y flipped, and unused zeros for u, v.
        val v = FloatArray(FaceLandmarkerEngine.COUNT * 4) { k -> val i = k / 4; when (k % 4) { 0 -> pts[i * 2] * 2 - 1; 1 -> 1 - pts[i * 2 + 1] * 2; else -> 0f } }
        GlTargets.draw(program, GlTargets.floats(*v), FaceLandmarkerEngine.COUNT, GLES20.GL_POINTS)
    }

    private fun parseColor(s: String): FloatArray? = try {
        // Alpha is dropped and each colour channel becomes 0..1; a string Color.parseColor rejects
        // gives null.
        if (s.isBlank()) null else android.graphics.Color.parseColor(s).let { floatArrayOf(((it shr 16) and 255) / 255f, ((it shr 8) and 255) / 255f, (it and 255) / 255f) }
    } catch (_: IllegalArgumentException) { null }

    /** The composed frame as a bitmap, top row first. */
    private fun readOut(out: Target): Bitmap {
        val buf = ByteBuffer.allocateDirect(out.w * out.h * 4).order(ByteOrder.nativeOrder())
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, out.fbo)
        // glReadPixels returns the bottom row first.
        GLES20.glReadPixels(0, 0, out.w, out.h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
        val up = Bitmap.createBitmap(out.w, out.h, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(buf) }
        // The vertical flip puts the top row first; saveMirrored adds a horizontal flip.
        val flip = android.graphics.Matrix().apply { postScale(if (saveMirrored) -1f else 1f, -1f) }
        return Bitmap.createBitmap(up, 0, 0, out.w, out.h, flip, false)
    }

    // =========================================================================================
    // Jobs
    // =========================================================================================

    /** A file of the composed frame, mirrored as [saveMirrored] says, in [captureFormat]; null on failure. */
    fun capturePhoto(done: (String?) -> Unit) = queueEvent {
        // Runs on the GL thread and renders a fresh frame, so the file matches the current props
        // even when no frame is due.
        val path = try {
            ensureGl()
            val bmp = readOut(renderFrame())
            val (format, ext) = when (captureFormat.lowercase()) {
                "png" -> Bitmap.CompressFormat.PNG to "png"
                "webp" -> @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP to "webp"
                else -> Bitmap.CompressFormat.JPEG to "jpg"
            }
            val file = File(context.cacheDir, "fx-photo-${System.currentTimeMillis()}.$ext")
            // A failed compress throws, so done gets null rather than a path to an empty file.
            file.outputStream().use { if (!bmp.compress(format, 95, it)) throw IllegalStateException("encode") }
            file.absolutePath
        } catch (e: Exception) {
            Log.w(TAG, "capture: ${e.message}")
            null
        }
        done(path)
    }

    fun startRecording(done: (Boolean) -> Unit) {
        // A second start fails without touching the running recording.
        if (recording != null) { done(false); return }
        val r = try {
            Recording(File(context.cacheDir, "fx-${System.currentTimeMillis()}.mp4"))
        } catch (e: Exception) {
            Log.w(TAG, "record: ${e.message}")
            null
        }
        recording = r
        done(r != null)
    }

    fun stopRecording(done: (String?) -> Unit) {
        val r = recording ?: run { done(null); return }
        // Cleared first, so onDrawFrame stops drawing into it before its surface goes.
        recording = null
        queueEvent {
            // The EGL surface is destroyed on the GL thread, where the display is current.
            r.dropSurface()
            // finish can block for about three seconds (a 2 s join and a 1 s drain), so it runs on
            // its own thread and done is called there.
            Thread({ done(r.finish()) }, "fx-record-stop").start()
        }
    }

    fun startLiveOutput(mode: Int, done: (WritableMap?) -> Unit) {
        // Quality steps: the frames' short side and their rate.
        val (short, fps) = when (mode) { 0 -> 360 to 15; 1 -> 540 to 24; 2 -> 720 to 30; else -> { done(null); return } }
        val portrait = targetHeight >= targetWidth
        // The long side keeps the target's shape, rounded to even: 540 with a 720x1280 target
        // gives 960, so the frames are 540x960.
        val long = (short * maxOf(targetWidth, targetHeight).toFloat() / minOf(targetWidth, targetHeight)).roundToInt() and 1.inv()
        val w = if (portrait) short else long
        val h = if (portrait) long else short
        val capturer = FxVideoCapturer()
        queueEvent {
            val out = LiveFrameOutput(w, h, fps, capturer)
            // Prepared on the GL thread; an incomplete framebuffer is released and reported as
            // null.
            if (!out.prepare()) { out.release(); done(null); return@queueEvent }
            live?.release()
            live = out
            // Published for the WebRTC side, which must initialise and start it before
            // maybeCapture pushes frames.
            liveCapturer = capturer
            done(Arguments.createMap().apply { putInt("width", w); putInt("height", h); putInt("fps", fps); putInt("mode", mode) })
        }
    }

    fun stopLiveOutput(done: (Boolean) -> Unit) = queueEvent {
        val l = live
        live = null
        l?.release()
        // The capturer is cleared only when an output was running.
        if (l != null) liveCapturer = null
        done(l != null)
    }

    fun engineStatus(): Map<String, Any?> {
        val f = face
        val s = seg
        return mapOf(
            "isRunning" to (session != null && !standby && active), "reason" to reason, "lens" to lens,
            "preview" to "${previewSize.width}x${previewSize.height}", "target" to "${targetWidth}x$targetHeight",
            "analysisPath" to (feed?.path ?: trackerSource), "analysisFrames" to analysisFrames,
            "faces" to (f?.faceCount ?: 0), "faceDelegate" to f?.delegate, "faceVerdict" to f?.delegateVerdict, "faceError" to f?.lastError,
            "mouthOpen" to (f?.getMouthOpen() ?: false),
            "segDelegate" to s?.delegate, "segVerdict" to s?.delegateVerdict, "segError" to s?.lastError,
            "framesSegmented" to (s?.framesSegmented ?: 0), "maskDelta" to matte.maskDelta, "msMatte" to matte.msMatte,
            "exposureEv" to loopEv, "veiled" to veiled, "gradeChroma" to gradeChroma,
            "recording" to (recording != null), "liveOutput" to (live != null),
        )
    }

    // ---- recording -------------------------------------------------------------------------------

    private fun drawIntoRecording(r: Recording, out: Target) {
        val display = EGL14.eglGetCurrentDisplay()
        // The current draw and read surfaces and context are saved, so the view's surface is
        // restored after the encoder frame.
        val draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        val read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        val ctx = EGL14.eglGetCurrentContext()
        val surface = r.surface(display) ?: return
        // If the encoder surface cannot be made current, the frame is skipped.
        if (!EGL14.eglMakeCurrent(display, surface, surface, ctx)) return
        pass(FxGlShaders.COPY_FS, null, r.width, r.height) { tex("uTex", out.tex); u("uFlipX", 0f) }
        // Presentation time in nanoseconds since the recording started.
        EGLExt.eglPresentationTimeANDROID(display, surface, (System.nanoTime() - r.startNs))
        EGL14.eglSwapBuffers(display, surface)
        // Restores the view's surfaces, so later work in this frame draws to the screen again.
        EGL14.eglMakeCurrent(display, draw, read, ctx)
    }

    /**
     * One recording: the composed frames through an encoder's input surface, the microphone's audio
     * (with the duet clip's mixed in) through an AAC encoder, both muxed by [SyncMuxer].
     */
    private inner class Recording(private val file: File) {
        /**
         * Even sizes: the lowest bit is cleared, so 721 becomes 720.
         */
        val width = targetWidth and 1.inv()
        val height = targetHeight and 1.inv()
        val startNs = System.nanoTime()
        private val muxer = SyncMuxer(file.path)
        private val video = surfaceEncoder(width, height)
        private val input: Surface?
        private var eglSurface: EGLSurface? = null
        private val mic: AudioRecord?
        private val audio: MediaCodec?
        private val duetAudio = duet.takeIf { it.isNotBlank() }?.let { DuetAudio(it, RATE) }
        private val videoOut = EncoderOutput(video, muxer)
        private val audioOut: EncoderOutput?
        @Volatile private var running = true
        private val thread: Thread

        init {
            // The input surface is created after configure and before start, as MediaCodec
            // requires.
            input = video.createInputSurface()
            video.start()
            val canHear = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            mic = if (canHear) AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096)) else null
            audio = mic?.let {
                MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                    configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1).apply {
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                        // Mono AAC-LC at 96 kbps and RATE.
                        setInteger(MediaFormat.KEY_BIT_RATE, 96_000)
                    }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                }
            }
            audioOut = audio?.let { EncoderOutput(it, muxer) }
            // Without the microphone permission there is no audio encoder, and the muxer expects
            // the video track alone.
            muxer.setExpectedTracks(if (audio != null) 2 else 1)
            duetAudio?.paused = false
            mic?.startRecording()
            thread = Thread(::run, "fx-record").apply { start() }
        }

        /** The encoder's EGL surface, made on the GL thread on the first frame. */
        fun surface(display: android.opengl.EGLDisplay?): EGLSurface? {
            // Made once, on the first frame drawn into the recording.
            eglSurface?.let { return it }
            if (input == null) return null
            val configs = arrayOfNulls<EGL14Config>(1)
            val n = IntArray(1)
            // The config asks for 8-bit RGB, ES 2 and EGL_RECORDABLE_ANDROID, so the encoder's
            // surface can take the frames.
            EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE), 0, configs, 0, 1, n, 0)
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], input, intArrayOf(EGL14.EGL_NONE), 0)
            return eglSurface
        }

        fun dropSurface() {
            eglSurface?.let { EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), it) }
            eglSurface = null
        }

        private fun run() {
            // 2048 bytes is 1024 mono 16-bit samples per read.
            val pcm = ByteArray(2048)
            var samples = 0L
            while (running) {
                val m = mic
                val a = audio
                if (m != null && a != null) {
                    val n = m.read(pcm, 0, pcm.size)
                    if (n > 0) {
                        duetAudio?.mixInto(pcm, n)
                        // The audio timestamp comes from the samples sent so far: after 44,100
                        // samples it is 1,000,000 µs. Only the bytes actually queued advance the
                        // count.
                        samples += queue(a, pcm, n, samples * 1_000_000L / RATE, 0) / 2
                    }
                    audioOut?.drain()
                } else Thread.sleep(10)
                videoOut.drain()
            }
            mic?.stop()
            // After the loop, an empty buffer carrying END_OF_STREAM closes the audio track.
            audio?.let { queue(it, pcm, 0, samples * 1_000_000L / RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM) }
        }

        /** Queues [n] bytes of PCM in as many input buffers as they take; the bytes queued. */
        private fun queue(codec: MediaCodec, pcm: ByteArray, n: Int, ptsUs: Long, flags: Int): Int {
            var off = 0
            do {
                val i = codec.dequeueInputBuffer(10_000L)
                // If no buffer frees within 10 ms, the bytes queued so far are returned, and the
                // rest of the chunk is dropped.
                if (i < 0) return off
                val buf = codec.getInputBuffer(i)!!
                buf.clear()
                val k = minOf(n - off, buf.remaining())
                buf.put(pcm, off, k)
                // Flags go only on the last buffer of the chunk; an empty chunk still queues one
                // buffer, which carries the end-of-stream flag.
                codec.queueInputBuffer(i, 0, k, ptsUs + off / 2 * 1_000_000L / RATE, if (off + k >= n) flags else 0)
                off += k
            } while (off < n)
            return off
        }

        /** Ends both streams, muxes what is left; the file, or null when nothing could be muxed. */
        fun finish(): String? {
            running = false
            // Waits up to 2 s for the audio loop, which queues the audio end of stream on its way
            // out.
            thread.join(2000)
            try { video.signalEndOfInputStream() } catch (_: Exception) {}
            val end = System.currentTimeMillis() + 1000
            var videoDone = false
            var audioDone = audioOut == null
            // Drains both encoders with 10 ms waits until each reports its end, for at most one
            // second.
            while ((!videoDone || !audioDone) && System.currentTimeMillis() < end) {
                if (!videoDone) videoDone = videoOut.drain(10_000L)
                if (!audioDone) audioDone = audioOut!!.drain(10_000L)
            }
            // The file is kept only if the muxer started, that is, once its expected tracks were
            // added.
            val ok = muxer.isStarted
            muxer.stop()
            for (c in listOfNotNull(video, audio)) try { c.stop(); c.release() } catch (_: Exception) {}
            mic?.release()
            input?.release()
            duetAudio?.release()
            // An unstarted muxer means nothing usable was written, so the file is deleted and null
            // returned.
            return if (ok) file.absolutePath else null.also { file.delete() }
        }
    }

    companion object {
        /**
         * The sample rate shared by the microphone, the AAC encoder, the duet mixer and the
         * timestamps.
         */
        private const val RATE = 44100

        /** The view the module's functions act on: the last one created or attached. */
        @Volatile var current: GlCameraView? = null

        /** The live output's capturer, for the app's WebRTC side to initialise and start. */
        @Volatile var liveCapturer: FxVideoCapturer? = null
    }
}
