package io.obnotor.alphavideo

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Registers the `ObnotorAlphaVideo` native view module with Expo, exposing the
 * [AlphaVideoView] with its `source` and `paused` props.
 */
class ObnotorAlphaVideoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ObnotorAlphaVideo")

    View(AlphaVideoView::class) {
      Events("onReady", "onEnd")

      // A null source is forwarded to the view as null, not rejected, so clearing the prop reaches
      // the view.
      Prop("source") { view: AlphaVideoView, value: String? ->
        view.source = value
      }

      Prop("paused") { view: AlphaVideoView, value: Boolean ->
        view.paused = value
      }
    }
  }
}
