package expo.modules

import android.os.PowerManager
import expo.modules.kotlin.modules.Module
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: does the Expo host's part on a phone played by Robolectric. It loads the modules that
 * expo-module.config.json lists, then runs the calls in -Dcalls (example/calls.jsonl by default),
 * one JSON array a line, and prints each call's result and each event that a view sends.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val host = ModuleHost().apply { onEvent = { println(it) } }
    val powerManager = host.activity.getSystemService(PowerManager::class.java)
    shadowOf(powerManager).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until modules.length()) {
      host.load(Class.forName(modules.getString(i)).getConstructor().newInstance() as Module)
    }
    for (line in File(System.getProperty("calls") ?: "example/calls.jsonl").readLines().filter { it.isNotBlank() }) {
      val result = try {
        val call = JSONArray(line)
        val args = (2 until call.length()).map { call.get(it) }.toTypedArray()
        if (call.getString(0) == "wait") host.idle(call.getLong(1)) else host.call(call.getString(0), call.getString(1), *args)
      } catch (e: Exception) {
        e
      }
      println("$line -> ${if (result == Unit) "done" else result}")
    }
    host.unload()
  }
}
