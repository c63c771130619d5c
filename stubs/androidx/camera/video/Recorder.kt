// Stand-in for CameraX's video API over a device's recorder: the members that VideoNoteRecorder
// calls, in CameraX's names and numbers. A recording counts its duration by SystemClock and
// writes its output file when it stops; no frames or sound are captured.
package androidx.camera.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

enum class Quality { SD }

class FallbackStrategy private constructor() {
  companion object {
    fun higherQualityOrLowerThan(quality: Quality) = FallbackStrategy()
  }
}

/** The stand-in records no frames, so a chosen quality changes nothing. */
class QualitySelector private constructor() {
  companion object {
    fun from(quality: Quality, fallbackStrategy: FallbackStrategy) = QualitySelector()
  }
}

class FileOutputOptions private constructor(val file: File) {
  class Builder(private val file: File) {
    fun build() = FileOutputOptions(file)
  }
}

class Recorder private constructor() {
  fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(options.file)

  class Builder {
    fun setQualitySelector(selector: QualitySelector) = this

    fun build() = Recorder()
  }
}

class VideoCapture<T> private constructor(val output: T) : UseCase() {
  companion object {
    fun <T> withOutput(output: T) = VideoCapture(output)
  }
}

class PendingRecording internal constructor(private val file: File) {
  fun withAudioEnabled() = this

  /** Recordings here are not tied to a binding, so each goes on across rebinding. */
  fun asPersistentRecording() = this

  fun start(executor: Executor, listener: Consumer<VideoRecordEvent>) = Recording(file, executor, listener)
}

class RecordingStats internal constructor(val recordedDurationNanos: Long)

open class VideoRecordEvent internal constructor(val recordingStats: RecordingStats) {
  class Start internal constructor(stats: RecordingStats) : VideoRecordEvent(stats)

  class Status internal constructor(stats: RecordingStats) : VideoRecordEvent(stats)

  class Finalize internal constructor(stats: RecordingStats, val error: Int) : VideoRecordEvent(stats) {
    fun hasError() = error != ERROR_NONE

    companion object {
      const val ERROR_NONE = 0
      const val ERROR_NO_VALID_DATA = 8
      const val ERROR_DURATION_LIMIT_REACHED = 9
    }
  }
}

/** Sends Start, then Status every [STATUS_INTERVAL_MS] until stop(), each through the executor. */
class Recording internal constructor(
  private val file: File,
  private val executor: Executor,
  private val listener: Consumer<VideoRecordEvent>,
) {
  private val startedAt = SystemClock.elapsedRealtime()
  private val handler = Handler(Looper.getMainLooper())
  private var stopped = false
  private val status = object : Runnable {
    override fun run() {
      send(VideoRecordEvent.Status(recorded()))
      handler.postDelayed(this, STATUS_INTERVAL_MS)
    }
  }

  init {
    send(VideoRecordEvent.Start(recorded()))
    handler.postDelayed(status, STATUS_INTERVAL_MS)
  }

  /** Writes the file and sends Finalize; with nothing recorded, no file and ERROR_NO_VALID_DATA. */
  fun stop() {
    if (stopped) return
    stopped = true
    handler.removeCallbacks(status)
    val stats = recorded()
    val error = if (stats.recordedDurationNanos > 0) {
      file.createNewFile()
      VideoRecordEvent.Finalize.ERROR_NONE
    } else {
      VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA
    }
    send(VideoRecordEvent.Finalize(stats, error))
  }

  private fun recorded() = RecordingStats((SystemClock.elapsedRealtime() - startedAt) * 1_000_000L)

  private fun send(event: VideoRecordEvent) = executor.execute { listener.accept(event) }

  companion object {
    const val STATUS_INTERVAL_MS = 100L
  }
}
