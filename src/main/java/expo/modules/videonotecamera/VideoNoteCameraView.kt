/*
 * Hosts a VideoNoteRecorder inside an Expo view: its preview view is added as a child and sized to
 * this view, recorder ready and error callbacks become view events, and recorder start and stop
 * results are turned into promise resolutions or rejections. Facing, active and torch props go
 * straight to recorder setters. destroy removes any pending preview relayout and then tears down
 * the recorder.
 */
package expo.modules.videonotecamera

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class VideoNoteCameraView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onReady by EventDispatcher()
  private val onError by EventDispatcher()
  internal val recorder = VideoNoteRecorder(context)

  /**
   * Measures and lays out the preview at this view's full size, and does nothing until both width
   * and height are positive.
   */
  private val relayoutPreview = Runnable {
    val w = width
    val h = height
    if (w > 0 && h > 0) {
      recorder.previewView.measure(
        View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
      )
      recorder.previewView.layout(0, 0, w, h)
    }
  }

  init {
    recorder.onReady = {
      onReady(emptyMap<String, Any>())
    }
    recorder.onError = { msg ->
      onError(mapOf("message" to msg))
    }
    // Posted rather than run inline, so measure and layout happen on this view's message queue.
    recorder.onPreviewSurfaceRequested = {
      post(relayoutPreview)
    }
    addView(recorder.previewView)
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    super.onLayout(changed, l, t, r, b)
    // The preview is placed at the origin with the parent's size, so l=10 and r=310 give it a
    // width of 300.
    recorder.previewView.layout(0, 0, r - l, b - t)
  }

  /**
   * Any value other than "back", including unknown strings, passes true.
   */
  fun setFacing(value: String) = recorder.setFacing(value != "back")
  fun setActive(value: Boolean) = recorder.setActive(value)
  fun setTorch(value: Boolean) = recorder.setTorch(value)

  fun startRecording(maxDurationMs: Int, promise: Promise) {
    recorder.startRecording(maxDurationMs.toLong()) { result ->
      result.fold(
        onSuccess = { promise.resolve(null) },
        onFailure = { promise.reject("ERR_VIDEO_NOTE_START", it.message ?: "start failed", it) }
      )
    }
  }

  fun stopRecording(promise: Promise) {
    recorder.stopRecording { result ->
      result.fold(
        onSuccess = {
          promise.resolve(mapOf(
            "uri" to it.uri,
            "durationMs" to it.durationMs.toInt()
          ))
        },
        onFailure = { promise.reject("ERR_VIDEO_NOTE_STOP", it.message ?: "stop failed", it) }
      )
    }
  }

  fun destroy() {
    // Cancelling the queued relayout first stops it from laying out the preview after teardown.
    removeCallbacks(relayoutPreview)
    recorder.teardown()
  }
}
