package io.obnotor.calls

import android.media.AudioManager

// No-op focus listener; focus changes are ignored.
internal object NoOpAudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    /**
     * The body is empty, so gaining or losing audio focus never pauses or ducks anything.
     */
    override fun onAudioFocusChange(focusChange: Int) {}
}
