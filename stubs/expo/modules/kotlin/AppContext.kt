// Stand-in for the Expo modules runtime's AppContext and Promise. The runtime runs only on a
// device with React Native's JavaScript engine, so the host that drives the modules makes both.
package expo.modules.kotlin

import android.content.Context
import android.view.View

/** What a module reaches of its app: the app's Context, and where its views' events go. */
class AppContext(val reactContext: Context?) {
  /** The host's listener for view events: the view, the event's name and its payload. */
  var onEvent: ((View, String, Map<String, Any?>) -> Unit)? = null
}

/** Settles a call of an async function; the host implements it. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
