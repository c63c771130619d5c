/*
 * Drives CallProximityModule through ModuleHost under Robolectric and follows the proximity
 * screen-off wake lock through ShadowPowerManager. setProximityScreenOff(true) must take and hold
 * one lock, a repeated true keeps it, and false releases it. Unloading the host releases a lock
 * still held. Without support for the lock level, no lock is ever made.
 */
package expo.modules.callproximity

import android.content.Context
import android.os.PowerManager
import expo.modules.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CallProximityModuleTest {
  /**
   * JUnit makes a new instance for each test, so each test gets a fresh host with the module
   * already loaded.
   */
  private val host = ModuleHost().apply { load(CallProximityModule()) }
  private val powerManager = host.activity.getSystemService(Context.POWER_SERVICE) as PowerManager

  @Test
  fun screenOffLockFollowsTheCallsAndTheModulesEnd() {
    // The second test relies on this level being unsupported until it is set, so this must come
    // before the first call.
    shadowOf(powerManager).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    host.call("CallProximity", "setProximityScreenOff", true)
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)
    // mFlags is the WakeLock's private field for its level, read here by reflection.
    assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, ReflectionHelpers.getField<Int>(lock, "mFlags"))
    // A second true keeps the lock that is held.
    host.call("CallProximity", "setProximityScreenOff", true)
    assertSame(lock, ShadowPowerManager.getLatestWakeLock())

    host.call("CallProximity", "setProximityScreenOff", false)
    assertFalse(lock.isHeld)

    host.call("CallProximity", "setProximityScreenOff", true)
    val next = ShadowPowerManager.getLatestWakeLock()
    assertTrue(next.isHeld)
    // unload runs each definition's OnDestroy, and that must let go of the lock still held.
    host.unload()
    assertFalse(next.isHeld)
  }

  @Test
  fun withoutProximitySupportNothingIsHeld() {
    host.call("CallProximity", "setProximityScreenOff", true)
    assertNull(ShadowPowerManager.getLatestWakeLock())
    host.call("CallProximity", "setProximityScreenOff", false)
  }
}
