/*
 * Exposes a JS-callable switch that turns the screen off while something is near the proximity
 * sensor. One nullable wake lock is shared: passing true acquires it once, and passing false or
 * tearing down the module releases it and clears the field.
 */
package expo.modules.callproximity

import android.content.Context
import android.os.PowerManager

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CallProximityModule : Module() {
    private var wakeLock: PowerManager.WakeLock? = null

    override fun definition() = ModuleDefinition {
        Name("CallProximity")

        Function("setProximityScreenOff") { isNear: Boolean ->
            if (isNear) {
                acquire()
            } else {
                release()
            }
        }

        OnDestroy {
            release()
        }
    }

    private val context: Context
        get() = appContext.reactContext ?: throw IllegalStateException("React context lost")

    private fun acquire() {
        // Repeated true calls return here, so only one lock is ever created and held.
        if (wakeLock?.isHeld == true) {
            return
        }

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return

        // Devices without this wake lock level get no lock and no error.
        if (!powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            return
        }

        @Suppress("DEPRECATION")
        wakeLock = powerManager.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            "exampleapp:call-proximity",
        ).apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun release() {
        wakeLock?.let { lock ->
            if (lock.isHeld) {
                // Keep the screen off until the proximity sensor reports nothing near
                lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            }
        }
        // Cleared even when not held, so the next true call builds a fresh lock.
        wakeLock = null
    }
}
