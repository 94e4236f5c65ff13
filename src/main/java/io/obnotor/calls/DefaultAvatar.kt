/*
 * Draws a 128-pixel round fallback avatar: a grey disc with a white head and body, or two heads
 * over one wider body for a group. bitmap() draws a new bitmap on every call. icon() is
 * synchronized and keeps its result in person or group, so later calls reuse it. Shape constants
 * are fractions of the side, multiplied by SIZE_PX at draw time.
 */
package io.obnotor.calls

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.core.graphics.drawable.IconCompat

/**
 * Generated fallback avatar: one silhouette for a person, two for a group.
 */
object DefaultAvatar {
  /**
   * Every geometry fraction below is scaled by this side length, e.g. HEAD_CY 0.355 × 128 ≈ 45.4
   * px.
   */
  private const val SIZE_PX = 128
  private const val BG = "#C9D0D6"
  private const val FG = "#FFFFFF"

  private const val HEAD_CX = 0.5f
  private const val HEAD_CY = 0.355f
  private const val HEAD_R = 0.16f
  private const val BODY_CX = 0.5f
  /**
   * The body runs past the bitmap's lower edge: centre 0.9 × 128 = 115.2 plus radius 41.6 gives
   * 156.8, so only its upper arc shows, as shoulders.
   */
  private const val BODY_CY = 0.9f
  private const val BODY_R = 0.325f

  private const val GROUP_HEAD_L_CX = 0.335f
  private const val GROUP_HEAD_R_CX = 0.665f
  private const val GROUP_HEAD_CY = 0.375f
  private const val GROUP_HEAD_R = 0.125f
  private const val GROUP_BODY_CX = 0.5f
  private const val GROUP_BODY_CY = 0.93f
  private const val GROUP_BODY_R = 0.36f

  /**
   * Null until a build succeeds; a failed build stores null again, so the next call tries again.
   */
  private var person: IconCompat? = null
  private var group: IconCompat? = null

  private fun circlePath(cx: Float, cy: Float, r: Float): Path =
    Path().apply {
      addCircle(cx, cy, r, Path.Direction.CW)
    }

  fun bitmap(isGroup: Boolean): Bitmap {
    val size = SIZE_PX
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    paint.color = Color.parseColor(BG)
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)

    // Clipping to the background disc trims the body circles where they spill past its edge; save
    // and restore keep the clip to these drawing steps.
    val clip = circlePath(size / 2f, size / 2f, size / 2f)
    canvas.save()
    canvas.clipPath(clip)
    paint.color = Color.parseColor(FG)

    if (isGroup) {
      canvas.drawCircle(
        size * GROUP_HEAD_L_CX,
        size * GROUP_HEAD_CY,
        size * GROUP_HEAD_R,
        paint
      )
      canvas.drawCircle(
        size * GROUP_HEAD_R_CX,
        size * GROUP_HEAD_CY,
        size * GROUP_HEAD_R,
        paint
      )
      canvas.drawCircle(
        size * GROUP_BODY_CX,
        size * GROUP_BODY_CY,
        size * GROUP_BODY_R,
        paint
      )
    } else {
      canvas.drawCircle(size * HEAD_CX, size * HEAD_CY, size * HEAD_R, paint)
      canvas.drawCircle(size * BODY_CX, size * BODY_CY, size * BODY_R, paint)
    }

    canvas.restore()

    return out
  }

  /** Cached fallback icon, built on first use. */
  @Synchronized
  fun icon(isGroup: Boolean): IconCompat? {
    if (isGroup && group != null) return group
    if (!isGroup && person != null) return person
    // Any Throwable, including a failed bitmap allocation, turns into a null icon rather than an
    // error.
    val built = try {
      IconCompat.createWithBitmap(bitmap(isGroup))
    } catch (_: Throwable) {
      null
    }
    if (isGroup) group = built else person = built
    return built
  }
}
