// Stand-in for CameraX's ProcessCameraProvider over a device's cameras: binds use cases to a lens
// for a lifecycle owner.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(private val app: Context) {
  /** The device's lenses: a front camera, and a back camera with a flash unit, unless a test changes them. */
  val cameras = mutableMapOf(
    CameraSelector.LENS_FACING_FRONT to Camera(hasFlashUnit = false),
    CameraSelector.LENS_FACING_BACK to Camera(hasFlashUnit = true),
  )

  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
    val camera = cameras[selector.lensFacing]
      ?: throw IllegalArgumentException("No camera with lens facing ${selector.lensFacing}")
    camera.bind(owner, useCases.toList())
    return camera
  }

  fun unbind(vararg useCases: UseCase) {
    for (camera in cameras.values) useCases.forEach { camera.unbind(it) }
  }

  companion object {
    private var instance: ProcessCameraProvider? = null

    /** One provider for the app's process; a new Application is a new process. */
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
      val app = context.applicationContext
      val provider = instance?.takeIf { it.app === app } ?: ProcessCameraProvider(app).also { instance = it }
      return Futures.immediateFuture(provider)
    }
  }
}
