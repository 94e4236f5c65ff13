/*
 * Drives the alpha-video view under Robolectric. Building the test instance registers a 3000 ms
 * clip for the source URI, records each shadow MediaPlayer as it is created, and mounts the view
 * in an activity that has been set up. props sets view props through the app context. play
 * advances the main looper's clock and returns every event so far as module.name, so each
 * assertion sees a cumulative list.
 */
package io.obnotor.alphavideo

import android.app.Activity
import android.net.Uri
import android.os.Looper
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ObnotorAlphaVideoModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val runtime = AppContext(app).apply { install(ObnotorAlphaVideoModule()) }
  private val players = ArrayList<ShadowMediaPlayer>()
  private val source = "file:///sdcard/confetti.mp4"
  private val view = run {
    // MediaInfo(3000, 0) gives a 3000 ms duration and no preparation delay; the 1000, 5000 and
    // 2100 ms steps below depend on this.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(source)), MediaInfo(3000, 0))
    ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    runtime.createView("ObnotorAlphaVideo", activity).also(activity::setContentView)
  }

  private fun props(vararg props: Pair<String, Any?>) = runtime.setProps("ObnotorAlphaVideo", view, mapOf(*props))

  private fun play(ms: Long): List<String> {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    return runtime.events.map { "${it.module}.${it.name}" }
  }

  @Test
  fun playsToTheEndWithPausesThenClears() {
    props("source" to source)
    assertEquals(listOf("ObnotorAlphaVideo.onReady"), play(1000))
    props("paused" to true)
    assertEquals(listOf("ObnotorAlphaVideo.onReady"), play(5000))
    props("paused" to false)
    // Playback resumes at about 1000 ms, so 2100 ms more passes the 3000 ms end and adds onEnd.
    assertEquals(listOf("ObnotorAlphaVideo.onReady", "ObnotorAlphaVideo.onEnd"), play(2100))
    props("source" to null)
    // Clearing the source releases the only player, leaving it in END.
    assertEquals(State.END, players.single().state)
  }

  @Test
  fun aViewPausedFromTheStartGetsReadyButDoesNotPlay() {
    props("source" to source, "paused" to true)
    assertEquals(listOf("ObnotorAlphaVideo.onReady"), play(5000))
    assertEquals(State.PREPARED, players.single().state)
  }
}
