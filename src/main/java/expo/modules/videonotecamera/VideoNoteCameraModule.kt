/*
 * Exposes a native camera view to Expo under the name VideoNoteCamera. Each of the three props
 * goes straight to a setter on the view, two event names are declared, and recording is started
 * and stopped through async functions that hand their promise to the view.
 */
package expo.modules.videonotecamera

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VideoNoteCameraModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VideoNoteCamera")

    View(VideoNoteCameraView::class) {
      // View teardown is passed on to the view's own destroy().
      OnViewDestroys { view: VideoNoteCameraView -> view.destroy() }

      Prop("facing") { view: VideoNoteCameraView, facing: String ->
        view.setFacing(facing)
      }

      Prop("active") { view: VideoNoteCameraView, active: Boolean ->
        view.setActive(active)
      }

      Prop("torch") { view: VideoNoteCameraView, torch: Boolean ->
        view.setTorch(torch)
      }

      Events("onReady", "onError")

      // The second argument is accepted but not used; only the third one is passed on.
      AsyncFunction("startRecording") { view: VideoNoteCameraView, outputWidth: Int, maxDurationMs: Int, promise: Promise ->
        view.startRecording(maxDurationMs, promise)
      }

      // This closure never settles the promise itself; the view is left to resolve or reject it.
      AsyncFunction("stopRecording") { view: VideoNoteCameraView, promise: Promise ->
        view.stopRecording(promise)
      }
    }
  }
}
