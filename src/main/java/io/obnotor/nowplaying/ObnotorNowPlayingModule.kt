package io.obnotor.nowplaying

import android.os.Bundle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ObnotorNowPlayingModule : Module() {

    class Info : Record {
        @Field var title: String = "Audio"
        @Field var artist: String? = null
        /**
         * Times arrive as fractional milliseconds, and toState truncates them. For example, 1234.9
         * becomes 1234 and -5.0 becomes 0.
         */
        @Field var durationMs: Double = 0.0
        @Field var positionMs: Double = 0.0
        @Field var isPlaying: Boolean = false
        @Field var hasNext: Boolean = false
        @Field var rate: Double = 1.0
        @Field var artworkUrl: String? = null
        @Field var isLive: Boolean = false
        @Field var closeLabel: String? = null
        @Field var pauseLabel: String? = null
        @Field var playLabel: String? = null
    }

    /** Partial update: only position, play state and rate. */
    class Progress : Record {
        /**
         * Omitted fields take these defaults, so an update without isPlaying reports the player as
         * paused.
         */
        @Field var positionMs: Double = 0.0
        @Field var isPlaying: Boolean = false
        @Field var rate: Double = 1.0
    }

    /** Maps the bridge record to the service's [NowPlaying.State], clamping negative times,
     *  defaulting a non-positive rate to 1 and only accepting http(s) artwork. */
    private fun Info.toState(): NowPlaying.State =
        NowPlaying.State(
            title = title,
            artist = artist,
            durationMs = durationMs.toLong().coerceAtLeast(0L),
            positionMs = positionMs.toLong().coerceAtLeast(0L),
            isPlaying = isPlaying,
            hasNext = hasNext,
            rate = rate.toFloat().takeIf { it > 0f } ?: 1f,
            artworkUrl = artworkUrl?.takeIf { it.startsWith("http") },
            isLive = isLive,
            // Blank or missing button labels fall back to English defaults.
            closeLabel = closeLabel?.takeIf { it.isNotBlank() },
            pauseLabel = pauseLabel?.takeIf { it.isNotBlank() } ?: "Pause",
            playLabel = playLabel?.takeIf { it.isNotBlank() } ?: "Play"
        )

    override fun definition() = ModuleDefinition {
        Name("ObnotorNowPlaying")

        // Remote commands -> JS.
        Events("onCommand")
        OnCreate {
            NowPlaying.onCommand = { action, payload ->
                sendEvent(
                    "onCommand",
                    Bundle().apply {
                        putString("action", action)
                        if (payload != null) {
                            // Bundle.getLong yields 0 when the key is absent. The value is widened
                            // to a double for JS.
                            putDouble("positionMs", payload.getLong("positionMs").toDouble())
                        }
                    }
                )
            }
        }
        // Clears the command callback so later remote commands are not sent through this module,
        // then stops the service.
        OnDestroy {
            NowPlaying.onCommand = null
            appContext.reactContext?.let { NowPlaying.stop(it) }
        }

        // Replaces the whole state. Nothing happens without a React context.
        Function("setNowPlaying") { info: Info ->
            appContext.reactContext?.let { NowPlaying.start(it, info.toState()) }
        }

        // Progress update: re-applies the current snapshot with the new position, play state
        // and rate.
        Function("updateNowPlaying") { progress: Progress ->
            appContext.reactContext?.let { ctx ->
                val cur = NowPlaying.snapshot ?: return@let
                // Does nothing until setNowPlaying has stored a snapshot. Title, artwork and
                // labels carry over, and the position is truncated to whole milliseconds and
                // clamped at 0.
                NowPlaying.start(
                    ctx,
                    cur.copy(
                        positionMs = progress.positionMs.toLong().coerceAtLeast(0L),
                        isPlaying = progress.isPlaying,
                        rate = progress.rate.toFloat().takeIf { it > 0f } ?: 1f
                    )
                )
            }
        }

        Function("clearNowPlaying") {
            appContext.reactContext?.let { NowPlaying.stop(it) }
        }
    }
}
