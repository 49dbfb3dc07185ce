/*
 * One FlowCollector serves four roles chosen by variant, and target and extra are reinterpreted in
 * each branch. Variant 0 matches camera ids and completes watchers, and 1 applies open, closing
 * and closed events to a session and a device connection. Variant 2 captures a value and stops
 * collection by throwing, and any other variant runs an action and then forwards the value
 * downstream. Callers must pass target and extra of exactly the types a branch casts to, or emit
 * throws ClassCastException.
 */
package unnamed

import android.hardware.camera2.CameraDevice.StateCallback.ERROR_CAMERA_IN_USE
import android.hardware.camera2.CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE
import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * variant is fixed at construction, so every emit on one instance takes the same branch.
 */
class ConnectionEventHandler(
    private val target: Any?,
    private val variant: Int,
    private val extra: Any?
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (variant) {
            0 -> {
                // Wakes every waiting listener once the watched camera becomes available.
                val cameraId = (value as CameraIdentifier).value
                // Ids other than the one in target are ignored. Every listener in the watcher is
                // completed once per matching emission.
                if (cameraId == target as String) {
                    Log.d("CXCP", CameraIdentifier.describe(cameraId) + " has become available! Notifying listeners...")
                    for (listener in (extra as CameraAvailabilityWatcher).listeners) {
                        listener.complete(Unit)
                    }
                }
            }
            1 -> {
                when (val connectionEvent = value as CameraStateEvent) {
                    is CameraOpenedEvent -> {
                        val session = (target as ValueHolder).value as CameraSession
                        val device = connectionEvent.device
                        // The state check and the device assignment happen together under
                        // session.lock, so a device that opens after closing began is not
                        // attached. onDeviceOpened is launched in the session scope and runs
                        // outside the lock.
                        synchronized(session.lock) {
                            val state = session.state
                            if (state != SessionState.CLOSING && state != SessionState.CLOSED) {
                                session.device = device
                                session.scope.launch { session.onDeviceOpened() }
                            }
                        }
                    }
                    is CameraClosingEvent -> {
                        ((target as ValueHolder).value as CameraSession).disconnect()
                    }
                    is CameraClosedEvent -> {
                        ((target as ValueHolder).value as CameraSession).disconnect()
                        // Besides the disconnect shared with the closing event, a closed event
                        // also updates the connection.
                        val connection = extra as DeviceConnection
                        synchronized(connection.lock) {
                            // If the connection is already closed, nothing below runs, so a
                            // repeated closed event does not notify or finish twice.
                            if (!connection.isClosed()) {
                                val error = connectionEvent.error
                                // With no error, the status becomes CLOSED. With an error,
                                // lastError is stored first. ERROR_CAMERA_IN_USE then gives
                                // DISCONNECTED, and a code outside the three listed gives ERROR.
                                if (error != null) {
                                    connection.lastError = error
                                    when (error.code) {
                                        // Code 6 and the two in-use errors count as a disconnect;
                                        // any other code is recorded as an error.
                                        6, ERROR_CAMERA_IN_USE, ERROR_MAX_CAMERAS_IN_USE -> {
                                            connection.status = ConnectionStatus.DISCONNECTED
                                            Log.d("CXCP", connection.toString() + " is disconnected")
                                        }
                                        else -> {
                                            connection.status = ConnectionStatus.ERROR
                                            Log.d("CXCP", connection.toString() + " encountered error: " + CameraErrorCode.describe(error.code))
                                        }
                                    }
                                } else {
                                    connection.status = ConnectionStatus.CLOSED
                                }
                                // Every status path reaches this listener notification and then
                                // finishClose, both still under connection.lock.
                                connection.statusListener.notifyChanged()
                                connection.finishClose()
                            }
                        }
                    }
                }
            }
            2 -> {
                // Stores the first value matching the predicate and aborts the flow.
                if ((target as suspend (Any?) -> Boolean)(value)) {
                    (extra as ValueHolder).value = value
                    // The thrown signal carries this collector, and the predicate's match has
                    // already been stored in extra.
                    throw FlowAbortSignal(this)
                }
            }
            else -> {
                // Runs the action for each value, then forwards it downstream.
                (extra as suspend (Any?) -> Any?)(value)
                (target as FlowCollector<Any?>).emit(value)
            }
        }
    }
}
