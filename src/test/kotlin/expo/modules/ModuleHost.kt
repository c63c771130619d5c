package expo.modules

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.ExpoView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** A call's promise as the host sees it: the value it resolved with, or the code and message it rejected with. */
class HostPromise : Promise {
  var outcome: String? = null
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    outcome = "resolved $value"
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
    outcome = "rejected $code: $message"
  }

  override fun toString() = outcome ?: "pending"
}

/**
 * Does the Expo runtime's part under Robolectric: gives each module its AppContext, keeps its
 * definition under its name, mounts its view in an Activity, and calls what JavaScript would.
 */
class ModuleHost {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val definitions = mutableMapOf<String, ModuleDefinition>()
  val views = mutableMapOf<String, ExpoView>()
  val events = mutableListOf<String>()
  var onEvent: (String) -> Unit = { events += it }
  private val appContext = AppContext(activity.applicationContext).apply {
    onEvent = { from, event, payload -> onEvent("${views.entries.first { it.value === from }.key}.$event $payload") }
  }

  fun load(module: Module): ModuleDefinition {
    module.appContext = appContext
    val definition = module.definition()
    definitions[definition.name] = definition
    definition.view?.let { view ->
      val mounted = view.createView(activity, appContext)
      views[definition.name] = mounted
      activity.addContentView(mounted, ViewGroup.LayoutParams(480, 480))
      idle(0)
    }
    return definition
  }

  /**
   * Calls a module's function, sets its view's prop, or calls its view's function, by [name].
   * Returns what a function returns, or its promise once settled.
   */
  fun call(module: String, name: String, vararg args: Any?): Any? {
    val definition = definitions.getValue(module)
    val view = definition.view
    val prop = view?.props?.get(name)
    if (prop != null) return prop.call(listOf(views[module], *args)).also { idle(0) }
    val own = definition.functions[name]
    val function = own ?: view?.functions?.get(name) ?: throw IllegalArgumentException("$module has no $name")
    val promise = HostPromise()
    val value = function.call(if (own != null) args.toList() else listOf(views[module], *args), promise)
    if (!function.types.contains(Promise::class)) return value
    val deadline = System.currentTimeMillis() + 60_000
    while (promise.outcome == null && System.currentTimeMillis() < deadline) idle(10)
    return promise
  }

  /** Moves the clock on by [ms] in small steps, as the app's main looper would run. */
  fun idle(ms: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    for (step in 0 until ms / 10) {
      looper.idleFor(10, TimeUnit.MILLISECONDS)
      Thread.sleep(2)
    }
  }

  /** Removes the views (their OnViewDestroys) and destroys the modules (their OnDestroy). */
  fun unload() {
    for ((module, view) in views) {
      definitions[module]?.view?.onViewDestroys?.invoke(view)
      (view.parent as ViewGroup).removeView(view)
    }
    views.clear()
    definitions.values.forEach { it.onDestroy?.invoke() }
  }
}
