package expo.modules.videonotecamera

import android.content.Context
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LiveData
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

/*
 * Owns CameraX (Preview + the shared VideoCapture<Recorder>), persistent recording,
 * flash control, and a max-duration cap while recording. Error-isolated.
 */
class VideoNoteRecorder(private val context: Context) : LifecycleOwner {
  private val lifecycleRegistry = LifecycleRegistry(this)
  override val lifecycle: Lifecycle get() = lifecycleRegistry

  /** Subscribes to this binding's camera state: READY on the first OPEN after a non-OPEN state, error whenever the state carries one. */
  private fun observeCameraState(cam: Camera) {
    val state = cam.cameraInfo.cameraState
    // The previous binding's observer is dropped so an old camera's state can no longer fire
    // callbacks.
    stateSource?.removeObservers(this)
    stateSource = state
    var sawNotOpen = false
    state.observe(this) { cs ->
      if (cs == null) return@observe
      if (cs.type != CameraState.Type.OPEN) sawNotOpen = true
      // LiveData hands a new observer the current value, so READY waits for a non-OPEN state
      // first. This stops a stale OPEN from counting. readyEmitted limits READY to once until
      // setActive(false) resets it.
      if (cs.type == CameraState.Type.OPEN && sawNotOpen && !readyEmitted) {
        readyEmitted = true
        onReady?.invoke()
      }
      cs.error?.let { onError?.invoke("Camera unavailable (code ${it.code})") }
    }
  }

  // ---- Callbacks -------------------------------------------------------

  /** The camera is OPEN and streaming. */
  var onReady: (() -> Unit)? = null
  /** Public errors (camera unavailable / binding failed / recording failed / init). */
  var onError: ((String) -> Unit)? = null
  /** Fires on each preview surface request. */
  var onPreviewSurfaceRequested: (() -> Unit)? = null

  val previewView = PreviewView(context).apply {
    implementationMode = PreviewView.ImplementationMode.COMPATIBLE // TextureView
    scaleType = PreviewView.ScaleType.FILL_CENTER
  }

  private val mainExecutor = ContextCompat.getMainExecutor(context)
  private var tornDown = false
  private var readyEmitted = false // reset when we unbind so READY fires once per bind

  private var provider: ProcessCameraProvider? = null
  private var camera: Camera? = null
  private var videoCapture: VideoCapture<Recorder>? = null
  private var boundUseCases: List<UseCase> = emptyList() // what THIS view bound (shared provider)
  private var stateSource: LiveData<CameraState>? = null // this binding's state (removed on rebind/teardown)
  private var fallbackInFlight = false // recursion guard: a single facing fallback per bind attempt

  private var active = false
  private var torchRequested = false
  private var lensFacing = CameraSelector.LENS_FACING_FRONT

  private var recording: Recording? = null
  private var outputFile: File? = null
  private var maxDurationMs = 0L
  private var capStopIssued = false

  private var startContinuation: ((Result<Unit>) -> Unit)? = null
  private var stopContinuation: ((Result<Clip>) -> Unit)? = null
  private var finalizedClip: Clip? = null

  init {
    // The owner starts at CREATED so the camera runs only after setActive(true) moves it to
    // RESUMED.
    lifecycleRegistry.currentState = Lifecycle.State.CREATED
  }

  fun setActive(value: Boolean) {
    if (tornDown || active == value) return
    active = value
    if (value) {
      lifecycleRegistry.currentState = Lifecycle.State.RESUMED
      val future = ProcessCameraProvider.getInstance(context)
      future.addListener({
        // The provider can resolve after deactivation or teardown, and then binding is skipped.
        if (tornDown || !active) return@addListener
        try {
          provider = future.get()
          bindUseCases()
        } catch (e: Exception) {
          onError?.invoke("Camera init failed: ${e.message}")
        }
      }, mainExecutor)
    } else {
      // Stay bound while a recording is still in progress.
      if (recording == null) {
        readyEmitted = false // rebinding for the next readiness pass must re-earn READY
        provider?.let { unbindOwn(it) }
        camera = null
        // Dropping to CREATED stops the lifecycle-bound camera. While a recording is in progress
        // the owner stays RESUMED even though active is false.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
      }
    }
  }

  private fun bindUseCases() {
    val cameraProvider = provider ?: return
    try {
      val preview = Preview.Builder().build().apply {
        setSurfaceProvider { request ->
          previewView.surfaceProvider.onSurfaceRequested(request)
          onPreviewSurfaceRequested?.invoke()
        }
      }
      // The same VideoCapture is reused on every rebind, so a persistent recording keeps writing
      // across a facing switch.
      val vc = videoCapture ?: VideoCapture.withOutput(
        Recorder.Builder().setQualitySelector(
          QualitySelector.from(Quality.SD, FallbackStrategy.higherQualityOrLowerThan(Quality.SD)),
        ).build(),
      ).also { videoCapture = it }

      val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
      // Only our own earlier use cases are unbound before rebinding, so they are not bound twice
      // and other owners' bindings are left alone.
      unbindOwn(cameraProvider) // only replace our own bindings
      val cam = cameraProvider.bindToLifecycle(this, selector, preview, vc)
      camera = cam
      boundUseCases = listOf(preview, vc)
      // Observe this binding's own camera state.
      observeCameraState(cam)
      applyTorch()
    } catch (e: Exception) {
      camera = null
      boundUseCases = emptyList()
      onError?.invoke("Could not bind camera: ${e.message}")
      // One-shot fallback to the other facing.
      // The fallback is tried once. If it also fails, the guard stops further recursion, and
      // lensFacing stays on the fallback lens. onError fires for each failed attempt.
      if (!fallbackInFlight) {
        fallbackInFlight = true
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
        try {
          bindUseCases()
        } finally {
          fallbackInFlight = false
        }
      }
    }
  }

  /** Unbind only the use cases this view bound — CameraProvider is shared process-wide. */
  private fun unbindOwn(provider: ProcessCameraProvider) {
    for (useCase in boundUseCases) provider.unbind(useCase)
    boundUseCases = emptyList()
  }

  /** Switches between the front and back camera (rebinds to the other lens). */
  fun setFacing(front: Boolean) {
    val target = if (front) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
    // The call does nothing when the lens is unchanged. While inactive it only stores the lens for
    // the next bind.
    if (tornDown || target == lensFacing) return
    lensFacing = target
    if (provider != null && active) bindUseCases()
  }

  /** Torch is driven via CameraControl (best effort — silently ignored if the lens has no flash). */
  fun setTorch(value: Boolean) {
    torchRequested = value
    applyTorch()
  }

  private fun applyTorch() {
    val cam = camera ?: return
    // The torch only lights on the back lens. A request made on the front lens is kept and applied
    // after a later bind to the back lens.
    val wantOn = torchRequested && lensFacing == CameraSelector.LENS_FACING_BACK
    if (cam.cameraInfo.hasFlashUnit()) cam.cameraControl.enableTorch(wantOn)
  }

  /** Starts a persistent recording with audio and a `maxDurationMs` cap. */
  fun startRecording(maxDurationMs: Long, completion: (Result<Unit>) -> Unit) {
    val vc = videoCapture
    val cam = camera
    if (tornDown || vc == null || cam == null) {
      completion(Result.failure(IllegalStateException("No camera available"))); return
    }
    if (recording != null) {
      completion(Result.failure(IllegalStateException("Already recording"))); return
    }

    val file = File(context.cacheDir, "video-note-${UUID.randomUUID()}.mp4")
    outputFile = file
    this.maxDurationMs = maxDurationMs
    capStopIssued = false
    finalizedClip = null
    startContinuation = completion

    try {
      val pending = vc.output
        .prepareRecording(context, FileOutputOptions.Builder(file).build())
        .withAudioEnabled()
        .asPersistentRecording()
      // Events arrive on the main executor, the same thread the public calls are expected on.
      recording = pending.start(mainExecutor) { event -> onRecordEvent(event) }
    } catch (e: Exception) {
      // The continuation is cleared so a later event cannot complete the same caller a second
      // time.
      startContinuation = null
      outputFile = null
      file.delete()
      completion(Result.failure(e))
    }
  }

  /** Stops the recording and returns the finalized clip. */
  fun stopRecording(completion: (Result<Clip>) -> Unit) {
    // The recording already finalized (e.g. the duration cap stopped it), so hand back that clip.
    finalizedClip?.let {
      // Cleared so the parked clip is handed out only once.
      finalizedClip = null
      completion(Result.success(it))
      return
    }
    val rec = recording
    if (rec == null) {
      completion(Result.failure(IllegalStateException("Not recording"))); return
    }
    // Only one stop completion can be pending at a time.
    if (stopContinuation != null) {
      completion(Result.failure(IllegalStateException("Already stopping"))); return
    }
    stopContinuation = completion
    rec.stop()
  }

  private fun onRecordEvent(event: VideoRecordEvent) {
    when (event) {
      is VideoRecordEvent.Start -> {
        startContinuation?.invoke(Result.success(Unit))
        startContinuation = null
      }
      is VideoRecordEvent.Status -> {
        // Nanoseconds to milliseconds, e.g. 1_500_000_000 ns becomes 1500 ms.
        val durationMs = event.recordingStats.recordedDurationNanos / 1_000_000L
        // Auto-stop at the max-duration limit so the recording can't run away.
        if (maxDurationMs > 0 && durationMs > maxDurationMs && !capStopIssued) {
          capStopIssued = true
          recording?.stop()
        }
      }
      is VideoRecordEvent.Finalize -> {
        val durationMs = event.recordingStats.recordedDurationNanos / 1_000_000L
        recording = null
        val file = outputFile
        outputFile = null

        // ERROR_DURATION_LIMIT_REACHED and ERROR_NO_VALID_DATA are not reported as errors; the
        // latter also leaves no clip.
        val surfaceError = event.hasError() &&
          event.error != VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED &&
          event.error != VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA
        if (surfaceError) onError?.invoke("Recording failed (code ${event.error})")

        // A failed or torn-down recording, or one with no valid data, yields an empty URI and zero
        // duration, and its file is deleted so nothing is left behind in the cache directory.
        val clip = if (surfaceError || tornDown || file == null || event.error == VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA) {
          file?.delete()
          Clip(uri = "", durationMs = 0)
        } else {
          Clip(uri = Uri.fromFile(file).toString(), durationMs = durationMs)
        }

        val pendingStop = stopContinuation
        stopContinuation = null
        // Finalize can arrive before stopRecording is called, for example after the duration cap
        // stops it. The clip is then parked in finalizedClip so the next stopRecording returns it.
        if (pendingStop != null) pendingStop(Result.success(clip)) else finalizedClip = clip

        // A start still pending when finalize arrives means recording failed to start at all.
        startContinuation?.invoke(Result.failure(IllegalStateException("Recording failed to start")))
        startContinuation = null

        // setActive(false) kept the camera for this recording; now that it is over, unbind as it would have.
        if (!active && !tornDown) {
          readyEmitted = false
          provider?.let { unbindOwn(it) }
          camera = null
          lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }
      }
      else -> Unit
    }
  }

  /** Stops any recording and drops the binding. Idempotent. */
  fun teardown() {
    if (tornDown) return
    tornDown = true
    torchRequested = false
    val rec = recording
    if (rec != null) {
      rec.stop() // stop an unfinished recording and delete its file
      outputFile?.delete()
    }
    recording = null
    // This deletes the file of a finalized clip that was never collected. An empty URI means there
    // is no file.
    finalizedClip?.uri?.takeIf { it.isNotEmpty() }?.let { runCatching { File(Uri.parse(it).path ?: "").delete() } }
    finalizedClip = null
    provider?.let { unbindOwn(it) }
    stateSource?.removeObservers(this)
    stateSource = null
    camera = null
    provider = null
    // DESTROYED ends this owner for good. setActive is ignored once torn down.
    lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
  }

  /** A finished clip: file URI + measured duration. */
  data class Clip(val uri: String, val durationMs: Long)
}
