// Stand-in for the Expo modules runtime's EventDispatcher: sends a view's event to the host.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

/** The event takes the name of the property that holds it, and goes out only if the view declared it. */
class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit = { payload ->
    if (property.name in view.declaredEvents) view.appContext.onEvent?.invoke(view, property.name, payload)
  }
}
