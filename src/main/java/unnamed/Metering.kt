/*
 * Applies focus and exposure metering regions to the preview capture request and reports whether
 * autofocus locks. MeteringController stores the regions in CaptureSettings and has it rebuild the
 * repeating request. MeteringStateTracker, the capture callback of that request, completes the
 * pending deferred from the AF state of each finished frame.
 */
package unnamed

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Whether the focus locked.
typealias PendingResult = CompletableDeferred<Boolean>

class MeteringCancelledException(message: String, val code: Int) : Exception(message)

object CameraLog {
    fun isDebugEnabled(tag: String) = Log.isLoggable(tag, Log.DEBUG)
}

class CaptureSettings(private val session: CameraSession) {
    val lock = Any()
    /**
     * Used as both the AF and the AE regions on the next update; null leaves regions unset.
     */
    var meteringState: Array<MeteringRectangle>? = null
    /**
     * The last request built; it is kept even when there is no capture session to send it to.
     */
    var request: CaptureRequest? = null

    // Sets the repeating request, with AF/AE regions from meteringState if any.
    fun update() {
        // Takes a snapshot under the session lock and builds the request outside it.
        val (captureSession, device) = synchronized(session.lock) { session.captureSession to session.device }
        // Without a device nothing is built, and request keeps its old value.
        val builder = device?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) ?: return
        builder.addTarget(session.surface)
        synchronized(lock) { meteringState }?.let {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, it)
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, it)
        }
        request = builder.build()
        // Every completed frame of this repeating request is reported to the session's tracker.
        captureSession?.setRepeatingRequest(request!!, session.tracker, null)
    }
}

class MeteringStateTracker : CameraCaptureSession.CaptureCallback() {
    /**
     * Volatile because the controller's thread writes it and camera callback threads read it.
     */
    @Volatile var pending: PendingResult? = null

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        // Other AF states, such as scanning, leave pending open. complete on an already completed
        // deferred does nothing, so only the first lock result counts.
        when (result.get(CaptureResult.CONTROL_AF_STATE)) {
            CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED -> pending?.complete(true)
            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> pending?.complete(false)
        }
    }

    fun reset() {
        // After this, frames no longer complete the earlier deferred.
        pending = null
    }
}

class MeteringController(val captureSettings: CaptureSettings, private val tracker: MeteringStateTracker, private val scope: CoroutineScope) {
    fun startFocusAndMetering(regions: Array<MeteringRectangle>, autoCancelMillis: Long): PendingResult {
        val result = CompletableDeferred<Boolean>()
        synchronized(captureSettings.lock) { captureSettings.meteringState = regions }
        captureSettings.update()
        tracker.pending = result
        // autoCancel runs only for a positive delay, so 0 leaves the result to the tracker alone.
        if (autoCancelMillis > 0) scope.launch { autoCancel(autoCancelMillis, this@MeteringController, tracker, result) }
        return result
    }
}
