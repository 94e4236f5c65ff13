package io.obnotor.camerafx

/**
 * Integer form of a 2D texture transform, each entry snapped to -1, 0 or 1:
 * u = ax*x + bx*y + cx and v = ay*x + by*y + cy. Labelled as a plain rotation,
 * "mirror+rot", or the raw entries when neither fits.
 */
class Orient(
  val ax: Int,
  val bx: Int,
  val cx: Int,
  val ay: Int,
  val by: Int,
  val cy: Int,
) {
  private fun same(o: Orient) =
    ax == o.ax && bx == o.bx && cx == o.cx && ay == o.ay && by == o.by && cy == o.cy

  // The matching rotation in degrees, "mirror+" prefixed when it matches a mirrored one.
  val label: String
    get() {
      // A plain rotation never equals a mirrored one, because mirroring flips the sign of ax*by -
      // bx*ay. The check order therefore cannot change the label.
      for (deg in intArrayOf(0, 90, 180, 270)) {
        val p = fromRotation(deg)
        if (same(p)) return "$deg"
        if (same(p.mirrored())) return "mirror+$deg"
      }
      // This branch is reached only when no rotation or mirror matches, for example when the
      // snapped entries are all zero.
      return "custom($ax,$bx,$cx/$ay,$by,$cy)"
    }

  // True when this orientation is the mirror of one of the four plain rotations.
  val mirrored: Boolean
    get() = intArrayOf(0, 90, 180, 270).any { same(fromRotation(it).mirrored()) }

  // True when x no longer feeds u, i.e. the axes are swapped.
  val turned: Boolean get() = ax == 0

  // Each of u and v uses exactly one of x and y, and not the same one.
  val valid: Boolean
    get() = ax != 0 != (bx != 0) && ay != 0 != (by != 0) && ax != 0 != (ay != 0)

  // Mirror the x input: x becomes 1 - x.
  fun mirrored() = Orient(-ax, bx, ax + cx, -ay, by, ay + cy)

  companion object {
    // Exactly 0.5 or -0.5 snaps to 0, so only entries clearly past half count.
    private fun snap(v: Float) = when {
      v > 0.5f -> 1
      v < -0.5f -> -1
      else -> 0
    }

    // Reads a column-major 4x4 matrix with its y input flipped.
    fun fromTransform(m: FloatArray) = Orient(
      snap(m[0]), snap(-m[4]), snap(m[4] + m[12]),
      snap(m[1]), snap(-m[5]), snap(m[5] + m[13]),
    )

    // Negative angles are normalised first, so -90 maps to 270. A non-multiple of 90 falls through
    // to identity.
    fun fromRotation(deg: Int): Orient = when (((deg % 360) + 360) % 360) {
      // 90 degrees gives u = y and v = 1 - x, so the corner (0,0) maps to (0,1).
      90 -> Orient(0, 1, 0, -1, 0, 1)
      180 -> Orient(-1, 0, 1, 0, -1, 1)
      270 -> Orient(0, -1, 1, 1, 0, 0)
      else -> Orient(1, 0, 0, 0, 1, 0)
    }
  }
}
