/*
 * Drives VideoNoteCameraModule's view through ModuleHost against ProcessCameraProvider's two
 * lenses, reading each lens's CameraState, its torch state and the events that the view sends.
 * Props such as active, facing and torch go through set, and the host idles the main looper after
 * each one, so a lens's posted move from OPENING to OPEN has run before the asserts.
 * startRecording and stopRecording go through call, which keeps idling for up to sixty seconds
 * until the promise settles. Recorded notes are found in the cache directory by their video-note-
 * prefix.
 */
package expo.modules.videonotecamera

import android.net.Uri
import android.os.Looper
import androidx.camera.core.CameraSelector.Companion.LENS_FACING_BACK
import androidx.camera.core.CameraSelector.Companion.LENS_FACING_FRONT
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import expo.modules.HostPromise
import expo.modules.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoNoteCameraTest {
  private val host = ModuleHost().apply { load(VideoNoteCameraModule()) }
  /**
   * getInstance returns one provider for the same Application, so edits to its cameras map here
   * reach the lenses that bindings get.
   */
  private val provider = ProcessCameraProvider.getInstance(host.activity).get()

  private fun set(prop: String, value: Any) = host.call("VideoNoteCamera", prop, value)

  /**
   * The cast holds only for async functions, because ModuleHost returns the HostPromise only when
   * the function takes a Promise.
   */
  private fun call(function: String, vararg args: Any) = host.call("VideoNoteCamera", function, *args) as HostPromise

  /**
   * getValue throws once a test has removed that lens. The !! holds because every cameraState
   * starts out CLOSED.
   */
  private fun state(lens: Int) = provider.cameras.getValue(lens).cameraInfo.cameraState.value!!.type

  private fun torch(lens: Int) = provider.cameras.getValue(lens).cameraInfo.torchState.value

  private fun notes() = host.activity.cacheDir.listFiles { f -> f.name.startsWith("video-note-") }!!.toList()

  @Test
  fun activeBindsThePreviewAndEarnsOnReadyOncePerBind() {
    set("active", true)
    assertEquals(CameraState.Type.OPEN, state(LENS_FACING_FRONT))
    // Each event reads as the view's module name, the event name and its payload map, which is
    // empty here.
    assertEquals(listOf("VideoNoteCamera.onReady {}"), host.events)
    set("facing", "back")
    // Switching the lens while active adds no onReady. Only going active again does, which gives
    // the count of two below.
    assertEquals(1, host.events.size)

    set("active", false)
    assertEquals(CameraState.Type.CLOSED, state(LENS_FACING_BACK))
    set("active", true)
    assertEquals(CameraState.Type.OPEN, state(LENS_FACING_BACK))
    assertEquals(2, host.events.count { it.endsWith("onReady {}") })
  }

  @Test
  fun facingRebindsAndAFailedLensFallsBackOnce() {
    set("active", true)
    set("facing", "back")
    assertEquals(CameraState.Type.OPEN, state(LENS_FACING_BACK))
    assertEquals(CameraState.Type.CLOSED, state(LENS_FACING_FRONT))
    set("facing", "sideways")
    assertEquals(CameraState.Type.OPEN, state(LENS_FACING_FRONT))
    assertEquals(CameraState.Type.CLOSED, state(LENS_FACING_BACK))

    // Without the back lens, bindToLifecycle throws IllegalArgumentException, so the module
    // reports onError and the front lens is left open.
    provider.cameras.remove(LENS_FACING_BACK)
    set("facing", "back")
    assertEquals(CameraState.Type.OPEN, state(LENS_FACING_FRONT))
    assertTrue(host.events.last().startsWith("VideoNoteCamera.onError {message=Could not bind camera"))

    // With no lens at all, each of the two attempts reports and the fallback stops.
    provider.cameras.clear()
    host.events.clear()
    set("facing", "back")
    assertEquals(2, host.events.count { it.contains("onError") })
  }

  @Test
  fun torchLightsTheBackLensAndWaitsOnTheFront() {
    set("active", true)
    set("torch", true)
    // With the front lens bound, the back lens's torch stays 0 (off). It turns on only once facing
    // moves to the back lens, which has the flash unit.
    assertEquals(0, torch(LENS_FACING_BACK))
    set("facing", "back")
    assertEquals(1, torch(LENS_FACING_BACK))
    set("torch", false)
    assertEquals(0, torch(LENS_FACING_BACK))
  }

  @Test
  fun recordsAVideoNote() {
    set("active", true)
    assertEquals(null, call("startRecording", 0, 5000).value)
    // Idling advances SystemClock, and the Recording counts its duration from SystemClock, so
    // about 1000 ms is expected below, within 50.
    host.idle(1000)
    // Going inactive keeps the camera for the recording, and its end lets the camera go.
    set("active", false)
    assertEquals(CameraState.Type.OPEN, state(LENS_FACING_FRONT))
    val note = call("stopRecording").value as Map<*, *>
    assertTrue(File(Uri.parse(note["uri"] as String).path!!).exists())
    assertEquals(1000.0, (note["durationMs"] as Int).toDouble(), 50.0)
    assertEquals(CameraState.Type.CLOSED, state(LENS_FACING_FRONT))
  }

  @Test
  fun theCapStopsARecordingAndTheNextStopHandsItOutOnce() {
    set("active", true)
    call("startRecording", 0, 500)
    // The cap of 500 falls inside the 1000 ms idled. The 600 ± 100 below allows 500 to 700 ms,
    // which is room for one 100 ms Status step past the cap.
    host.idle(1000)
    val note = call("stopRecording").value as Map<*, *>
    assertEquals(600.0, (note["durationMs"] as Int).toDouble(), 100.0)
    // Once the clip has been handed out, a second stop finds nothing to return.
    assertEquals("Not recording", call("stopRecording").message)
  }

  @Test
  fun startAndStopRejectOutOfTurn() {
    // No camera is bound before active is set, so starting a recording rejects.
    assertEquals("No camera available", call("startRecording", 0, 5000).message)
    set("active", true)
    assertEquals("Not recording", call("stopRecording").message)
    call("startRecording", 0, 5000)
    val again = call("startRecording", 0, 5000)
    assertEquals("ERR_VIDEO_NOTE_START" to "Already recording", again.code to again.message)
  }

  @Test
  fun removingTheViewStopsTheRecordingDeletesItsFileAndUnbinds() {
    set("active", true)
    call("startRecording", 0, 5000)
    host.idle(500)
    host.unload()
    // This idle lets any work still posted run before the checks.
    host.idle(100)
    // A recording under way would still be scheduling its status.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    assertEquals(emptyList<File>(), notes())
    assertEquals(CameraState.Type.CLOSED, state(LENS_FACING_FRONT))
  }

  @Test
  fun removingTheViewDeletesAClipTheCapParked() {
    set("active", true)
    call("startRecording", 0, 200)
    // By now the cap has stopped the recording and its file exists, with no stop yet to hand it
    // out.
    host.idle(500)
    assertEquals(1, notes().size)
    host.unload()
    assertEquals(emptyList<File>(), notes())
  }
}
