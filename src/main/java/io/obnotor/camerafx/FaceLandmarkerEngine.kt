/*
 * Tracks up to four faces per video frame with MediaPipe's face landmarker, smooths each face's
 * 478 points and optional head pose, and hands consistent copies to readers. detectInto runs
 * detection and maps coordinates through the caller's mirror and scale. Under one lock it then
 * matches detections to slots (assign), checks for a face switch (jumped), and filters pose,
 * points and jawOpen (absorbPose, absorb, absorbShapes). It then re-picks the primary face and
 * copies everything into a four-entry snapshot ring (publish). Readers pin one snapshot with a
 * bind call, read it through the copy methods and getters, then unbind; with nothing bound they
 * read the live slots.
 */
package io.obnotor.camerafx

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Face tracking via MediaPipe FaceLandmarker in VIDEO mode: up to [MAX_SLOTS]
 * faces with 478 landmarks each, remapped around the frame center by the
 * mirror/scale given to [detectInto]. Every slot runs a One-Euro style filter
 * with a snap ramp on its points and (with [withPose]) on the head pose; the
 * results are published into a small snapshot ring that consumers pin with
 * [bind]/[bindAtOrBefore]/[bindLatest] and release with [unbind].
 *
 * In "auto" delegate mode the first run times GPU against CPU and remembers
 * the faster one in shared preferences.
 */
class FaceLandmarkerEngine(
    context: Context,
    modelAsset: String = "models/face_landmarker.task",
    maxFaces: Int = 1,
    val delegatePref: String = "auto",
    val withPose: Boolean = false,   // ask for the transformation matrix (head pose)
    val withShapes: Boolean = false, // ask for blendshapes (mouth gate: jawOpen)
) {
    companion object {
        /**
         * Every point array holds COUNT x,y pairs interleaved, so it is COUNT * 2 floats long.
         */
        const val COUNT = 478   // 468 mesh + 10 iris
        const val MAX_SLOTS = 4
        // key indices of the 478-point model
        const val NOSE = 1
        const val FOREHEAD = 10
        const val EYE_R = 33
        const val EYE_L = 263
        const val CHIN = 152
        /**
         * An unmatched slot stays active until more than this many milliseconds have passed since
         * its last absorb; assign then frees it.
         */
        private const val MISS_MS = 300L
        /**
         * The translation snap gets no boost when one axis of raw minus filtered is below 0.1 and
         * fully snaps at 0.3 or more, measured in the matrix's translation units.
         */
        private const val POSE_SNAP_CM = 0.2f     // translation snap ramp width
        /**
         * These scale beta inside absorbPose: POSE_BETA_ROT multiplies angular speed in rad/s, and
         * POSE_BETA_CM multiplies the per-axis translation speed.
         */
        private const val POSE_BETA_ROT = 0.2f
        private const val POSE_BETA_CM = 0.02f

        // snapshot ring depth
        private const val SNAPSHOT_RING = 4
        /**
         * Used both as the shared-preferences file name and as the log tag in finishTrial.
         */
        private const val PREFS = "camera-fx"
        /**
         * The trial phases step from TRIAL_GPU to TRIAL_CPU to TRIAL_DONE. Each phase skips
         * TRIAL_WARMUP frames that had a face, then averages the next TRIAL_N.
         */
        private const val TRIAL_N = 15
        private const val TRIAL_NONE = -1
        private const val TRIAL_GPU = 0
        private const val TRIAL_CPU = 1
        private const val TRIAL_DONE = 2
        private const val TRIAL_WARMUP = 3
        /**
         * Example: a GPU average of 9.0 ms against a CPU average of 10.0 ms gives 9.0 < 0.9 * 10.0
         * = 9.0, which is false, so CPU is kept. A GPU average of 8.9 ms wins.
         */
        private const val TRIAL_GPU_MARGIN = 0.90f   // gpu only wins when >10% faster

        private const val RAD_TO_DEG = 57.2957795f
        private const val DEG_TO_RAD = 0.0174532925f

        /**
         * This is compared with the mean fit residual divided by the eye distance, so 0.015 means
         * 1.5% of the eye distance.
         */
        private const val JUMP_RESIDUAL = 0.015f
        /**
         * The match radius is max(unit * 2.5, 0.06). A slot with unit 0.1 accepts detections
         * within 0.25, and one with unit 0.02 gets 0.05, which is raised to 0.06.
         */
        private const val MATCH_GATE_UNITS = 2.5f
        private const val MATCH_GATE_MIN = 0.06f

        // jawOpen hysteresis (mouth gate): open when the jawOpen blendshape
        // exceeds ON, closed again only below OFF.
        private const val JAW_OPEN_ON = 0.55f
        /**
         * Example: jawOpen rising 0.4, 0.6, 0.45, 0.3 gives closed, open, open, closed. The gap
         * between the two thresholds keeps a value near one threshold from flickering.
         */
        private const val JAW_OPEN_OFF = 0.35f

        // landmarks whose raw positions are exported for the primary face
        val HAIR_LANDMARKS: IntArray = intArrayOf(FOREHEAD, EYE_R, EYE_L, 54, 284)
    }

    /**
     * slotCount also sets the detector's numFaces. For example, maxFaces 0 becomes 1 and maxFaces
     * 9 becomes 4.
     */
    val slotCount = maxFaces.coerceIn(1, MAX_SLOTS)

    // EWMA base for detectIntervalNs
    private var lastPublishedTs = -1L

    /**
     * Names the instance in use right now; during a trial it changes from "gpu" to "cpu" and then
     * to the winner.
     */
    @Volatile var delegate = "none"
        private set

    private val appContext: Context = context.applicationContext
    private val modelPath = modelAsset

    /**
     * For example, " GPU " becomes "gpu"; any value other than gpu or cpu falls back to "auto".
     */
    val delegateMode = delegatePref.trim().lowercase().let {
        if (it == "gpu" || it == "cpu") it else "auto"
    }

    // how the delegate was chosen: "pinned gpu|cpu" / "remembered <value>" /
    // "trial" — the trial fills in its verdict.
    @Volatile var delegateVerdict = "none"
        private set

    private val prefs: SharedPreferences = appContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The key holds the device model and the model asset, so each pair keeps its own remembered
     * delegate.
     */
    private val prefsKey = "face_delegate:${Build.MODEL}:${modelAsset}"

    // delegate trial (auto mode, nothing remembered yet): time TRIAL_N detections
    // on GPU and then on CPU after TRIAL_WARMUP frames, keep the faster one and
    // remember it per device model + model asset.
    private var trialPhase = TRIAL_NONE
    /**
     * Holds the GPU phase's average between the end of the GPU half and the CPU comparison.
     */
    private var trialGpuMs = -1f

    @Volatile var lastError: String? = null
        private set

    /**
     * Stays null when every load attempt failed; detectInto then returns false at once and
     * available reads false.
     */
    private var landmarker: FaceLandmarker? = null

    /**
     * Picks the first delegate: a pinned mode wins, then a remembered "gpu" or "cpu", then GPU. A
     * remembered string that is neither still counts as remembered, so GPU is tried without a
     * trial.
     */
    init {
        val remembered = if (delegateMode == "auto") prefs.getString(prefsKey, null) else null
        val first = if (delegateMode != "auto") delegateMode
            else if (remembered == "gpu" || remembered == "cpu") remembered
            else "gpu"
        delegateVerdict = if (delegateMode != "auto") "pinned $first"
            else if (remembered != null) "remembered $remembered"
            else "trial"
        var built: FaceLandmarker? = null
        // The CPU path has no fallback. The GPU path falls back to CPU, and if both loads throw,
        // landmarker stays null and lastError holds the load message.
        if (first == "cpu") {
            try {
                built = build(Delegate.CPU)
                delegate = "cpu"
            } catch (e: Throwable) {
                lastError = "load: ${e.message ?: e.javaClass.simpleName}"
            }
        } else {
            try {
                built = build(Delegate.GPU)
                delegate = "gpu"
                // A timing trial starts only in auto mode with nothing remembered and only after
                // GPU loaded.
                if (delegateMode == "auto" && remembered == null) trialPhase = TRIAL_GPU
            } catch (e: Throwable) {
                try {
                    built = build(Delegate.CPU)
                    delegate = "cpu"
                    lastError = "gpu delegate refused: ${e.message ?: e.javaClass.simpleName}"
                    // When GPU refuses to load during a would-be trial, CPU is remembered at once
                    // without any timing.
                    if (delegateMode == "auto" && remembered == null) finishTrial("cpu", "gpu refused -> cpu")
                } catch (e1: Throwable) {
                    lastError = "load: ${e1.message ?: e1.javaClass.simpleName}"
                }
            }
        }
        landmarker = built
    }

    /** Filter tuning: per-point One-Euro minCutoff, scaled up on the eye-ring points. */
    @Volatile var minCutoff = 0.4f
    /**
     * At the default minCutoff this gives eye-ring points 0.4 * 4 = 1.6 Hz, so they follow quick
     * blinks more closely than the rest of the mesh.
     */
    private val eyeCutoffBoost = 4.0f   // eye-ring minCutoff boost
    /**
     * A lookup by point index, true for every index listed in FxFaceContours.leftEye and rightEye,
     * read once per point in absorb.
     */
    private val eyeRingPoint: BooleanArray = BooleanArray(COUNT).also { b ->
        for (i in FxFaceContours.leftEye) b[i] = true
        for (i in FxFaceContours.rightEye) b[i] = true
    }
    /**
     * beta multiplies point speed (mapped units per second) and adds it to the cutoff, so fast
     * motion is smoothed less. dCutoff sets the velocity filter's own alpha.
     */
    @Volatile var beta    = 16f
    @Volatile var dCutoff = 5f
    // point snap ramp width in thousandths of a unit; 0 = snap off
    @Volatile var snap = 3f
    // rotation snap ramp width in degrees
    @Volatile var poseSnapDeg = 1.7f

    /**
     * Guards slots, the snapshot ring, bound, primarySlot and the pose scratch arrays. detectInto
     * writes under it, and every reader of slot or snapshot data takes it.
     */
    private val lock = Any()

    /**
     * One tracked face. A slot is reused across faces, and assign clears primed, posePrimed and
     * the mouth state when a new face takes it over.
     */
    private class Slot {
        val points = FloatArray(COUNT * 2)      // smoothed positions
        val velocity = FloatArray(COUNT * 2)    // per-point velocity (per second)
        val lastRaw = FloatArray(COUNT * 2)     // raw of the last absorb (jitter baseline)
        // active means the slot owns a track, and missing counts consecutive frames without a
        // match. assign uses missing to choose which slot to recycle.
        var active = false
        var missing = 0
        // The anchor is the mapped nose point and unit is the mapped eye distance of the last
        // matched detection. assign gates matches with them, and repick and activeSlots rank faces
        // by unit.
        var anchorX = 0f; var anchorY = 0f; var unit = 0f
        // rigid model: the facial transformation matrix decomposed into a unit
        // quaternion, translation and per-axis scale, smoothed separately;
        // composePose() reassembles it.
        val pose = FloatArray(16)               // filtered matrix
        // q and -q are the same rotation, so absorbPose flips the incoming quaternion into this
        // one's hemisphere before taking the difference.
        val poseQ = FloatArray(4)               // unit quaternion xyzw
        val poseT = FloatArray(3)
        val poseScale = FloatArray(3)
        val poseAngVel = FloatArray(3)          // rotation velocity, axis*rad/s
        val poseTVel = FloatArray(3)            // translation velocity per second
        var hasPose = false
        // posePrimed and primed are separate because a face can arrive without a matrix; each
        // filter starts from raw values the first time it sees data.
        var posePrimed = false
        var primed = false
        // Written only by absorb. absorbPose reads it for dt, so absorbPose must run before absorb
        // within a frame.
        var lastAbsorbedMs = 0L
        // track identity, assigned when the slot is primed for a new face
        var id = 0L
        // jaw-open mouth gate state (see JAW_OPEN_*)
        var jawOpen = 0f
        var mouthOpen = false
    }
    private val slots = Array(slotCount) { Slot() }

    // ---- snapshots ---------------------------------------------------------
    // After absorbing, the whole tracking state is copied into the next entry
    // of a ring under the lock; the entry a consumer has bound is skipped.
    private class Snapshot(slotCount: Int) {
        /**
         * A ts of -1 marks an entry that was never written; bind and bindAtOrBefore skip such
         * entries.
         */
        var ts = -1L
        val points = Array(slotCount) { FloatArray(COUNT * 2) }
        val velocity = Array(slotCount) { FloatArray(COUNT * 2) }
        val active = BooleanArray(slotCount)
        val unit = FloatArray(slotCount)
        val id = LongArray(slotCount)
        val pose = Array(slotCount) { FloatArray(16) }
        val poseQ = Array(slotCount) { FloatArray(4) }
        val poseT = Array(slotCount) { FloatArray(3) }
        val poseScale = Array(slotCount) { FloatArray(3) }
        val poseAngVel = Array(slotCount) { FloatArray(3) }
        val poseTVel = Array(slotCount) { FloatArray(3) }
        val hasPose = BooleanArray(slotCount)
        val jawOpen = FloatArray(slotCount)
        val mouthOpen = BooleanArray(slotCount)
        /**
         * Copied from primarySlot at publish, so readers of a bound snapshot see the primary that
         * was current when it was captured.
         */
        var primary = -1
        var faceCount = 0
    }
    /**
     * Four entries are enough for one consumer to hold one entry while publish keeps writing the
     * other three.
     */
    private val snapshots = Array(SNAPSHOT_RING) { Snapshot(slotCount) }
    /**
     * The index publish writes next; it advances past the entry just written.
     */
    private var snapWrite = 0
    /**
     * The most recently published snapshot, read by bindLatest and latestTs.
     */
    @Volatile private var latest: Snapshot? = null
    @Volatile private var bound: Snapshot? = null
    /**
     * The snapshot's timestamp minus the requested one; negative means the bound data is older
     * than the request.
     */
    @Volatile var boundOffsetNs = 0L
        private set

    /**
     * Scratch for the mapped raw points of the detection being absorbed, shared by jumped and
     * absorb. Only the first n pairs are current, so both read only n points.
     */
    private val raw = FloatArray(COUNT * 2)
    /**
     * Holds unmapped normalized coordinates (no mirror or scale) of HAIR_LANDMARKS for the primary
     * face, in that array's order.
     */
    val rawHairPts = FloatArray(HAIR_LANDMARKS.size * 2)
    @Volatile var rawHairValid = false
        private set
    /**
     * Per-detection data filled in detectInto before assign and indexed by detection order.
     * detFace points back into the result lists, and detSlot stays -1 until a slot is assigned.
     */
    private val detAnchorX = FloatArray(MAX_SLOTS)
    private val detAnchorY = FloatArray(MAX_SLOTS)
    private val detUnit = FloatArray(MAX_SLOTS)
    private val detSlot = IntArray(MAX_SLOTS)
    private val detFace = IntArray(MAX_SLOTS)
    /**
     * Marks slots already matched this frame, so no two detections share a slot.
     */
    private val slotClaimed = BooleanArray(MAX_SLOTS)
    /**
     * Starts at 1, so an id of 0 from getPrimaryId means no face.
     */
    private var nextId = 1L         // stable track identity counter
    /**
     * The last millisecond timestamp given to detectForVideo, kept for the strictly-increasing
     * rule.
     */
    private var lastMpTs = -1L
    // the caller decides mirror + scale so the slots are in canonical space
    private var mapMirror = false
    private var mapSx = 1f; private var mapSy = 1f
    /**
     * -1 means no primary; repick sets it, and the copy calls that take no slot use it.
     */
    private var primarySlot = -1
    /**
     * Once set, detectInto returns false before touching the detector.
     */
    @Volatile private var closed = false

    // pose scratch
    private val rawQ = FloatArray(4)
    /**
     * Pose scratch is reused on every call and only touched inside synchronized(lock), by
     * absorbPose and copyPose.
     */
    private val rawT = FloatArray(3)
    private val rawS = FloatArray(3)
    private val dq = FloatArray(4)
    private val dv = FloatArray(3)
    private val stepQ = FloatArray(4)
    private val tmpQ = FloatArray(4)
    private val leadV = FloatArray(3)
    private val leadStep = FloatArray(4)
    private val leadQ = FloatArray(4)
    private val leadT = FloatArray(3)

    /**
     * Frames that had a face in the current trial phase, and the sum of their detect times after
     * warm-up.
     */
    private var trialCount = 0
    private var trialSumMs = 0f
    /**
     * Keeps the GPU instance open while the CPU half is timed, so the winner can be restored
     * without rebuilding it.
     */
    private var trialGpu: FaceLandmarker? = null

    // seconds of extrapolation along the filtered velocity applied by the copy accessors
    @Volatile var lead = 0f
    /**
     * These are the mean per-point motion per frame ×1000, raw against smoothed. absorb writes
     * them for whichever slot it absorbed last.
     */
    @Volatile var jitterRaw = 0f; private set
    @Volatile var jitterSmooth = 0f; private set
    // residual of the best similarity fit of the last raw frame onto the current
    // one, relative to the eye distance (x100, EWMA) — large = face switch
    @Volatile var trackResidual = 0f; private set
    /**
     * Counts frames where jumped flagged a switch; tracking carries on, and only this count
     * reflects it.
     */
    @Volatile var trackJumps = 0; private set // cumulative frames flagged as a face switch
    @Volatile var faceUnit = 0f; private set          // eye distance * 1000
    @Volatile var jitterRawIod = 0f; private set      // raw jitter as % of face unit
    @Volatile var jitterSmoothIod = 0f; private set   // smoothed jitter as % of face unit
    @Volatile var poseJitterRaw = 0f; private set     // degrees
    @Volatile var poseJitterSmooth = 0f; private set  // degrees
    /**
     * A quarter-weight running average of gaps between published timestamps, each gap capped at
     * one second.
     */
    @Volatile var detectIntervalNs = 0L; private set  // EWMA of published-ts deltas
    @Volatile var framesRun = 0; private set
    @Volatile var framesDetected = 0; private set
    /**
     * Set from faceCount after each run, so it stays true while an unmatched slot is still held
     * within MISS_MS.
     */
    @Volatile var hasFace = false; private set
    @Volatile var faceCount = 0; private set

    /**
     * False when every delegate failed to load in init.
     */
    val available: Boolean
        get() = landmarker != null

    /**
     * Prefers the bound snapshot's primary, so reads stay consistent with the bound points.
     */
    val primary: Int
        get() = synchronized(lock) { bound?.primary ?: primarySlot }

    // stable identity of the primary face
    fun getPrimaryId(): Long {
        // A bound snapshot yields 0 unless its primary slot was live there; unbound, it reads the
        // live slot's id, or 0 when there is no primary.
        synchronized(lock) {
            val b = bound
            return if (b != null) {
                val p = b.primary
                if (p in 0 until slotCount && b.active[p]) b.id[p] else 0L
            } else {
                val p = primarySlot
                if (p in 0 until slotCount) slots[p].id else 0L
            }
        }
    }

    // [getJawOpen] is the raw 0..1 blendshape; [getMouthOpen] is the gated state.
    // Only meaningful when built withShapes = true.
    fun getJawOpen()   : Float   = synchronized(lock) { val b = bound; val p = b?.primary ?: primarySlot; if (p !in 0 until slotCount) 0f else (if (b != null) b.jawOpen[p]   else slots[p].jawOpen) }
    /**
     * Both getters resolve the primary the same way (bound snapshot first, else live slots) and
     * return 0 or false when there is none.
     */
    fun getMouthOpen() : Boolean = synchronized(lock) { val b = bound; val p = b?.primary ?: primarySlot; if (p !in 0 until slotCount) false else (if (b != null) b.mouthOpen[p] else slots[p].mouthOpen) }

    /**
     * True only when the primary slot is active and its last frame carried a transformation
     * matrix.
     */
    val hasPose: Boolean
        get() = synchronized(lock) {
            val b = bound
            val p = b?.primary ?: primarySlot
            p in 0 until slotCount &&
                (if (b != null) b.active[p] && b.hasPose[p] else slots[p].active && slots[p].hasPose)
        }

    /**
     * Falls back to the live faceCount when nothing is bound.
     */
    val boundFaceCount: Int
        get() = bound?.faceCount ?: faceCount

    val boundTs: Long
        get() = bound?.ts ?: -1L

    val latestTs: Long
        get() = latest?.ts ?: -1L

    /**
     * Builds a VIDEO-mode landmarker that reports up to slotCount faces and, on request, matrices
     * and blendshapes; it can throw, and every caller catches Throwable.
     */
    private fun build(d: Delegate): FaceLandmarker {
        val base = BaseOptions.builder().setModelAssetPath(modelPath).setDelegate(d).build()
        return FaceLandmarker.createFromOptions(
            appContext,
            FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(base)
                .setRunningMode(RunningMode.VIDEO)
                .setNumFaces(slotCount)
                .setOutputFacialTransformationMatrixes(withPose)
                .setOutputFaceBlendshapes(withShapes)             // jawOpen mouth gate
                .build()
        )
    }

    /**
     * Ends the trial and stores the chosen delegate; apply() writes the preference in the
     * background.
     */
    private fun finishTrial(keep: String, why: String) {
        trialPhase = TRIAL_DONE
        prefs.edit().putString(prefsKey, keep).apply()
        delegateVerdict = why
        Log.i(PREFS, "face landmarker delegate: $why (remembered for ${Build.MODEL})")
    }

    /**
     * Only frames with a face count. For example, the first three such frames are warm-up, the
     * next fifteen are summed, and at the fifteenth the average decides the phase.
     */
    private fun trialStep(ms: Float, hadFace: Boolean) {
        if (!hadFace) return
        trialCount += 1
        if (trialCount <= TRIAL_WARMUP) return
        trialSumMs += ms
        val measured = trialCount - TRIAL_WARMUP
        delegateVerdict = "trial: ${if (trialPhase == TRIAL_GPU) "gpu" else "cpu"} $measured/$TRIAL_N"
        if (measured < TRIAL_N) return
        val avg = trialSumMs / measured
        if (trialPhase == TRIAL_GPU) {
            trialGpuMs = avg
            // If CPU cannot be built, GPU is remembered without a comparison.
            val cpu = try { build(Delegate.CPU) } catch (e: Throwable) { null }
            if (cpu == null) {
                finishTrial("gpu", "gpu ${fmtMs(avg)}ms, cpu failed to load -> gpu")
                return
            }
            // keep the gpu instance alive until the cpu half has been timed
            trialGpu = landmarker
            landmarker = cpu
            delegate = "cpu"
            trialPhase = TRIAL_CPU
            trialCount = 0
            trialSumMs = 0f
        } else {
            // gpuWins requires the GPU average to be below 90% of the CPU average.
            val gpuWins = trialGpuMs < TRIAL_GPU_MARGIN * avg
            val keep = if (gpuWins) "gpu" else "cpu"
            if (gpuWins) {
                // On a GPU win the CPU instance now in landmarker is closed and the saved GPU
                // instance goes back in; otherwise the saved GPU instance is closed.
                try { landmarker?.close() } catch (e: Throwable) {}
                landmarker = trialGpu
            } else {
                try { trialGpu?.close() } catch (e: Throwable) {}
            }
            trialGpu = null
            delegate = keep
            finishTrial(keep, "gpu ${fmtMs(trialGpuMs)}ms vs cpu ${fmtMs(avg)}ms -> $keep")
        }
    }

    /**
     * Locale.US keeps a dot as the decimal mark in verdict strings regardless of the device
     * locale.
     */
    private fun fmtMs(v: Float): String = String.format(Locale.US, "%.1f", v)

    /** One-Euro alpha from cutoff (Hz) and dt (s). */
    private fun alpha(cutoff: Float, dt: Float): Float {
        // Example: cutoff 0.4 Hz at dt 1/30 s gives tau ≈ 0.398, tau/dt ≈ 11.94 and alpha ≈ 0.077.
        // The 0.0001 floors avoid dividing by zero.
        val tau = 1f / (max(cutoff, 0.0001f) * (2f * PI.toFloat()))
        return 1f / (tau / max(dt, 0.0001f) + 1f)
    }

    /**
     * The mirror flips about 0.5, and the scale then stretches distances from the center. Example
     * with mirror and sx = 2: x = 0.2 becomes 0.8, then (0.8 − 0.5) / 2 + 0.5 = 0.65.
     */
    private fun mapX(x: Float): Float = ((if (mapMirror) 1f - x else x) - 0.5f) / mapSx + 0.5f

    /**
     * Example with sy = 2: y = 0.9 becomes 0.4 / 2 + 0.5 = 0.7.
     */
    private fun mapY(y: Float): Float = (y - 0.5f) / mapSy + 0.5f

    /**
     * Runs one frame and returns true when at least one face with 468 or more points was found.
     * Detection and trial timing run outside the lock, and slot and snapshot work runs inside it.
     */
    fun detectInto(
        bitmap: Bitmap,
        timestampNs: Long,
        mirror: Boolean = false,
        scaleX: Float = 1f,
        scaleY: Float = 1f,
    ): Boolean {
        // Captured once, so a delegate swap inside trialStep does not affect this frame's result
        // handling.
        val lm = landmarker ?: return false
        if (closed) return false
        try {
            val image: MPImage = BitmapImageBuilder(bitmap).build()
            // VIDEO mode needs strictly increasing millisecond timestamps
            val mpTs = max(timestampNs / 1_000_000L, lastMpTs + 1L)
            lastMpTs = mpTs
            val t0 = System.nanoTime()
            val result: FaceLandmarkerResult = lm.detectForVideo(image, mpTs)
            val faces: List<List<NormalizedLandmark>> = result.faceLandmarks()
            // The measured time covers detectForVideo only, not image building or filtering.
            if (trialPhase == TRIAL_GPU || trialPhase == TRIAL_CPU) {
                trialStep((System.nanoTime() - t0) / 1e6f, faces.isNotEmpty())
            }
            // Both optional lists are indexed like the faces list; a missing list leaves every
            // matrix or shape entry null.
            val matrices: List<FloatArray>? =
                if (withPose) result.facialTransformationMatrixes().orElse(null) else null
            val shapes: List<List<Category>>? =
                if (withShapes) result.faceBlendshapes().orElse(null) else null
            // The mapping is stored before any mapX or mapY call. A zero or negative scale is
            // treated as 1.
            mapMirror = mirror
            mapSx = if (scaleX > 0f) scaleX else 1f
            mapSy = if (scaleY > 0f) scaleY else 1f
            // Filters use the caller's timestamp rather than the bumped mpTs, so repeated frames
            // give a dt of 0, which the filters clamp to 0.01 s.
            val nowMs = timestampNs / 1_000_000L
            // Faces beyond slotCount are dropped in result order.
            val candidates = min(faces.size, slotCount)
            var dets = 0
            for (f in 0 until candidates) {
                val face = faces[f]
                // The 468-point check guarantees that NOSE, EYE_R and EYE_L exist.
                if (face.size >= 468) {
                    val nose = face[NOSE]
                    val eyeR = face[EYE_R]
                    val eyeL = face[EYE_L]
                    val dx = mapX(eyeL.x()) - mapX(eyeR.x())
                    val dy = mapY(eyeL.y()) - mapY(eyeR.y())
                    detAnchorX[dets] = mapX(nose.x())
                    detAnchorY[dets] = mapY(nose.y())
                    detUnit[dets] = sqrt(dx * dx + dy * dy)
                    detSlot[dets] = -1
                    detFace[dets] = f
                    dets++
                }
            }
            // Assignment, filtering, primary selection and publishing happen in one critical
            // section, so readers never see a half-updated frame.
            synchronized(lock) {
                assign(dets, nowMs)
                for (d in 0 until dets) {
                    val s = detSlot[d]
                    if (s >= 0) {
                        val face = faces[detFace[d]]
                        // A 468-point face fills only the first 936 floats of raw; n carries that
                        // length into jumped and absorb.
                        val n = min(face.size, COUNT)
                        var k = 0
                        for (j in 0 until n) {
                            val p = face[j]
                            raw[k] = mapX(p.x())
                            raw[k + 1] = mapY(p.y())
                            k += 2
                        }
                        // Must run before absorb, which overwrites lastRaw with this frame and
                        // would make the fit trivially perfect.
                        if (jumped(slots[s], n)) trackJumps++
                        absorbPose(slots[s], matrices?.getOrNull(detFace[d]), nowMs)
                        // Runs after absorbPose because it advances lastAbsorbedMs, which
                        // absorbPose needs unchanged to compute its dt.
                        absorb(slots[s], n, nowMs)
                        absorbShapes(slots[s], shapes?.getOrNull(detFace[d]))
                        // Anchor and unit are stored after absorbing; the next frame's assign
                        // matches against them.
                        slots[s].anchorX = detAnchorX[d]
                        slots[s].anchorY = detAnchorY[d]
                        slots[s].unit = detUnit[d]
                    }
                }
                // Runs after assign so a primary that was just freed is replaced in the same
                // frame.
                repick()
                var hair = false
                if (primarySlot >= 0) {
                    for (d in 0 until dets) {
                        if (detSlot[d] == primarySlot) {
                            val face = faces[detFace[d]]
                            if (face.size >= 468) {
                                var k = 0
                                for (idx in HAIR_LANDMARKS) {
                                    // Raw detector coordinates, not mapX or mapY, so consumers
                                    // apply their own mapping.
                                    rawHairPts[k] = face[idx].x()
                                    rawHairPts[k + 1] = face[idx].y()
                                    k += 2
                                }
                                hair = true
                            }
                        }
                    }
                }
                rawHairValid = hair
                // Published with the nanosecond timestamp, which bind and bindAtOrBefore compare
                // against.
                publish(timestampNs)
            }
            // These counters are updated outside the lock and are only read as statistics.
            framesRun++
            if (dets > 0) framesDetected++
            hasFace = faceCount > 0
            // "mesh too short" means faces were found but none had 468 points.
            lastError = if (dets > 0) null else if (faces.isEmpty()) "no face in frame" else "mesh too short"
            return dets > 0
        } catch (e: Throwable) {
            lastError = "detect: ${e.message ?: e.javaClass.simpleName}"
            return false
        }
    }

    /** Greedy nearest-anchor matching of detections to active slots; unmatched
     *  detections take a free or the longest-missing slot. */
    private fun assign(dets: Int, nowMs: Long) {
        // First pass: match detections to active slots by the globally nearest pair within each
        // slot's gate. Second pass: place leftovers in free or stale slots. Third pass: age
        // unmatched slots and count faces.
        for (i in 0 until slotCount) slotClaimed[i] = false
        // Each round commits the single closest remaining detection–slot pair. For example,
        // detections at distances 0.02 and 0.03 from the same slot give that slot to the 0.02 one,
        // and the other tries other slots.
        while (true) {
            var best = Float.MAX_VALUE
            var bestDet = -1
            var bestSlot = -1
            for (d in 0 until dets) {
                if (detSlot[d] >= 0) continue
                for (s in 0 until slotCount) {
                    val slot = slots[s]
                    if (slot.active && !slotClaimed[s]) {
                        val dx = detAnchorX[d] - slot.anchorX
                        val dy = detAnchorY[d] - slot.anchorY
                        val dist = sqrt(dx * dx + dy * dy)
                        // The gate scales with the slot's face size, with a floor for small or
                        // not-yet-measured faces.
                        val gate = max(slot.unit * MATCH_GATE_UNITS, MATCH_GATE_MIN)
                        if (dist < best && dist <= gate) {
                            bestDet = d
                            bestSlot = s
                            best = dist
                        }
                    }
                }
            }
            if (bestDet < 0) break
            detSlot[bestDet] = bestSlot
            slotClaimed[bestSlot] = true
            // A matched slot's miss counter resets, and its lastAbsorbedMs is refreshed by absorb
            // later in this frame.
            slots[bestSlot].missing = 0
        }
        // Leftover detections take an inactive slot first, else the unclaimed active slot missing
        // longest. With every slot claimed the loop stops, and those detections keep -1 and are
        // ignored.
        for (d in 0 until dets) {
            if (detSlot[d] >= 0) continue
            var pick = -1
            var pickScore = -1
            for (s in 0 until slotCount) {
                if (!slotClaimed[s]) {
                    val slot = slots[s]
                    // Int.MAX_VALUE makes any inactive slot outrank every active one.
                    val score = if (!slot.active) Int.MAX_VALUE else slot.missing
                    if (score > pickScore) {
                        pick = s
                        pickScore = score
                    }
                }
            }
            if (pick < 0) break
            val slot = slots[pick]
            // Clearing primed (and the pose's and the mouth's state) makes absorb() and absorbPose()
            // start from the raw values and zero velocity, so the new face inherits nothing from
            // the old one.
            slot.primed = false
            slot.posePrimed = false; slot.jawOpen = 0f; slot.mouthOpen = false
            slot.active = true
            slot.missing = 0
            // A fresh id marks a new track even when the slot index is reused.
            slot.id = nextId++
            detSlot[d] = pick
            slotClaimed[pick] = true
        }
        // Counts matched slots plus unmatched slots still inside MISS_MS.
        var count = 0
        for (s in 0 until slotCount) {
            val slot = slots[s]
            if (!slotClaimed[s]) {
                if (!slot.active) continue
                slot.missing = slot.missing + 1
                // a missing slot holds its state for MISS_MS, then frees up
                if (nowMs - slot.lastAbsorbedMs > MISS_MS) {
                    slot.active = false
                    slot.primed = false
                    continue
                }
            }
            count++
        }
        // This is the live face count; publish copies it into the snapshot.
        faceCount = count
    }

    /**
     * The primary stays fixed while its slot is active; only then does the largest face by eye
     * distance take over, or -1 if no slot is active.
     */
    private fun repick() {
        val p = primarySlot
        if (p >= 0 && p < slotCount && slots[p].active) return
        var best = -1
        var bestUnit = -1f
        for (i in 0 until slotCount) {
            val slot = slots[i]
            if (slot.active && slot.unit > bestUnit) {
                bestUnit = slot.unit
                best = i
            }
        }
        primarySlot = best
    }

    /** Face-switch detector: fits the slot's last raw frame onto the current raw
     *  frame with a similarity transform; a mean residual above JUMP_RESIDUAL
     *  (relative to the eye distance) counts as a jump. */
    private fun jumped(s: Slot, n: Int): Boolean {
        // Skips new tracks and meshes too short to contain EYE_L.
        if (!s.primed || n <= EYE_L) return false
        val last = s.lastRaw
        // The eye distance comes from the current frame and normalizes the residual, so the
        // threshold does not depend on face size.
        val ex = raw[EYE_R * 2] - raw[EYE_L * 2]
        val ey = raw[EYE_R * 2 + 1] - raw[EYE_L * 2 + 1]
        val iod = sqrt(ex * ex + ey * ey)
        if (iod <= 0.0001f) return false
        var sumLx = 0f; var sumLy = 0f; var sumCx = 0f; var sumCy = 0f
        for (i in 0 until n) {
            val ix = i * 2
            sumLx += last[ix]
            sumLy += last[ix + 1]
            sumCx += raw[ix]
            sumCy += raw[ix + 1]
        }
        val fn = n.toFloat()
        val lx = sumLx / fn; val ly = sumLy / fn
        val cx = sumCx / fn; val cy = sumCy / fn
        // 2D Procrustes sums over centered points: dot and cross are the scaled cosine and sine of
        // the best rotation, and sxx is the spread of the last frame.
        var sxx = 0f; var dot = 0f; var cross = 0f
        for (i in 0 until n) {
            val ix = i * 2
            val px = last[ix] - lx
            val py = last[ix + 1] - ly
            val qx = raw[ix] - cx
            val qy = raw[ix + 1] - cy
            dot += px * qx + py * qy
            cross += qy * px - qx * py
            sxx += px * px + py * py
        }
        if (sxx <= 1e-8f) return false
        // Example: if this frame is the last one rotated 90° with no scale change, dot = 0 and
        // cross = sxx, giving scale 1, c = 0 and sn = 1.
        val r = sqrt(dot * dot + cross * cross)
        val scale = r / sxx
        val c = dot / max(r, 1e-8f)
        val sn = cross / max(r, 1e-8f)
        var res = 0f
        for (i in 0 until n) {
            val ix = i * 2
            val px = last[ix] - lx
            val py = last[ix + 1] - ly
            // The residual is each current point minus the rotated, scaled and re-centered last
            // point.
            val dx = raw[ix] - ((c * px - sn * py) * scale + cx)
            val dy = raw[ix + 1] - ((px * sn + py * c) * scale + cy)
            res += sqrt(dx * dx + dy * dy)
        }
        // Example: mean residual 0.0012 with eye distance 0.06 gives rel 0.02, above 0.015, so a
        // jump. trackResidual moves 5% toward 2.0.
        val rel = res / fn / iod
        trackResidual += (100f * rel - trackResidual) * 0.05f
        return rel > JUMP_RESIDUAL
    }

    /**
     * One-Euro step per point. A velocity estimate filtered at dCutoff sets a speed-dependent
     * smoothing alpha, and the snap ramp can override it. Jitter statistics are also computed, and
     * the first frame of a track is copied verbatim.
     */
    private fun absorb(s: Slot, n: Int, tsMs: Long) {
        if (!s.primed) {
            raw.copyInto(s.points, 0, 0, n * 2)
            raw.copyInto(s.lastRaw, 0, 0, n * 2)
            s.velocity.fill(0f)
            s.primed = true
        } else {
            // Example: a 2 s gap is clamped to 0.5 s, and a repeated timestamp gives 0.01 s.
            val dt = ((tsMs - s.lastAbsorbedMs) / 1000f).coerceIn(0.01f, 0.5f)
            val a = alpha(dCutoff, dt)
            val snap = this.snap
            val p = s.points
            val v = s.velocity
            val last = s.lastRaw
            var sumR = 0f; var sumS = 0f
            // snap: a point whose raw target moved far from its smoothed position
            // blends straight toward it (smoothstep over snap/2..3snap/2, in
            // thousandths); snap == 0 turns this off.
            var i = 0
            while (i < n * 2) {
                val px = p[i]
                val py = p[i + 1]
                // The velocity is a low-passed finite difference toward the raw target, in mapped
                // units per second.
                val vx = v[i] + ((raw[i] - px) / dt - v[i]) * a
                val vy = v[i + 1] + ((raw[i + 1] - py) / dt - v[i + 1]) * a
                v[i] = vx
                v[i + 1] = vy
                val speed = sqrt(vx * vx + vy * vy)
                val cut = if (eyeRingPoint[i / 2]) minCutoff * eyeCutoffBoost else minCutoff
                // For a point at rest this is the minCutoff alpha; faster points get a higher
                // cutoff and follow raw more closely.
                val aSmooth = alpha(cut + beta * speed, dt)
                val aFinal = if (snap > 0f) {
                    val gx = raw[i] - px
                    val gy = raw[i + 1] - py
                    // Example with snap = 3: a gap of 0.0015 gives t = 0 (no snap), 0.003 gives t
                    // = 0.5 (alpha 0.5), and 0.0045 or more gives t = 1, a full jump to raw.
                    val t = ((sqrt(gx * gx + gy * gy) * 1000f - snap * 0.5f) / snap).coerceIn(0f, 1f)
                    val aSnap = t * t * (3f - t * 2f)
                    if (aSnap > aSmooth) aSnap else aSmooth
                } else aSmooth
                p[i] = px + (raw[i] - px) * aFinal
                p[i + 1] = py + (raw[i + 1] - py) * aFinal
                // Raw jitter compares raw with the previous raw frame, and smooth jitter compares
                // the filtered position with its previous value.
                val dR = raw[i] - last[i]; val dR2 = raw[i + 1] - last[i + 1]
                sumR += sqrt(dR * dR + dR2 * dR2)
                val dS = p[i] - px; val dS2 = p[i + 1] - py
                sumS += sqrt(dS * dS + dS2 * dS2)
                i += 2
            }
            if (n > 0) {
                val meanR = sumR / n
                jitterRaw = meanR * 1000f
                val meanS = sumS / n
                jitterSmooth = meanS * 1000f
                val unit = s.unit
                // s.unit still holds the previous frame's eye distance, because detectInto stores
                // the new one after absorb.
                faceUnit = unit * 1000f
                if (unit > 0.0001f) {
                    jitterRawIod = meanR / unit * 100f
                    jitterSmoothIod = meanS / unit * 100f
                }
            }
            // Saves this raw frame as the baseline for the next jitter figure and for jumped.
            raw.copyInto(last, 0, 0, n * 2)
        }
        // Set on both branches, so the next dt and the MISS_MS expiry count from this frame.
        s.lastAbsorbedMs = tsMs
    }

    /** Filter one detection's 4x4 head model: rotation by an adaptive step along
     *  the log of the quaternion difference, per-axis One-Euro translation,
     *  scale taken as measured. */
    private fun absorbPose(s: Slot, m: FloatArray?, tsMs: Long) {
        // A frame without a matrix clears hasPose, so the next matrix restarts the pose filter
        // from raw values.
        if (m == null || m.size < 16) {
            s.hasPose = false
            return
        }
        decomposePose(m, rawQ, rawT, rawS)
        val q = s.poseQ
        val t = s.poseT
        // The first matrix, or one after a gap, is adopted as-is with zero velocities.
        if (!s.posePrimed || !s.hasPose) {
            m.copyInto(s.pose, 0, 0, 16)
            rawQ.copyInto(q, 0, 0, 4)
            rawT.copyInto(t, 0, 0, 3)
            rawS.copyInto(s.poseScale, 0, 0, 3)
            s.poseAngVel.fill(0f)
            s.poseTVel.fill(0f)
            s.posePrimed = true
            s.hasPose = true
            poseJitterRaw = 0f
            poseJitterSmooth = 0f
            return
        }
        // Reads lastAbsorbedMs before absorb updates it, so dt is the true gap between frames.
        val dt = ((tsMs - s.lastAbsorbedMs) / 1000f).coerceIn(0.01f, 0.5f)
        val a = alpha(dCutoff, dt)
        // keep the raw quaternion in the filtered one's hemisphere
        if (rawQ[0] * q[0] + rawQ[1] * q[1] + rawQ[2] * q[2] + rawQ[3] * q[3] < 0f) {
            // Without the flip, the difference could describe the long way round (near 2π), and
            // the filter would spin the head the wrong way.
            rawQ[0] = -rawQ[0]; rawQ[1] = -rawQ[1]; rawQ[2] = -rawQ[2]; rawQ[3] = -rawQ[3]
        }
        // dq rotates the filtered orientation onto the raw one, and dv is that rotation as axis ×
        // angle.
        quatMulConj(rawQ, q, dq)
        quatLog(dq, dv)
        val angle = sqrt(dv[0] * dv[0] + dv[1] * dv[1] + dv[2] * dv[2])
        val w = s.poseAngVel
        // Angular velocity is filtered the same way as point velocity, using the dCutoff alpha.
        for (i in 0 until 3) w[i] = w[i] + (dv[i] / dt - w[i]) * a
        val angSpeed = sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2])
        // This reuses the point filter's minCutoff and beta, with beta scaled down for rad/s.
        var aRot = alpha(minCutoff + beta * POSE_BETA_ROT * angSpeed, dt)
        val snapRad = poseSnapDeg * DEG_TO_RAD
        if (snap > 0f && snapRad > 0f) {
            // Example with poseSnapDeg 1.7: an error below 0.85° gets no snap, exactly 1.7° gives
            // k = 0.5 and alpha 0.5, and 2.55° or more snaps fully. The point snap setting
            // switches this off when it is 0.
            val k = ((angle - snapRad * 0.5f) / snapRad).coerceIn(0f, 1f)
            val aSnap = k * k * (3f - k * 2f)
            if (aSnap > aRot) aRot = aSnap
        }
        // Moves only a fraction aRot of the way along the difference rotation.
        for (i in 0 until 3) dv[i] *= aRot
        quatExp(dv, stepQ)
        // The step is applied on the left because dq was computed as raw × conj(filtered).
        quatMul(stepQ, q, tmpQ)
        quatNormalize(tmpQ)
        tmpQ.copyInto(q, 0, 0, 4)
        // These figures are the raw angular error and the step actually taken, both in degrees,
        // for the slot absorbed last.
        poseJitterRaw = angle * RAD_TO_DEG
        poseJitterSmooth = angle * aRot * RAD_TO_DEG
        val tv = s.poseTVel
        for (i in 0 until 3) {
            val cur = t[i]
            // Each axis runs its own One-Euro step, with the velocity filtered at the dCutoff
            // alpha.
            val vel = tv[i] + ((rawT[i] - cur) / dt - tv[i]) * a
            tv[i] = vel
            var aT = alpha(minCutoff + beta * POSE_BETA_CM * abs(vel), dt)
            if (snap > 0f) {
                // Example: an axis error of 0.2 gives k = (0.2 − 0.1) / 0.2 = 0.5, so alpha is at
                // least 0.5.
                val k = ((abs(rawT[i] - cur) - POSE_SNAP_CM * 0.5f) / POSE_SNAP_CM).coerceIn(0f, 1f)
                val aSnap = k * k * (3f - k * 2f)
                if (aSnap > aT) aT = aSnap
            }
            t[i] = cur + (rawT[i] - cur) * aT
        }
        // Scale is not filtered; each frame's measured column lengths are used directly.
        rawS.copyInto(s.poseScale, 0, 0, 3)
        // The filtered matrix is rebuilt from the filtered parts, so copyPose with zero lead
        // returns it unchanged.
        composePose(q, t, s.poseScale, s.pose)
        s.hasPose = true
    }

    /**
     * A missing list or a missing jawOpen category keeps the previous value and gate state.
     */
    private fun absorbShapes(s: Slot, shapes: List<Category>?) {
        if (shapes == null) return
        // -1 is a sentinel below any valid 0..1 score, so a missing category is skipped.
        val jaw = shapes.firstOrNull { it.categoryName() == "jawOpen" }?.score() ?: -1f
        if (jaw < 0f) return
        s.jawOpen = jaw
        // Opening returns early, so the same frame cannot also test the close threshold.
        if (!s.mouthOpen && jaw > JAW_OPEN_ON) {
            s.mouthOpen = true
            return
        }
        if (s.mouthOpen && jaw < JAW_OPEN_OFF) s.mouthOpen = false
    }

    /**
     * Copies every slot into one ring entry, then makes that entry the latest and advances the
     * write index.
     */
    private fun publish(tsNs: Long) {
        var w = snapWrite
        // never overwrite the snapshot a consumer has bound
        if (snapshots[w] === bound) w = (w + 1) % SNAPSHOT_RING
        val out = snapshots[w]
        for (i in 0 until slotCount) {
            val slot = slots[i]
            val live = slot.active && slot.primed
            out.active[i] = live
            if (live) {
                slot.points.copyInto(out.points[i], 0, 0, COUNT * 2)
                slot.velocity.copyInto(out.velocity[i], 0, 0, COUNT * 2)
                out.unit[i] = slot.unit
                out.id[i] = slot.id
                out.hasPose[i] = slot.hasPose
                // Pose arrays are left stale when hasPose is false; every reader checks hasPose
                // first.
                if (slot.hasPose) {
                    slot.pose.copyInto(out.pose[i], 0, 0, 16)
                    slot.poseQ.copyInto(out.poseQ[i], 0, 0, 4)
                    slot.poseT.copyInto(out.poseT[i], 0, 0, 3)
                    slot.poseScale.copyInto(out.poseScale[i], 0, 0, 3)
                    slot.poseAngVel.copyInto(out.poseAngVel[i], 0, 0, 3)
                    slot.poseTVel.copyInto(out.poseTVel[i], 0, 0, 3)
                }
                out.jawOpen[i] = slot.jawOpen
                out.mouthOpen[i] = slot.mouthOpen
            } else {
                out.hasPose[i] = false
            }
        }
        out.primary = primarySlot
        out.faceCount = faceCount
        out.ts = tsNs
        val last = lastPublishedTs
        // Example: previous average 33 ms and a new gap of 50 ms give (50 − 33) / 4 + 33 ≈ 37.25
        // ms, in integer nanoseconds.
        if (last > 0L && tsNs > last) {
            var interval = min(tsNs - last, 1_000_000_000L)
            if (detectIntervalNs != 0L) {
                val prev = detectIntervalNs
                interval = (interval - prev) / 4 + prev
            }
            detectIntervalNs = interval
        }
        lastPublishedTs = tsNs
        // latest is set only after the entry is fully written, all under the lock.
        latest = out
        snapWrite = (w + 1) % SNAPSHOT_RING
    }

    private fun unitOf(b: Snapshot?, slot: Int): Float =
        if (b != null) b.unit[slot] else slots[slot].unit

    /** Writes the live slot indices into [out], sorted by ascending face size. */
    fun activeSlots(out: IntArray): Int {
        // out must hold at least slotCount entries. An insertion sort by unit puts the largest
        // face last; for example, units 0.05, 0.12, 0.08 in slots 0, 1, 2 give 0, 2, 1.
        synchronized(lock) {
            val b = bound
            var n = 0
            for (i in 0 until slotCount) {
                val live = if (b != null) b.active[i] else slots[i].active && slots[i].primed
                if (live) out[n++] = i
            }
            for (i in 1 until n) {
                val key = out[i]
                val u = unitOf(b, key)
                var j = i - 1
                while (j >= 0 && unitOf(b, out[j]) > u) {
                    out[j + 1] = out[j]
                    j--
                }
                out[j + 1] = key
            }
            return n
        }
    }

    /**
     * Binds the snapshot nearest to tsNs within the tolerance. Example: entries at 100, 133 and
     * 166 ms with a request at 150 ms and 20 ms tolerance bind 166 (offset +16 ms). With no match,
     * bound becomes null and reads fall back to live slots.
     */
    fun bind(tsNs: Long, toleranceNs: Long): Boolean {
        synchronized(lock) {
            var best: Snapshot? = null
            var bestDist = Long.MAX_VALUE
            for (s in snapshots) {
                if (s.ts >= 0L) {
                    val dist = abs(s.ts - tsNs)
                    if (dist <= toleranceNs && dist < bestDist) {
                        best = s
                        bestDist = dist
                    }
                }
            }
            bound = best
            if (best != null) boundOffsetNs = best.ts - tsNs
            return best != null
        }
    }

    /** Binds the newest snapshot at or before [tsNs] + [toleranceNs]; returns its
     *  age relative to [tsNs] (>= 0) or -1 when none fits. */
    fun bindAtOrBefore(tsNs: Long, toleranceNs: Long): Long {
        // Newer entries count only up to tsNs + tolerance. The returned age is clamped at 0 when
        // that slack picks a slightly newer entry. Example: entries 100 and 133 ms with a request
        // at 150 ms and no tolerance return 17 ms.
        synchronized(lock) {
            var best: Snapshot? = null
            for (s in snapshots) {
                if (s.ts >= 0L && s.ts <= tsNs + toleranceNs && (best == null || s.ts > best.ts)) {
                    best = s
                }
            }
            bound = best
            if (best != null) {
                boundOffsetNs = best.ts - tsNs
                return max(0L, tsNs - best.ts)
            }
        }
        // On no match, bound has already been cleared, so reads use the live slots.
        return -1L
    }

    /**
     * Before the first publish, latest is null and this leaves nothing bound.
     */
    fun bindLatest() {
        synchronized(lock) { bound = latest }
    }

    fun unbind() {
        synchronized(lock) { bound = null }
    }

    /**
     * Runs without the lock; the closed flag makes later detectInto calls return false.
     */
    fun close() {
        closed = true
        try { landmarker?.close() } catch (e: Throwable) {}
        try { trialGpu?.close() } catch (e: Throwable) {}
        trialGpu = null
    }

    /**
     * Uses primary, which is -1 when no face is tracked, so the call then returns false.
     */
    fun copyAll(out: FloatArray): Boolean = copyAll(primary, out)

    /**
     * Copies up to out.size floats as interleaved x,y. With lead 0.05 s, a point moving 0.2
     * units/s is shifted 0.01 ahead.
     */
    fun copyAll(slot: Int, out: FloatArray): Boolean {
        synchronized(lock) {
            if (slot < 0 || slot >= slotCount) return false
            val b = bound
            val pts: FloatArray
            val vel: FloatArray
            if (b != null) {
                if (!b.active[slot]) return false
                pts = b.points[slot]
                vel = b.velocity[slot]
            } else {
                val s = slots[slot]
                if (!s.primed || !s.active) return false
                pts = s.points
                vel = s.velocity
            }
            val n = min(out.size, pts.size)
            val lead = this.lead
            if (lead == 0f) {
                pts.copyInto(out, 0, 0, n)
            } else {
                for (i in 0 until n) out[i] = pts[i] + vel[i] * lead
            }
            return true
        }
    }

    fun copyContour(indices: IntArray, out: FloatArray): Boolean = copyContour(primary, indices, out)

    fun copyContour(slot: Int, indices: IntArray, out: FloatArray): Boolean {
        // The size check runs before the lock; out needs two floats per index.
        if (out.size < indices.size * 2) return false
        synchronized(lock) {
            if (slot < 0 || slot >= slotCount) return false
            val b = bound
            val pts: FloatArray
            val vel: FloatArray
            if (b != null) {
                if (!b.active[slot]) return false
                pts = b.points[slot]
                vel = b.velocity[slot]
            } else {
                val s = slots[slot]
                if (!s.primed || !s.active) return false
                pts = s.points
                vel = s.velocity
            }
            val lead = this.lead
            var k = 0
            for (idx in indices) {
                val ix = idx * 2
                // The lead is applied even when it is 0, in which case it adds nothing.
                out[k] = pts[ix] + vel[ix] * lead
                out[k + 1] = pts[ix + 1] + vel[ix + 1] * lead
                k += 2
            }
            return true
        }
    }

    /** Filtered 4x4 pose; with [lead] != 0 the rotation advances by
     *  angular velocity * lead and the translation by velocity * lead. */
    fun copyPose(slot: Int, out: FloatArray): Boolean {
        // With lead 0 the stored matrix is returned exactly; otherwise the rotation is advanced by
        // angular velocity × lead, the translation by velocity × lead, and the matrix is rebuilt
        // with the stored scale.
        if (out.size < 16) return false
        synchronized(lock) {
            if (slot < 0 || slot >= slotCount) return false
            val b = bound
            val pose: FloatArray
            val q: FloatArray
            val t: FloatArray
            val sc: FloatArray
            val angVel: FloatArray
            val tVel: FloatArray
            if (b != null) {
                if (!b.active[slot] || !b.hasPose[slot]) return false
                pose = b.pose[slot]
                q = b.poseQ[slot]
                t = b.poseT[slot]
                sc = b.poseScale[slot]
                angVel = b.poseAngVel[slot]
                tVel = b.poseTVel[slot]
            } else {
                val s = slots[slot]
                if (!s.primed || !s.active || !s.hasPose) return false
                pose = s.pose
                q = s.poseQ
                t = s.poseT
                sc = s.poseScale
                angVel = s.poseAngVel
                tVel = s.poseTVel
            }
            val lead = this.lead
            if (lead == 0f) {
                pose.copyInto(out, 0, 0, 16)
            } else {
                for (i in 0 until 3) {
                    leadV[i] = angVel[i] * lead
                    leadT[i] = t[i] + tVel[i] * lead
                }
                quatExp(leadV, leadStep)
                quatMul(leadStep, q, leadQ)
                quatNormalize(leadQ)
                composePose(leadQ, leadT, sc, out)
            }
            return true
        }
    }

    /** Column-major 4x4 = R(q) * diag(sc) + t. */
    private fun composePose(q: FloatArray, t: FloatArray, sc: FloatArray, out: FloatArray) {
        // The layout matches decomposePose: columns 0–2 are the rotation axes scaled by sc, and
        // column 3 holds t.
        val x = q[0]; val y = q[1]; val z = q[2]; val w = q[3]
        val yy = y * y
        val zz = z * z
        out[0] = (1f - (yy + zz) * 2f) * sc[0]
        val xy = x * y
        val zw = z * w
        out[1] = (xy + zw) * 2f * sc[0]
        val xz = x * z
        val yw = y * w
        out[2] = (xz - yw) * 2f * sc[0]
        out[3] = 0f
        out[4] = (xy - zw) * 2f * sc[1]
        val xx = x * x
        out[5] = (1f - (zz + xx) * 2f) * sc[1]
        val yz = y * z
        val xw = x * w
        out[6] = (yz + xw) * 2f * sc[1]
        out[7] = 0f
        out[8] = (xz + yw) * 2f * sc[2]
        out[9] = (yz - xw) * 2f * sc[2]
        out[10] = (1f - (xx + yy) * 2f) * sc[2]
        out[11] = 0f
        out[12] = t[0]
        out[13] = t[1]
        out[14] = t[2]
        out[15] = 1f
    }

    /** Splits a column-major 4x4 into rotation quaternion, translation and
     *  per-axis scale (column lengths). */
    private fun decomposePose(m: FloatArray, q: FloatArray, t: FloatArray, sc: FloatArray) {
        // Each scale is a column's length; a near-zero column gets scale 1 so the divisions below
        // stay finite.
        for (i in 0 until 3) {
            val b = i * 4
            val len = sqrt(m[b] * m[b] + m[b + 1] * m[b + 1] + m[b + 2] * m[b + 2])
            sc[i] = if (len > 1e-6f) len else 1f
        }
        val c0x = m[0] / sc[0]; val c0y = m[1] / sc[0]; val c0z = m[2] / sc[0]
        val c1x = m[4] / sc[1]; val c1y = m[5] / sc[1]; val c1z = m[6] / sc[1]
        val c2x = m[8] / sc[2]; val c2y = m[9] / sc[2]; val c2z = m[10] / sc[2]
        // The branches divide by the largest of the trace and the diagonal entries, which keeps s
        // well away from zero.
        val trace = c0x + c1y + c2z
        if (trace > 0f) {
            val s = sqrt(trace + 1f) * 2f
            q[0] = (c1z - c2y) / s
            q[1] = (c2x - c0z) / s
            q[2] = (c0y - c1x) / s
            q[3] = s * 0.25f
        } else if (c0x > c1y && c0x > c2z) {
            val s = sqrt(c0x + 1f - c1y - c2z) * 2f
            q[0] = 0.25f * s
            q[1] = (c1x + c0y) / s
            q[2] = (c2x + c0z) / s
            q[3] = (c1z - c2y) / s
        } else if (c1y > c2z) {
            val s = sqrt(c1y + 1f - c0x - c2z) * 2f
            q[0] = (c1x + c0y) / s
            q[1] = 0.25f * s
            q[2] = (c2y + c1z) / s
            q[3] = (c2x - c0z) / s
        } else {
            val s = sqrt(c2z + 1f - c0x - c1y) * 2f
            q[0] = (c2x + c0z) / s
            q[1] = (c2y + c1z) / s
            q[2] = 0.25f * s
            q[3] = (c0y - c1x) / s
        }
        // Normalizing absorbs rounding errors and any leftover shear from a matrix that is not a
        // pure scaled rotation.
        quatNormalize(q)
        t[0] = m[12]
        t[1] = m[13]
        t[2] = m[14]
    }

    // quaternion helpers (xyzw Hamilton)
    private fun quatMul(a: FloatArray, b: FloatArray, out: FloatArray) {
        // Hamilton product a × b: applying the result rotates by b first, then by a.
        out[0] = a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1]
        out[1] = a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0]
        out[2] = a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3]
        out[3] = a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]
    }
    private fun quatMulConj(a: FloatArray, b: FloatArray, out: FloatArray) { // a * conj(b)
        val bx = -b[0]; val by = -b[1]; val bz = -b[2]; val bw = b[3]
        out[0] = a[3] * bx + a[0] * bw + a[1] * bz - a[2] * by
        out[1] = a[3] * by - a[0] * bz + a[1] * bw + a[2] * bx
        out[2] = a[3] * bz + a[0] * by - a[1] * bx + a[2] * bw
        out[3] = a[3] * bw - a[0] * bx - a[1] * by - a[2] * bz
    }
    /**
     * Example: v = (0, 0, π/2) gives half angle π/4 and the quaternion (0, 0, 0.707, 0.707). A
     * near-zero vector gives the identity.
     */
    private fun quatExp(v: FloatArray, out: FloatArray) { // rotation vector -> unit quat
        val theta = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        if (theta < 1e-9f) { out[0] = 0f; out[1] = 0f; out[2] = 0f; out[3] = 1f; return }
        val half = (0.5f * theta).toDouble()
        val k = sin(half).toFloat() / theta
        out[0] = v[0] * k; out[1] = v[1] * k; out[2] = v[2] * k; out[3] = cos(half).toFloat()
    }
    private fun quatLog(q: FloatArray, out: FloatArray) { // unit quat -> rotation vector (|v| in [0, pi])
        val v = sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2])
        if (v < 1e-9f) { out[0] = 0f; out[1] = 0f; out[2] = 0f; return }
        var theta = 2f * atan2(v, q[3])
        // atan2 yields 0..2π for a negative w; wrapping keeps the angle within π, and the negative
        // theta flips the axis to give the same rotation.
        if (theta > PI.toFloat()) theta -= 2f * PI.toFloat()
        val k = theta / v
        out[0] = q[0] * k; out[1] = q[1] * k; out[2] = q[2] * k
    }
    /**
     * Rescales q to unit length in place, so composePose and decomposePose always work with a unit
     * quaternion.
     */
    private fun quatNormalize(q: FloatArray) {
        val n = sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3])
        // zero-length falls back to identity
        if (n > 1e-9f) { q[0] /= n; q[1] /= n; q[2] /= n; q[3] /= n }
        else { q[0] = 0f; q[1] = 0f; q[2] = 0f; q[3] = 1f }
    }
}
