package io.obnotor.nowplaying

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import android.os.Bundle

/**
 * Foreground service behind the OS now-playing surface. Handles the
 * UPDATE/PLAY/PAUSE/NEXT/CLOSE/DISMISS/STOP actions below.
 */
class NowPlayingService : Service() {

  private var session: MediaSessionCompat? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createChannel()
    session = MediaSessionCompat(this, "obnotor-audio").apply {
      setCallback(object : MediaSessionCompat.Callback() {
        override fun onPlay() { NowPlaying.command("play") }
        override fun onPause() { NowPlaying.command("pause") }
        override fun onSkipToNext() { NowPlaying.command("next") }
        // Stop means close when a close action is shown; otherwise it means pause.
        override fun onStop() {
          NowPlaying.command(if (NowPlaying.snapshot?.closeLabel != null) "close" else "pause")
        }
        override fun onSeekTo(pos: Long) {
          NowPlaying.command("seek", Bundle().apply { putLong("positionMs", pos) })
        }
      })
      isActive = true
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_PLAY -> NowPlaying.command("play")
      ACTION_PAUSE -> NowPlaying.command("pause")
      ACTION_NEXT -> NowPlaying.command("next")
      ACTION_CLOSE -> NowPlaying.command("close")
      // The notification was swiped away: report it and stop.
      ACTION_DISMISS -> {
        NowPlaying.command("dismiss")
        stop()
        // Return before the snapshot is read, so a dismissed or stopped notification is never
        // posted again.
        return START_NOT_STICKY
      }
      ACTION_STOP -> {
        stop()
        return START_NOT_STICKY
      }
    }
    // Every other action calls startForeground, in publish() or below; a start made through
    // startForegroundService must make that call. Transport commands re-post the current snapshot
    // until the player reports new state.
    val state = NowPlaying.snapshot
    // No snapshot means stop() already ran, so tear down instead of posting stale state. A start
    // made through startForegroundService still enters the foreground before it stops.
    if (state == null) {
      startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(smallIcon()).build())
      stop()
      return START_NOT_STICKY
    }
    publish(state)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    session?.release()
    session = null
    super.onDestroy()
  }

  /** Push metadata + transport state to the session, then post the notification
   *  and keep the service in the foreground. */
  private fun publish(state: NowPlaying.State) {
    // With no session, nothing is posted and startForeground is not called.
    val s = session ?: return

    val metadata = MediaMetadataCompat.Builder()
      .putString(MediaMetadataCompat.METADATA_KEY_TITLE, state.title)
      .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, state.artist ?: "")
      // Live has no knowable end, so advertise unknown duration instead of 0.
      .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, if (state.isLive) -1L else state.durationMs)
    NowPlaying.artwork?.let {
      metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it)
      metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, it)
    }
    s.setMetadata(metadata.build())

    // Live cannot seek, so only a track advertises seeking.
    val standard = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
      PlaybackStateCompat.ACTION_PLAY_PAUSE
    val extra = if (state.isLive)
      0L
    else
      PlaybackStateCompat.ACTION_SEEK_TO
    // Stop is advertised only with a close action, which onStop maps to "close".
    val close = if (state.closeLabel != null) PlaybackStateCompat.ACTION_STOP else 0L
    // Only advertise next when there is one.
    val next = if (state.hasNext) PlaybackStateCompat.ACTION_SKIP_TO_NEXT else 0L
    s.setPlaybackState(
      PlaybackStateCompat.Builder()
        .setActions(standard or extra or close or next)
        .setState(
          if (state.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
          state.positionMs,
          if (state.isPlaying) state.rate else 0f,
        )
        .build()
    )

    val notification = build(state, s)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Q the media-playback foreground type is passed along with the notification.
      ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun build(state: NowPlaying.State, s: MediaSessionCompat): Notification {
    val playPause = if (state.isPlaying)
      NotificationCompat.Action(android.R.drawable.ic_media_pause, state.pauseLabel, intentFor(ACTION_PAUSE))
    else
      NotificationCompat.Action(android.R.drawable.ic_media_play, state.playLabel, intentFor(ACTION_PLAY))

    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(state.title)
      .setContentText(state.artist ?: "")
      .setSmallIcon(smallIcon())
      .setContentIntent(openApp())
      // Swiping the notification away sends DISMISS.
      .setDeleteIntent(intentFor(ACTION_DISMISS))
      .setOnlyAlertOnce(true)
      .setOngoing(state.isPlaying)
      .setShowWhen(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .addAction(playPause)

    NowPlaying.artwork?.let { builder.setLargeIcon(it) }
    if (state.hasNext) {
      builder.addAction(NotificationCompat.Action(
        android.R.drawable.ic_media_next, "Next", intentFor(ACTION_NEXT)))
    }
    // Optional close action. Index 0 is play/pause, next (if any) follows, and the
    // close action comes last; the compact view shows play/pause and close.
    var compactActions = intArrayOf(0)
    state.closeLabel?.let {
      builder.addAction(NotificationCompat.Action(
        android.R.drawable.ic_menu_close_clear_cancel, it, intentFor(ACTION_CLOSE)))
      // X clicks while a next button is present shift to index 2, not 1 (which is next).
      compactActions = intArrayOf(0, if (state.hasNext) 2 else 1)
    }
    builder.setStyle(
      MediaStyle().setMediaSession(s.sessionToken).setShowActionsInCompactView(*compactActions)
    )
    return builder.build()
  }

  private fun createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Created only when absent; an existing channel keeps its current settings.
    if (nm.getNotificationChannel(CHANNEL_ID) == null) {
      nm.createNotificationChannel(
        NotificationChannel(
          CHANNEL_ID,
          // One generic channel for voice, music and live alike.
          "Audio playback",
          NotificationManager.IMPORTANCE_LOW,
        ).apply {
          description = "Controls for a voice message, track or live that is playing"
          setShowBadge(false)
        }
      )
    }
  }

  private fun intentFor(action: String): PendingIntent {
    val intent = Intent(this, NowPlayingService::class.java).setAction(action)
    // The request code comes from the action string's hash. FLAG_UPDATE_CURRENT refreshes an
    // existing intent, and FLAG_IMMUTABLE keeps the system from altering it.
    return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  private fun openApp(): PendingIntent? {
    // With no launch intent the notification gets no content intent, and tapping it opens nothing.
    val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
    return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  private fun smallIcon(): Int {
    // Prefer a dedicated notification_icon drawable if one exists, else the app launcher icon.
    val id = resources.getIdentifier("notification_icon", "drawable", packageName)
    // getIdentifier returns 0 when no such drawable exists.
    return if (id != 0) id else applicationInfo.icon
  }

  private fun stop() {
    session?.isActive = false
    // STOP_FOREGROUND_REMOVE also removes the notification, not just the foreground status.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  companion object {
    private const val CHANNEL_ID = "obnotor-audio-playback"
    private const val NOTIFICATION_ID = 20051
    const val ACTION_UPDATE = "io.obnotor.nowplaying.UPDATE"
    const val ACTION_PLAY = "io.obnotor.nowplaying.PLAY"
    const val ACTION_PAUSE = "io.obnotor.nowplaying.PAUSE"
    const val ACTION_NEXT = "io.obnotor.nowplaying.NEXT"
    const val ACTION_CLOSE = "io.obnotor.nowplaying.CLOSE"
    const val ACTION_DISMISS = "io.obnotor.nowplaying.DISMISS"
    const val ACTION_STOP = "io.obnotor.nowplaying.STOP"
  }
}
