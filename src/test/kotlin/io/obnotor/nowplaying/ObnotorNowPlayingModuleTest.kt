/*
 * Each test feeds JSON lines (module calls, notification taps, session commands, swipes, waits) to
 * the example host and compares the lines it prints for notifications, media sessions, events and
 * results. Module state outlives a test, so every test ends with a clear. The artwork test serves
 * a PNG from a local HTTP server, releasing each response at a moment the test chooses.
 */
package io.obnotor.nowplaying

import android.app.Notification
import android.app.NotificationManager
import com.sun.net.httpserver.HttpServer
import io.obnotor.example.Host
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the module on the host example, as the app joins it, and reads what the host prints. */
@RunWith(RobolectricTestRunner::class)
class ObnotorNowPlayingModuleTest {
  private val printed = ByteArrayOutputStream()
  /**
   * Autoflush makes each printed line reach the buffer before run reads it.
   */
  private val host = Host(PrintStream(printed, true))

  /**
   * Resets the buffer first, so only the output of these lines is returned, blank lines dropped.
   */
  private fun run(vararg lines: String): List<String> {
    printed.reset()
    lines.forEach(host::step)
    return printed.toString().lines().filter { it.isNotEmpty() }
  }

  /**
   * The argument text goes in raw, so it must itself be valid JSON.
   */
  private fun set(info: String) = """{"call": "ObnotorNowPlaying.setNowPlaying", "args": [$info]}"""
  private fun update(progress: String) = """{"call": "ObnotorNowPlaying.updateNowPlaying", "args": [$progress]}"""
  private val clear = """{"call": "ObnotorNowPlaying.clearNowPlaying"}"""
  /**
   * Playing, with a next track and a close label, so it shows the fullest set of buttons.
   */
  private val voice = set("""{"title": "Voice", "artist": "Ada", "durationMs": 60000, "positionMs": 1000, "isPlaying": true, "hasNext": true, "rate": 1.5, "closeLabel": "Close"}""")

  @After
  fun clearTheSharedState() {
    run(clear)
  }

  @Test
  fun setNowPlayingPostsTheForegroundNotificationAndTheSession() {
    // Playing gives Pause, hasNext gives Next and closeLabel gives Close; the session keeps the
    // 60000 ms duration, the 1000 ms position and rate 1.5.
    assertEquals(
      listOf(
        "notification 20051 Voice | Ada [Pause, Next, Close]",
        "session 0 Voice | Ada (60000 ms) playing at 1000 ms x1.5 [stop, pause, play, next, seek, play/pause]",
        "result null",
      ),
      run(voice),
    )
    val posted = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!.activeNotifications.single()
    // The posted notification carries the foreground-service flag.
    assertTrue(posted.notification.flags and Notification.FLAG_FOREGROUND_SERVICE != 0)
    // A live stream replaces it: no seek, no end, no next, no close.
    assertEquals(
      listOf(
        "notification 20051 Radio |  [Play]",
        "session 0 Radio |  (-1 ms) paused at 0 ms x0.0 [pause, play, play/pause]",
        "result null",
      ),
      run(set("""{"title": "Radio", "isLive": true, "durationMs": 5000}""")),
    )
  }

  @Test
  fun updateNowPlayingMovesWhatIsShowingAndDoesNothingWithoutIt() {
    // With nothing set, an update prints only its result.
    assertEquals(listOf("result null"), run(update("""{"positionMs": 5000, "isPlaying": true}""")))
    run(voice)
    // isPlaying left out means paused, so Play and rate 0.0; 5000.7 shows as 5000, truncated;
    // title, artist and duration stay from the last set.
    assertEquals(
      listOf(
        "notification 20051 Voice | Ada [Play, Next, Close]",
        "session 0 Voice | Ada (60000 ms) paused at 5000 ms x0.0 [stop, pause, play, next, seek, play/pause]",
        "result null",
      ),
      run(update("""{"positionMs": 5000.7}""")),
    )
  }

  @Test
  fun remoteCommandsReachJs() {
    run(voice)
    // With a close label, a session stop reports close, the same as tapping Close; seekTo passes
    // its position on.
    assertEquals(
      listOf(
        """event ObnotorNowPlaying.onCommand {"action":"next"}""",
        """event ObnotorNowPlaying.onCommand {"action":"close"}""",
        """event ObnotorNowPlaying.onCommand {"action":"seek","positionMs":30000}""",
        """event ObnotorNowPlaying.onCommand {"action":"close"}""",
      ),
      run("""{"tap": "Next"}""", """{"tap": "Close"}""", """{"session": "seekTo", "positionMs": 30000}""", """{"session": "stop"}"""),
    )
    // Without a close action, stop means pause; swiping the notification away stops the service.
    run(set("""{"title": "Voice", "isPlaying": true}"""))
    // Swiping notification 20051 removes it, releases the session and reports dismiss.
    assertEquals(
      listOf(
        """event ObnotorNowPlaying.onCommand {"action":"pause"}""",
        "notification 20051 removed",
        "session 0 released",
        """event ObnotorNowPlaying.onCommand {"action":"dismiss"}""",
      ),
      run("""{"session": "stop"}""", """{"swipe": 20051}"""),
    )
  }

  @Test
  fun clearNowPlayingRemovesTheNotificationAndStopsTheService() {
    run(voice)
    // After a clear, an update again prints only its result.
    assertEquals(listOf("notification 20051 removed", "session 0 released", "result null"), run(clear))
    assertEquals(listOf("result null"), run(update("""{"positionMs": 5000}""")))
    // Shown and cleared at once: the service handles UPDATE with no snapshot, and still enters the
    // foreground (as a foreground start must) before it stops.
    host.runtime.call("ObnotorNowPlaying", "setNowPlaying", listOf(mapOf("title" to "Voice")))
    host.runtime.call("ObnotorNowPlaying", "clearNowPlaying", listOf())
    // Takes the start intent that these two calls queued for the service.
    val update = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    val service = Robolectric.buildService(NowPlayingService::class.java, update).create().startCommand(0, 1).get()
    assertEquals(20051, shadowOf(service).lastForegroundNotificationId)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun artworkIsShownOnceItArrivesAndOnlyForItsTrack() {
    // A 640 by 640 PNG for the fake cover.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    // Each response waits for the test to let it go.
    val gate = Semaphore(0)
    val served = Semaphore(0)
    // Port 0 lets the system pick a free port, read back below.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        gate.tryAcquire(5, TimeUnit.SECONDS)
        exchange.sendResponseHeaders(200, png.size.toLong())
        exchange.responseBody.use { it.write(png) }
        served.release()
      }
      start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    try {
      // The notification appears without waiting for the cover; no isPlaying gives Play, and with
      // no duration the session shows 0 ms.
      assertEquals(
        listOf("notification 20051 Song | Bo [Play]", "session 0 Song | Bo (0 ms) paused at 0 ms x0.0 [pause, play, seek, play/pause]", "result null"),
        run(set("""{"title": "Song", "artist": "Bo", "artworkUrl": "$url/cover.png"}""")),
      )
      gate.release()
      // Waits in 100 ms steps, up to 100 of them, until the host prints something: the same track
      // redrawn with its picture.
      assertEquals(
        listOf(
          "notification 20051 Song | Bo [Play] +picture",
          "session 0 Song | Bo (0 ms +picture) paused at 0 ms x0.0 [pause, play, seek, play/pause]",
        ),
        generateSequence { run("""{"wait": 100}""") }.take(100).first { it.isNotEmpty() },
      )
      // A track without artwork, set while the previous track's cover is still downloading.
      run(set("""{"title": "Next song", "artworkUrl": "$url/next.png"}"""), set("""{"title": "Voice", "isPlaying": true}"""))
      gate.release()
      // Two permits mean both the first cover and next.png have been served.
      served.tryAcquire(2, 5, TimeUnit.SECONDS)
      // A remote command posts the current track again: still without a cover.
      assertEquals(listOf("""event ObnotorNowPlaying.onCommand {"action":"pause"}"""), run("""{"wait": 500}""", """{"tap": "Pause"}"""))
    } finally {
      server.stop(0)
    }
  }
}
