/*
 * Exercises ObnotorCutoutModule's isAvailable, cutout, videoFrames and overlayFrames under
 * Robolectric's native graphics mode, so bitmaps are decoded, drawn and compressed for real.
 * Inputs are white pictures with black rectangles saved to cache files. Results come back as file
 * URIs, which read() decodes so the tests can check sizes and single pixels. The runtime is
 * destroyed after each test.
 */
package io.obnotor.cutout

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import expo.modules.kotlin.AppContext
import io.obnotor.example.Host.Companion.settle
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ObnotorCutoutModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val runtime = AppContext(app).apply { install(ObnotorCutoutModule()) }

  @After
  fun destroy() = runtime.destroy()

  private fun call(function: String, vararg args: Any?) = settle(runtime.call("ObnotorCutout", function, args.toList()))

  /** A white w x h picture with black rectangles on it. */
  private fun picture(w: Int, h: Int, vararg rects: Rect) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
    eraseColor(Color.WHITE)
    rects.forEach { Canvas(this).drawRect(it, Paint().apply { color = Color.BLACK }) }
  }

  private fun save(bitmap: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG) =
    File(app.cacheDir, "in-${System.nanoTime()}").apply { outputStream().use { bitmap.compress(format, 95, it) } }.path

  /**
   * The returned URI's path is opened directly as a file.
   */
  private fun read(uri: String) = File(Uri.parse(uri).path!!).inputStream().use(BitmapFactory::decodeStream)

  @Test
  fun isAvailable() = assertEquals(true, call("isAvailable").value)

  @Test
  fun cutoutCropsToTheSubjectsOnATransparentBackground() {
    // The rects span x 10..50 and y 5..35 together, so the crop is 40 x 30 with two subjects.
    val result = call("cutout", save(picture(60, 40, Rect(10, 5, 20, 15), Rect(30, 20, 50, 35))), 1024).value as Map<*, *>
    assertEquals(listOf(40, 30, 2), listOf(result["width"], result["height"], result["subjects"]))
    val png = read(result["uri"] as String)
    // (0, 0) of the crop is the first rect's top-left corner, so it is black. (39, 0) lies outside
    // both rects, so it is transparent.
    assertEquals(Color.BLACK, png.getPixel(0, 0))
    assertEquals(0, Color.alpha(png.getPixel(39, 0)))
  }

  @Test
  fun cutoutTurnsThePhotoByItsExifAndScalesItToTheClampedMaxSide() {
    val photo = save(picture(600, 300, Rect(100, 50, 500, 250)), Bitmap.CompressFormat.JPEG)
    ExifInterface(photo).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
    // 600 x 300 turned upright is 300 x 600, scaled to 256 (maxSide 100 is raised to 256): the
    // 400 x 200 subject becomes 85 x 171.
    val result = call("cutout", photo, 100).value as Map<*, *>
    // The ranges allow for rounding when scaling.
    assertTrue("$result", result["width"] as Int in 84..87 && result["height"] as Int in 169..173)
  }

  @Test
  fun aPhotoScaledToAFractionalHeightKeepsItsSubjectsOnly() {
    // 600 x 400 scaled to 400 x 266.7: the last row, partly covered, is still the ground
    val result = call("cutout", save(picture(600, 400, Rect(100, 100, 250, 200), Rect(350, 150, 500, 300))), 400).value as Map<*, *>
    assertEquals(2, result["subjects"])
    // The rects span 400 x 200 together; scaled by 400 / 600 that is about 266.7 x 133.3.
    assertTrue("$result", result["width"] as Int in 265..268 && result["height"] as Int in 132..135)
  }

  @Test
  fun cutoutRejectsAnUnreadableFileAndAPictureWithoutSubject() {
    val text = File(app.cacheDir, "note.png").apply { writeText("not a picture") }
    // A text file with a .png name gives "unreadable". An all-white picture gives "no_subject".
    assertEquals("unreadable", call("cutout", text.path, 512).code)
    assertEquals("no_subject", call("cutout", save(picture(40, 40)), 512).code)
  }

  @Test
  fun videoFramesLaysEachCutOutFrameOnASquareWithOutlineAndShadow() {
    // Frames at 0, 100, 200 and 300 ms, keyed in microseconds.
    for (ms in 0L..300L step 100) ShadowMediaMetadataRetriever.addFrame("/sdcard/clip.mp4", ms * 1000, picture(80, 40, Rect(30, 10, 50, 30)))
    val options = mapOf("startMs" to 100, "durationMs" to 200, "fps" to 10, "side" to 100, "edge" to 0.05, "margin" to 0.1, "shadowDrop" to 0.1, "shadowAlpha" to 0.5)
    val frames = call("videoFrames", "/sdcard/clip.mp4", options).value as List<*>
    // 200 ms at 10 fps is two frames, and a progress event is expected after each one.
    assertEquals(listOf("1/2", "2/2"), runtime.events.map { (it.body as Map<*, *>).let { b -> "${b["done"]}/${b["total"]}" } })
    // The 80 x 40 frame fills 70 x 35 at (15, 32.5): its subject spans 41..59 both ways, ringed
    // by a 5 px outline, with the shape's shadow 10 px lower.
    val frame = read(frames[1] as String)
    assertEquals(listOf(100, 100), listOf(frame.width, frame.height))
    assertEquals(Color.BLACK, frame.getPixel(50, 50))
    assertEquals(Color.WHITE, frame.getPixel(61, 50))
    // 0 is a fully transparent pixel: outside the cut and its outline nothing is drawn.
    assertEquals(0, frame.getPixel(20, 40))
    // The shadow is expected at about half alpha, from shadowAlpha 0.5.
    assertEquals(128f, Color.alpha(frame.getPixel(50, 70)).toFloat(), 2f)
    val whole = read((call("videoFrames", "/sdcard/clip.mp4", options + ("cut" to 0)).value as List<*>)[0] as String)
    // With cut 0 the frame's own white background is expected at that pixel instead.
    assertEquals(Color.WHITE, whole.getPixel(20, 40))
  }

  @Test
  fun overlayFramesDrawsTheOverlayOverEachFrame() {
    val frame = save(picture(20, 20))
    val overlay = save(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { for (x in 0..3) setPixel(x, 3, Color.BLUE) })
    val out = read((call("overlayFrames", listOf(frame), overlay).value as List<*>).single() as String)
    // The 4 x 4 overlay's bottom row turns up at y 19 of the 20 px frame, so it is expected to be
    // stretched over the whole frame.
    assertEquals(listOf(Color.WHITE, Color.BLUE), listOf(out.getPixel(10, 2), out.getPixel(10, 19)))
    // A missing overlay file is rejected the same way as an unreadable input.
    assertEquals("unreadable", call("overlayFrames", listOf(frame), "/sdcard/missing.png").code)
  }
}
