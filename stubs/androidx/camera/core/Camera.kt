// Stand-in for CameraX's core API over a device's camera: the members that VideoNoteRecorder
// calls, in CameraX's names and numbers. No frames are captured; each lens tracks its bound use
// cases, its state as a device reports it, and its torch.
package androidx.camera.core

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

abstract class UseCase

class SurfaceRequest

class Preview private constructor() : UseCase() {
  internal var surfaceProvider: SurfaceProvider? = null

  fun setSurfaceProvider(provider: SurfaceProvider) {
    surfaceProvider = provider
  }

  fun interface SurfaceProvider {
    fun onSurfaceRequested(request: SurfaceRequest)
  }

  class Builder {
    fun build() = Preview()
  }
}

class CameraSelector private constructor(val lensFacing: Int) {
  class Builder {
    private var lensFacing = LENS_FACING_BACK

    fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }

    fun build() = CameraSelector(lensFacing)
  }

  companion object {
    const val LENS_FACING_FRONT = 0
    const val LENS_FACING_BACK = 1
  }
}

class CameraState(val type: Type, val error: StateError? = null) {
  enum class Type { OPENING, OPEN, CLOSED }

  class StateError(val code: Int)
}

class CameraInfo internal constructor(private val flashUnit: Boolean) {
  val cameraState = MutableLiveData(CameraState(CameraState.Type.CLOSED))

  /** CameraX's TorchState: 0 off, 1 on. */
  val torchState = MutableLiveData(0)

  fun hasFlashUnit() = flashUnit
}

class CameraControl internal constructor(private val info: CameraInfo) {
  fun enableTorch(torch: Boolean) {
    if (info.hasFlashUnit()) info.torchState.value = if (torch) 1 else 0
  }
}

/** One lens. It is CLOSED until use cases are bound to it and their owner is at least STARTED. */
class Camera(hasFlashUnit: Boolean) {
  val cameraInfo = CameraInfo(hasFlashUnit)
  val cameraControl = CameraControl(cameraInfo)
  private val useCases = mutableSetOf<UseCase>()
  private var owner: LifecycleOwner? = null
  private val ownerObserver = LifecycleEventObserver { _, _ -> update() }

  internal fun bind(owner: LifecycleOwner, useCases: List<UseCase>) {
    this.useCases += useCases
    this.owner?.lifecycle?.removeObserver(ownerObserver)
    this.owner = owner
    owner.lifecycle.addObserver(ownerObserver)
    update()
  }

  internal fun unbind(useCase: UseCase) {
    if (useCases.remove(useCase)) update()
  }

  /** Closes, or opens as a device does: OPENING now, OPEN later on the main looper. */
  private fun update() {
    val state = cameraInfo.cameraState
    val started = owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
    if (useCases.isEmpty() || !started) {
      if (state.value?.type != CameraState.Type.CLOSED) state.value = CameraState(CameraState.Type.CLOSED)
    } else if (state.value?.type == CameraState.Type.CLOSED) {
      state.value = CameraState(CameraState.Type.OPENING)
      Handler(Looper.getMainLooper()).post {
        if (state.value?.type == CameraState.Type.OPENING) {
          state.value = CameraState(CameraState.Type.OPEN)
          useCases.filterIsInstance<Preview>().forEach { it.surfaceProvider?.onSurfaceRequested(SurfaceRequest()) }
        }
      }
    }
  }
}
