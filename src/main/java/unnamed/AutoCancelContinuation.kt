/*
 * Waits out the timeout, then fails the pending result, clears the metering state under the
 * settings lock and applies it. If the coroutine is cancelled during the delay, none of these
 * steps run.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.delay

// Waits for the given duration, then cancels the pending focus/metering request.
internal suspend fun autoCancel(
    durationMillis: Long,
    controller: MeteringController,
    tracker: MeteringStateTracker,
    result: PendingResult
) {
    delay(durationMillis)
    if (CameraLog.isDebugEnabled("CXCP")) {
        Log.d("CXCP", "triggerAutoCancel: auto-canceling after $durationMillis ms")
    }
    result.completeExceptionally(MeteringCancelledException("Cancelled by cancelFocusAndMetering()", 0))
    val settings = controller.captureSettings
    synchronized(settings.lock) {
        settings.meteringState = null
    }
    // update() is called only after the lock is released.
    settings.update()
    tracker.reset()
}
