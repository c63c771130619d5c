// Stand-in for the Expo modules runtime's ExpoView, the base of a module's native view.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context) {
  /** The event names that the view's definition declared; set when the definition makes the view. */
  var declaredEvents = emptySet<String>()
}
