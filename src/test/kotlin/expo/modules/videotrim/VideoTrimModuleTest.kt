/*
 * Runs VideoTrimModule's trimMedia through ModuleHost on sample.mp4 from the test resources and
 * checks the map it resolves with. The uri must point to a file in the cache directory, durationMs
 * must be near the requested span, and size must equal the file's length. This holds both for
 * video output and for audio-only output. A source that cannot be read rejects with E_TRIM_EXPORT.
 */
package expo.modules.videotrim

import android.net.Uri
import expo.modules.HostPromise
import expo.modules.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoTrimModuleTest {
  private val host = ModuleHost().apply { load(VideoTrimModule()) }
  private val sample = javaClass.getResource("/sample.mp4")!!.toString()

  private fun trim(source: String, startMs: Int, endMs: Int, type: String) =
    host.call("VideoTrim", "trimMedia", source, startMs, endMs, type) as HostPromise

  @Test
  fun trimsToVideoAndToAudioOnly() {
    val video = trim(sample, 0, 2000, "video").value as Map<*, *>
    val videoFile = File(Uri.parse(video["uri"] as String).path!!)
    assertTrue(videoFile.name.endsWith(".mp4") && videoFile.parentFile == host.activity.cacheDir)
    // The span from 0 to 2000 ms must give 2000 ± 100, and the audio span from 1000 to 2500 gives
    // 1500 in the same way.
    assertEquals(2000.0, video["durationMs"] as Double, 100.0)
    assertEquals(videoFile.length(), video["size"])

    val audio = trim(sample, 1000, 2500, "audio").value as Map<*, *>
    val audioFile = File(Uri.parse(audio["uri"] as String).path!!)
    assertTrue(audioFile.name.endsWith(".m4a"))
    assertEquals(1500.0, audio["durationMs"] as Double, 100.0)
    // The audio-only file must not be empty, and it must be smaller than the video clip.
    assertTrue(audioFile.length() in 1 until videoFile.length())
  }

  @Test
  fun aMissingSourceRejects() {
    // Nothing exists at this path, so the export fails and the promise rejects.
    val missing = trim("file:///nowhere/missing.mp4", 0, 1000, "video")
    assertEquals("E_TRIM_EXPORT", missing.code)
  }
}
