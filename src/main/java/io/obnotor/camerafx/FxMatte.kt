/*
 * Turns per-channel float masks into interleaved bytes: each mask is refined with a guided filter
 * against the luma of an ARGB frame, then blended over time with a held full-resolution state.
 * Each call to refineChannels or steadyChannels does the same steps in order: ensure sizes the
 * buffers, loadPicture builds luma and a half-resolution motion map, and shiftHeld moves the held
 * state by the caller's shift. Then, for each channel, the call builds a candidate, measures how
 * far it is from the held state, and blends the two. All statistics are computed at half
 * resolution through the shared box filter, which writes scratch1 as it works. The held state is
 * dropped on a size or channel-count change, on a gap over STALE_NS, or on reset. The buffers are
 * mutable fields with no synchronisation, so overlapping calls would corrupt each other's work.
 */
package io.obnotor.camerafx

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * マスクを参照画像の輝度に沿って guided filter で整え、前フレームの保持状態と
 * チャンネルごとに合成する (prev = prev + alpha * (curr - prev))。
 * 内部の統計量は **W/2×H/2** で計算し、出力と保持状態はフル解像度で持つ。
 */
class FxMatte {

    /**
     * Timestamp of the previous call, compared with nowNs to detect a gap longer than STALE_NS.
     */
    private var lastNs = 0L
    private var width = 0
    private var height = 0
    /**
     * Half sizes are the full sizes halved and floored, with a minimum of 1. An odd last row or
     * column is left out of half-resolution averages and reached later through clamped indices.
     */
    private var halfWidth = 0
    private var halfHeight = 0

    private var lumaFull = FloatArray(0)
    private var lumaHalf = FloatArray(0)
    private var planeHalf = FloatArray(0)
    /**
     * Half-resolution luma of the previous frame, kept across reset() so motion can still be
     * measured on the frame after it.
     */
    private var prevI2 = FloatArray(0)
    /**
     * Motion score per half pixel in 0..1 from motionOf; it is meaningful only when loadPicture
     * returned true.
     */
    private var motion2 = FloatArray(0)
    private var grad2 = FloatArray(0)
    private var gradBoxHalf = FloatArray(0)
    /**
     * Destination for prevI2 shifted by half the frame shift; shiftPlace reads neighbouring source
     * pixels, so it cannot write in place.
     */
    private var prevShift2 = FloatArray(0)
    /**
     * Full-resolution copy of one held channel, used as the shiftPlace source in shiftHeld.
     */
    private var shiftTmp = FloatArray(0)
    /**
     * Candidate mask for the current channel before temporal blending; it is reused for every
     * channel.
     */
    private var qPlane = FloatArray(0)
    private var disagreeHalf = FloatArray(0)
    /** 現フレームと保持状態の差を半解像度で box 平均し、smoothstep で 0..1 にしたもの。大きいほど保持を外す。 */
    private var fix2 = FloatArray(0)
    /** チャンネルごとの保持状態 (w * h * C)。 */
    private var prev = FloatArray(0)
    /**
     * Channel count prev was sized for; a different planes.size reallocates prev and forces a
     * keyframe.
     */
    private var prevChannels = 0
    /**
     * False makes the next call a keyframe, which writes the candidate straight into prev and out
     * with no blending.
     */
    private var hasPrev = false
    /**
     * Only ensure clears this, so reset() does not stop motion estimation.
     */
    private var hasPrevLuma = false
    /**
     * scratch0 holds products and differences that are fed into box. scratch1 is the
     * horizontal-pass buffer of box, so it must never be passed to box as src or dst.
     */
    private var scratch0 = FloatArray(0)
    private var scratch1 = FloatArray(0)
    /**
     * Guided filter statistics per half pixel: box means of I, p, I*p and I*I, the local linear
     * coefficients a and b, and their box means.
     */
    private var meanI = FloatArray(0)
    private var meanP = FloatArray(0)
    private var corrIP = FloatArray(0)
    private var corrII = FloatArray(0)
    private var coefA = FloatArray(0)
    private var coefB = FloatArray(0)
    private var meanA = FloatArray(0)
    private var meanB = FloatArray(0)

    /**
     * Volatile so that a thread reading these stats sees the latest values written; report sets
     * all three to -1 on a keyframe.
     */
    @Volatile var maskDeltaRaw = -1f
        private set
    @Volatile var maskDelta = -1f
        private set
    @Volatile var maskMotion = -1f
        private set
    /**
     * Wall time of the last refine or steady call, in milliseconds.
     */
    @Volatile var msMatte = 0f
        private set

    /**
     * Only forces the next call to be a keyframe; buffers, prevI2 and hasPrevLuma stay as they
     * are.
     */
    fun reset() {
        hasPrev = false
    }

    /** 1 チャンネル版。 */
    fun refine(
        argb: IntArray,
        conf: FloatArray,
        width: Int,
        height: Int,
        out: ByteArray,
        nowNs: Long,
    ) {
        // Wraps the single plane in an array, so prev has one channel and out gets one byte per
        // pixel; the shift is left at 0.
        refineChannels(
            argb,
            arrayOf(conf),
            width,
            height,
            out,
            nowNs,
        )
    }

    /**
     * - argb: 参照画像 (輝度をガイドに使う)
     * - planes: 各チャンネルのマスク -- 保持状態もチャンネルごと
     * - out: interleaved 出力 (チャンネルが最速で変わる): R,G,B,R,G,B..
     * 保持の強さは局所の motion2 と fix2 で決まる。
     */
    fun refineChannels(
        argb: IntArray,
        planes: Array<FloatArray>,
        width: Int,
        height: Int,
        out: ByteArray,
        nowNs: Long,
        shiftX: Float = 0f,
        shiftY: Float = 0f,
    ) {
        val t0 = System.nanoTime()
        // ensure runs before the size check, so a size change reallocates buffers and drops all
        // held state even if require then throws.
        ensure(width, height)
        val pn = width * height
        val nc = planes.size
        require(nc >= 1 && argb.size >= pn && out.size >= pn * nc &&
            planes.all { it.size >= pn }) { "matte buffers too small" }
        // 前回から時間が空きすぎたら保持状態を捨てる
        if (hasPrev && nowNs - lastNs > STALE_NS) hasPrev = false
        // prev is laid out channel-major with stride pn, so a new channel count makes its layout
        // invalid.
        if (prevChannels != nc) {
            prev = FloatArray(pn * nc)
            prevChannels = nc
            hasPrev = false
        }
        // lastNs is updated on keyframes too, so the gap is always measured from the most recent
        // call.
        lastNs = nowNs

        // 輝度とモーションを用意
        val hasMotion = loadPicture(argb, shiftX, shiftY)

        // 前状態を**このフレームの基準画像**へreproject
        if (hasPrev) shiftHeld(nc, shiftX, shiftY)

        // guided filter 統計量 (半解像度)
        val hp = halfWidth * halfHeight
        // The guide statistics are shared by all channels, so they are computed once before the
        // loop. box only reads scratch0, so scratch0 can be refilled for corrIP later.
        box(lumaHalf, meanI, RADIUS)
        for (i in 0 until hp) scratch0[i] = lumaHalf[i] * lumaHalf[i]
        box(scratch0, corrII, RADIUS)

        // hasPrev is captured once here and does not change until the end, so every channel makes
        // the same keyframe decision.
        val haveState = hasPrev
        val emitKeyframe = !haveState

        // These sums come from channel 0 only and feed report.
        var maskNum = 0f
        var sigNum = 0f
        for (c in 0 until nc) {
            val guide = planes[c]
            // 半解像度のマスクから a, b を求める (q = a * I + b)
            for (y2 in 0 until halfHeight) {
                // Each half pixel averages a 2x2 block of clamped mask values; the min() calls
                // only take effect when the frame is 1 pixel tall or wide.
                val y = y2 * 2
                val y0 = min(y, height - 1)
                val y1 = min(y + 1, height - 1)
                for (x2 in 0 until halfWidth) {
                    val xx = x2 * 2
                    val x0 = min(xx, width - 1)
                    val x1 = min(xx + 1, width - 1)
                    val i2 = y2 * halfWidth + x2
                    planeHalf[i2] = (clamp01(guide[y0 * width + x0]) +
                        clamp01(guide[y0 * width + x1]) +
                        clamp01(guide[y1 * width + x0]) +
                        clamp01(guide[y1 * width + x1])) * 0.25f
                }
            }
            box(planeHalf, meanP, RADIUS)
            for (i in 0 until hp) scratch0[i] = lumaHalf[i] * planeHalf[i]
            box(scratch0, corrIP, RADIUS)
            // a = cov(I,p)/(var(I)+EPS) and b = mean(p) - a*mean(I). Where var(I) is far below
            // EPS, a nears 0 and q falls back to the local mean of p; for example, var 0.0001 and
            // cov 0.00005 give a ≈ 0.045.
            for (i in 0 until hp) {
                val covIP = corrIP[i] - meanI[i] * meanP[i]
                val varI = corrII[i] - meanI[i] * meanI[i]
                val aCoef = covIP / (varI + EPS)
                coefA[i] = aCoef
                coefB[i] = meanP[i] - aCoef * meanI[i]
            }
            // Averaging a and b over the same window gives each pixel the mean of all the linear
            // models whose windows overlap it.
            box(coefA, meanA, RADIUS)
            box(coefB, meanB, RADIUS)
            val ch = c

            // a, b をフル解像度へ補間して q を作る
            val cBase = ch * pn
            for (yf in 0 until height) {
                // Maps a full pixel centre onto half-resolution coordinates. For example, yf = 3
                // gives sy = 1.25, so half rows 1 and 2 are blended with fy = 0.25; yf = 0 gives
                // -0.25, which is clamped to 0.
                val sy = ((yf + 0.5f) * 0.5f - 0.5f).let { if (it < 0f) 0f else it }
                val y0 = sy.toInt().coerceAtMost(halfHeight - 1)
                val y1 = (y0 + 1).coerceAtMost(halfHeight - 1)
                val fy = sy - y0
                for (xf in 0 until width) {
                    val sx = ((xf + 0.5f) * 0.5f - 0.5f).let { if (it < 0f) 0f else it }
                    val x0 = sx.toInt().coerceAtMost(halfWidth - 1)
                    val x1 = (x0 + 1).coerceAtMost(halfWidth - 1)
                    val fx = sx - x0
                    val i00 = y0 * halfWidth + x0
                    val i10 = y0 * halfWidth + x1
                    val i01 = y1 * halfWidth + x0
                    val i11 = y1 * halfWidth + x1
                    val aFull = lerp(lerp(meanA[i00], meanA[i10], fx), lerp(meanA[i01], meanA[i11], fx), fy)
                    val bFull = lerp(lerp(meanB[i00], meanB[i10], fx), lerp(meanB[i01], meanB[i11], fx), fy)
                    // q is evaluated with full-resolution luma, so the mask can follow image edges
                    // finer than the half-resolution statistics.
                    qPlane[yf * width + xf] = clamp01(lumaFull[yf * width + xf] * aFull + bFull)
                }
            }
            // このチャンネルの保持状態との差を fix2 に
            if (haveState) computeDisagreement(qPlane, cBase)

            // 状態更新: alpha が小さいほど前回の値を保持する
            for (yf in 0 until height) {
                // Each full pixel reads the motion and fix2 values of the half pixel that contains
                // it; the min keeps an odd last row or column on the last half pixel.
                val y2 = min(yf / 2, halfHeight - 1)
                val f2Base = y2 * halfWidth
                for (xf in 0 until width) {
                    val idx = yf * width + xf
                    var q = qPlane[idx]
                    if (haveState) {
                        val prevV = prev[cBase + idx]
                        val delta = q - prevV
                        // The weight is max(blendAlpha, fix2). For example, motion 0.5 gives 0.15
                        // + 0.85*0.5 = 0.575, and a fix2 of 0.8 raises it to 0.8. Without a motion
                        // map blendAlpha is 1, so the candidate is taken as it is.
                        val x2 = min(xf / 2, halfWidth - 1)
                        // 動きか保持状態との差が大きい箇所は保持を外す
                        val a = max(blendAlpha(hasMotion, motion2[f2Base + x2]), fix2[f2Base + x2])
                        if (c == 0) {
                            maskNum += abs(delta)
                            sigNum += abs(a * delta)
                        }
                        // a lies in 0.15..1, so a held value moves at least 15% toward the
                        // candidate each frame: from 0 toward 1 it goes to 0.15, then 0.2775.
                        q = prevV + a * delta
                    }
                    // prev stores the blended value, so the next frame blends against what was
                    // output, not against the raw candidate.
                    prev[cBase + idx] = q
                    // The value is rounded into 0..255, with channels interleaved fastest. Values
                    // above 127 become negative as signed bytes, so readers must mask with 0xFF.
                    out[idx * nc + c] = ((q * 255f + 0.5f).toInt().coerceIn(0, 255)).toByte()
                }
            }
        }
        // hasPrev is set only after every channel is written, so this frame becomes the reference
        // for the next call.
        report(emitKeyframe, hasMotion, maskNum, sigNum, pn)
        hasPrev = true
        msMatte = (System.nanoTime() - t0) / 1e6f
    }

    /**
     * guided filter を通さずマスクをそのまま使う版。保持と合成は refineChannels と同じ。
     */
    fun steadyChannels(
        argb: IntArray,
        planes: Array<FloatArray>,
        width: Int,
        height: Int,
        out: ByteArray,
        nowNs: Long,
        shiftX: Float = 0f,
        shiftY: Float = 0f,
    ) {
        val t0 = System.nanoTime()
        // Sizing, validation, staleness and channel checks match refineChannels and run in the
        // same order.
        ensure(width, height)
        val pn = width * height
        val nc = planes.size
        require(nc >= 1 && argb.size >= pn && out.size >= pn * nc &&
            planes.all { it.size >= pn }) { "matte buffers too small" }
        // 前回から時間が空きすぎたら保持状態を捨てる
        if (hasPrev && nowNs - lastNs > STALE_NS) hasPrev = false
        if (prevChannels != nc) {
            prev = FloatArray(pn * nc)
            prevChannels = nc
            hasPrev = false
        }
        lastNs = nowNs

        // loadPicture still runs because motion2, and the prevI2 it keeps current, drive the blend
        // even without the guided filter.
        val hasMotion = loadPicture(argb, shiftX, shiftY)
        if (hasPrev) shiftHeld(nc, shiftX, shiftY)

        val haveState = hasPrev
        val emitKeyframe = !haveState

        var maskNum = 0f
        var sigNum = 0f
        for (c in 0 until nc) {
            val plane = planes[c]
            val cBase = c * pn
            // The candidate is just the clamped input mask, so no guided filter statistics are
            // computed on this path.
            for (i in 0 until pn) qPlane[i] = clamp01(plane[i])
            if (haveState) computeDisagreement(qPlane, cBase)

            for (yf in 0 until height) {
                val f2Base = min(yf / 2, halfHeight - 1) * halfWidth
                for (xf in 0 until width) {
                    val idx = yf * width + xf
                    var q = qPlane[idx]
                    if (haveState) {
                        val prevV = prev[cBase + idx]
                        val delta = q - prevV
                        val x2 = min(xf / 2, halfWidth - 1)
                        val a = max(blendAlpha(hasMotion, motion2[f2Base + x2]), fix2[f2Base + x2])
                        if (c == 0) {
                            maskNum += abs(delta)
                            sigNum += abs(a * delta)
                        }
                        q = prevV + a * delta
                    }
                    prev[cBase + idx] = q
                    out[idx * nc + c] = ((255f * q + 0.5f).toInt().coerceIn(0, 255)).toByte()
                }
            }
        }
        report(emitKeyframe, hasMotion, maskNum, sigNum, pn)
        hasPrev = true
        msMatte = (System.nanoTime() - t0) / 1e6f
    }

    /** 統計値を更新する。キーフレームでは -1、モーションが無いときの maskMotion は 100。 */
    private fun report(first: Boolean, motionValid: Boolean, sumRaw: Float, sumOut: Float, n: Int) {
        // A keyframe has no previous state to compare against, so the stats are set to the -1
        // marker.
        if (first) {
            maskDeltaRaw = -1f
            maskDelta = -1f
            maskMotion = -1f
            return
        }
        val nf = n.toFloat()
        // Mean absolute change of channel 0 before and after the blend, as a percent of full
        // scale; a mean |delta| of 0.02 gives 2.
        maskDeltaRaw = 100f * sumRaw / nf
        maskDelta = 100f * sumOut / nf
        // Without a motion map this stat reads 100, the same as full motion, which matches
        // blendAlpha returning 1.
        var mm = 100f
        if (motionValid) {
            var sum = 0f
            val n2 = halfWidth * halfHeight
            for (i in 0 until n2) sum += motion2[i]
            mm = 100f * sum / n2
        }
        maskMotion = mm
    }

    /**
     * q と保持状態 prev[base..] の差を 2x2 平均で半解像度に落とし、
     * box 平均と smoothstep で 0..1 にして fix2 に入れる。
     */
    private fun computeDisagreement(q: FloatArray, base: Int) {
        // Must run after shiftHeld, so that prev is already in this frame's coordinates, and
        // before the blend overwrites prev for this channel.
        for (y2 in 0 until halfHeight) {
            val y = y2 * 2
            val y0 = min(y, height - 1)
            val y1 = min(y + 1, height - 1)
            for (x2 in 0 until halfWidth) {
                val xx = x2 * 2
                val x0 = min(xx, width - 1)
                val x1 = min(xx + 1, width - 1)
                val qSh = (abs(q[y0 * width + x0] - prev[base + y0 * width + x0]) +
                    abs(q[y0 * width + x1] - prev[base + y0 * width + x1]) +
                    abs(q[y1 * width + x0] - prev[base + y1 * width + x0]) +
                    abs(q[y1 * width + x1] - prev[base + y1 * width + x1])) * 0.25f
                disagreeHalf[y2 * halfWidth + x2] = qSh
            }
        }
        // Radius 3 spreads the disagreement over a 7x7 half-pixel window, so one half pixel at 1.0
        // among zeros averages about 0.02, below DISAGREE_LO.
        box(disagreeHalf, fix2, DISAGREE_RADIUS)
        // smoothstep で 0..1 に
        for (i in 0 until halfWidth * halfHeight) {
            // A mean disagreement of 0.35 maps to 0.5; 0.2 or less gives 0, and 0.5 or more gives
            // 1, which makes the blend take the candidate outright.
            fix2[i] = smooth(fix2[i], DISAGREE_LO, DISAGREE_HI) * DISAGREE_ALPHA
        }
    }


    /**
     * Returns early when the size is unchanged, so buffers persist between calls; any size change
     * reallocates everything and clears prev, hasPrevLuma and hasPrev.
     */
    private fun ensure(refWidth: Int, refHeight: Int) {
        if (refWidth == width && refHeight == height) return
        width = refWidth
        height = refHeight
        halfWidth = (refWidth / 2).coerceAtLeast(1)
        halfHeight = (refHeight / 2).coerceAtLeast(1)
        val pn = width * height
        val hp = halfWidth * halfHeight
        lumaFull = FloatArray(pn)
        prevI2 = FloatArray(hp)
        motion2 = FloatArray(hp)
        grad2 = FloatArray(hp)
        gradBoxHalf = FloatArray(hp)
        prevShift2 = FloatArray(hp)
        shiftTmp = FloatArray(pn)
        prevShiftOut = FloatArray(pn)
        qPlane = FloatArray(pn)
        disagreeHalf = FloatArray(hp)
        fix2 = FloatArray(hp)
        prev = FloatArray(0)
        prevChannels = 0
        hasPrevLuma = false
        lumaHalf = FloatArray(hp)
        planeHalf = FloatArray(hp)
        scratch0 = FloatArray(hp)
        scratch1 = FloatArray(hp)
        meanI = FloatArray(hp)
        meanP = FloatArray(hp)
        corrIP = FloatArray(hp)
        corrII = FloatArray(hp)
        coefA = FloatArray(hp)
        coefB = FloatArray(hp)
        meanA = FloatArray(hp)
        meanB = FloatArray(hp)
        hasPrev = false
    }

    /**
     * Fills lumaFull with BT.601-weighted luma scaled to 0..1 and averages it into lumaHalf.
     * Returns whether motion2 was computed, and always ends by copying lumaHalf into prevI2.
     */
    private fun loadPicture(argb: IntArray, shiftX: Float, shiftY: Float): Boolean {
        val pn = width * height
        for (i in 0 until pn) {
            val p = argb[i]
            lumaFull[i] = (0.299f * ((p shr 16) and 0xFF) +
                0.587f * ((p shr 8) and 0xFF) +
                0.114f * (p and 0xFF)) * (1f / 255f)
        }
        for (y2 in 0 until halfHeight) {
            val y = y2 * 2
            val y0 = min(y, height - 1)
            val y1 = min(y + 1, height - 1)
            for (x2 in 0 until halfWidth) {
                val xx = x2 * 2
                val x0 = min(xx, width - 1)
                val x1 = min(xx + 1, width - 1)
                lumaHalf[y2 * halfWidth + x2] = (lumaFull[y0 * width + x0] +
                    lumaFull[y0 * width + x1] +
                    lumaFull[y1 * width + x0] +
                    lumaFull[y1 * width + x1]) * 0.25f
            }
        }
        // 前フレームの輝度があるときだけ半解像度の motion を計算する
        val reuseProjection = !hasPrevLuma
        // Without previous luma there is no motion map, which callers turn into blendAlpha 1.
        val hasMotion = if (reuseProjection) {
            false
        } else {
            // prevI2 is at half resolution, so the shift is halved before reprojecting it; an
            // exact zero shift skips the copy.
            val shiftedPrev = if (shiftX == 0f && shiftY == 0f) prevI2
            else {
                shiftPlace(prevI2, prevShift2, halfWidth, halfHeight, shiftX * 0.5f, shiftY * 0.5f)
                prevShift2
            }
            // |curr - prevShifted|
            for (i in 0 until halfWidth * halfHeight) {
                scratch0[i] = abs(lumaHalf[i] - shiftedPrev[i])
            }
            // motion = box(|diff|) を box(勾配) と合わせて評価
            box(scratch0, motion2, MOTION_RADIUS)
            gradient(lumaHalf, grad2) // これにより grad2 は半解像度
            box(grad2, gradBoxHalf, MOTION_RADIUS)
            for (i in 0 until halfWidth * halfHeight) motion2[i] = motionOf(motion2[i], gradBoxHalf[i])
            true
        }
        // prevI を現フレームへ
        System.arraycopy(lumaHalf, 0, prevI2, 0, halfWidth * halfHeight)
        hasPrevLuma = true
        return hasMotion
    }

    private var prevShiftOut = FloatArray(0)
    /** 保持状態の各チャンネルを (shiftX, shiftY) だけずらす。 */
    private fun shiftHeld(ch: Int, shiftX: Float, shiftY: Float) {
        // With a zero shift prev is left untouched. Otherwise each channel is copied to shiftTmp
        // and shifted into prevShiftOut, because shiftPlace cannot work in place.
        if (shiftX == 0f && shiftY == 0f) return
        val pn = width * height
        for (c in 0 until ch) {
            val chBase = c * pn
            System.arraycopy(prev, chBase, shiftTmp, 0, pn)
            shiftPlace(shiftTmp, prevShiftOut, width, height, shiftX, shiftY)
            System.arraycopy(prevShiftOut, 0, prev, chBase, pn)
        }
    }
    /** bilinear + border clamp. dst[y,x] = src[y-dy, x-dx] */
    private fun shiftPlace(src: FloatArray, dst: FloatArray, pw: Int, ph: Int, dx: Float, dy: Float) {
        // Source coordinates are clamped to the plane, so pixels shifted in from outside repeat
        // the edge. For example, with dx = 1.5, x = 0 reads src[0] and x = 3 reads the midpoint of
        // src[1] and src[2].
        for (y in 0 until ph) {
            val sy = (y - dy).let { if (it < 0f) 0f else if (it > ph - 1f) (ph - 1f) else it }
            val y0 = sy.toInt().coerceAtMost(ph - 1)
            val y1 = (y0 + 1).coerceAtMost(ph - 1)
            val fy = sy - y0
            val r0 = y0 * pw
            val r1 = y1 * pw
            val dr = y * pw
            for (x in 0 until pw) {
                val sx = (x - dx).let { if (it < 0f) 0f else if (it > pw - 1f) (pw - 1f) else it }
                val x0 = sx.toInt().coerceAtMost(pw - 1)
                val x1 = (x0 + 1).coerceAtMost(pw - 1)
                val fx = sx - x0
                dst[dr + x] = lerp(lerp(src[r0 + x0], src[r0 + x1], fx),
                    lerp(src[r1 + x0], src[r1 + x1], fx), fy)
            }
        }
    }

    /** 右隣・下隣 (端では反対側) との差の大きい方を勾配とする (半解像度)。 */
    private fun gradient(i: FloatArray, g: FloatArray) {
        val pw = halfWidth
        val ph = halfHeight
        for (y in 0 until ph) {
            val row = y * pw
            // At the last row or column the neighbour is the previous pixel instead of the next;
            // in a one-pixel dimension a pixel is compared with itself and gives 0.
            val yp = if (y + 1 < ph) y + 1 else (y - 1).coerceAtLeast(0)
            val rowP = yp * pw
            for (x in 0 until pw) {
                val xp = if (x + 1 < pw) x + 1 else (x - 1).coerceAtLeast(0)
                val dx = abs(i[row + xp] - i[row + x])
                val dy = abs(i[rowP + x] - i[row + x])
                g[row + x] = if (dx > dy) dx else dy
            }
        }
    }

    /**
     * 分離 box filter (半解像度、端は窓内の画素数で平均)。
     */
    private fun box(src: FloatArray, dst: FloatArray, radius: Int) {
        // Sliding-window mean over half-resolution arrays only. Each step adds the entering sample
        // and removes the leaving one, and count shrinks at the edges. For example, with width 5
        // and radius 1, x = 0 averages src[0..1] and x = 2 averages src[1..3].
        val pw = halfWidth
        val ph = halfHeight
        // horizontal -> scratch1
        for (y in 0 until ph) {
            val base = y * pw
            var sum = 0f
            var count = 0
            // The first window covers 0..radius, clipped to the row length.
            val last = min(radius, pw - 1)
            for (i in 0..last) {
                sum += src[base + i]
                count++
            }
            for (x in 0 until pw) {
                scratch1[base + x] = sum / count
                val add = x + radius + 1
                val sub = x - radius
                if (add < pw) {
                    sum += src[base + add]
                    count++
                }
                if (sub >= 0) {
                    sum -= src[base + sub]
                    count--
                }
            }
        }
        // vertical scratch1 -> dst
        for (x in 0 until pw) {
            var sum = 0f
            var count = 0
            val last = min(radius, ph - 1)
            for (y in 0..last) {
                sum += scratch1[y * pw + x]
                count++
            }
            for (y in 0 until ph) {
                dst[y * pw + x] = sum / count
                val add = y + radius + 1
                val sub = y - radius
                if (add < ph) {
                    sum += scratch1[add * pw + x]
                    count++
                }
                if (sub >= 0) {
                    sum -= scratch1[sub * pw + x]
                    count--
                }
            }
        }
    }

    companion object {
        /** stale ガード閾値。これ以上間隔が空いたら prev キーフレームに戻す。 */
        const val STALE_NS = 400_000_000L
        /** guided filter の半径。 */
        const val RADIUS = 8
        /**
         * Range of the ratio of boxed difference to boxed gradient in motionOf; a ratio of 1.0
         * gives 0.5.
         */
        const val PX_FLOOR = 0.5f
        const val PX_FULL = 1.5f
        /** 静止判定閾値。 */
        const val NOISE_FLOOR = 0.015f
        /**
         * Lower bound on the gradient divisor in motionOf, which caps the ratio at d/0.015 in flat
         * areas.
         */
        const val GRAD_FLOOR = 0.015f
        /**
         * Boxed luma difference at which the absolute motion term reaches 1; NOISE_FLOOR is where
         * it starts to rise above 0.
         */
        const val MOVE_FULL = 0.05f
        /** 動きが無いときの alpha。 */
        const val ALPHA_HOLD = 0.15f
        /** fix2 の smoothstep 範囲。0.2..0.5 → 0..1。 */
        const val DISAGREE_LO = 0.2f
        const val DISAGREE_HI = 0.5f
        /** fix2 の box 半径。 */
        const val DISAGREE_RADIUS = 3
        /** fix2 に掛ける係数。 */
        const val DISAGREE_ALPHA = 1.0f
        /**
         * Regularises var(I) in the guided filter; larger values smooth the mask more in
         * low-contrast areas.
         */
        const val EPS = 0.001f
        /** motion 計算の box 半径。 */
        const val MOTION_RADIUS = 4

        /** smoothstep (lo..hi → 0..1)。 */
        private fun smooth(v: Float, lo: Float, hi: Float): Float {
            // v = lo gives 0, v = hi gives 1, and the midpoint gives 0.5.
            val t = clamp01((v - lo) / (hi - lo))
            return t * t * (3f - 2f * t)
        }

        /**
         * 輝度差 d と局所の勾配 g から動きの度合い 0..1 を求める。
         * 絶対量と勾配比の両方が大きいときだけ動きとみなす。
         */
        fun motionOf(d: Float, g: Float): Float {
            // The result is the smaller of the two terms. For example, d 0.03 with gradient 0.1
            // gives s ≈ 0.39 but a ratio of 0.3 gives p = 0, so the motion is 0; d 0.05 with
            // gradient 0.02 gives 1.
            val s = smooth(d, NOISE_FLOOR, MOVE_FULL)
            val p = smooth(d / max(g, GRAD_FLOOR), PX_FLOOR, PX_FULL)
            return if (p < s) p else s
        }

        private fun clamp01(v: Float): Float = if (v < 0f) 0f else if (v > 1f) 1f else v
        private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
        /**
         * Without a motion map the candidate replaces the held value outright. With one, motion 0
         * keeps 85% of the held value and motion 1 replaces it.
         */
        fun blendAlpha(hasMotion: Boolean, motion: Float): Float =
            if (!hasMotion) 1f else ALPHA_HOLD + (1f - ALPHA_HOLD) * motion
    }
}
