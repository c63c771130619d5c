/*
 * Exposes an async "trimMedia" call that clips a media file between two millisecond positions with
 * Media3 Transformer and writes the result to a new file in the app cache. A clipped MediaItem is
 * wrapped in an EditedMediaItem, which drops the video track for audio. A Transformer with a
 * listener then runs the export. The listener resolves the promise with the output URI, duration
 * and byte size, or rejects it.
 */
package expo.modules.videotrim

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID

class VideoTrimModule : Module() {

  /**
   * Evaluated on every access, so each use throws IllegalStateException once the React context is
   * null.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("React context lost")

  override fun definition() = ModuleDefinition {
    Name("VideoTrim")

    AsyncFunction("trimMedia") { sourceUri: String, startMs: Double, endMs: Double, type: String, promise: Promise ->
      val isAudio = type == "audio"
      val uri = Uri.parse(sourceUri)
      val extension = if (isAudio) "m4a" else "mp4"
      // A random UUID gives each call its own file, so separate trims do not overwrite each
      // other's output.
      val outFile = File(context.cacheDir, "video-trim-${UUID.randomUUID()}.$extension")
      if (outFile.exists()) outFile.delete()

      val mediaItem = MediaItem.Builder()
        .setUri(uri)
        .setClippingConfiguration(
          MediaItem.ClippingConfiguration.Builder()
            .setStartPositionMs(startMs.toLong())
            .setEndPositionMs(endMs.toLong())
            .build(),
        )
        .build()

      val edited = EditedMediaItem.Builder(mediaItem)
        .setRemoveVideo(isAudio)
        .build()

      val transformer = Transformer.Builder(context)
        .addListener(object : Transformer.Listener {
          override fun onCompleted(composition: Composition, exportResult: ExportResult) {
            val size = outFile.length()
            // C.TIME_UNSET marks an unknown duration, which is reported as 0.0 instead of the
            // sentinel value.
            val duration =
              if (exportResult.durationMs != C.TIME_UNSET) exportResult.durationMs.toDouble() else 0.0
            promise.resolve(
              mapOf(
                "uri" to Uri.fromFile(outFile).toString(),
                "durationMs" to duration,
                "size" to size,
              ),
            )
          }

          override fun onError(
            composition: Composition,
            exportResult: ExportResult,
            exception: ExportException,
          ) {
            promise.reject("E_TRIM_EXPORT", exception.message ?: "Export failed", exception)
          }
        })
        .build()

      try {
        // This catch only sees exceptions thrown synchronously by start. Failures after the export
        // begins arrive through onError.
        transformer.start(edited, outFile.absolutePath)
      } catch (e: Exception) {
        promise.reject("E_TRIM_START", e.message ?: "Could not start export", e)
      }
    }
  }
}
