// Stand-in for CameraX's PreviewView, the view that shows a camera's preview. The stand-in camera
// sends no frames, so it takes the preview's surface requests and shows nothing.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
  lateinit var implementationMode: ImplementationMode
  lateinit var scaleType: ScaleType
  val surfaceProvider = Preview.SurfaceProvider { }

  enum class ImplementationMode { COMPATIBLE }

  enum class ScaleType { FILL_CENTER }
}
