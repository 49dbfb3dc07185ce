/*
 * Watches for a camera to become available, opens it, and turns camera2 callbacks into a stream of
 * CameraStateEvent values. CameraAvailabilityWatcher collects availability callbacks only while
 * awaitAvailable runs. DeviceConnection.open starts opening the device and forwards every device
 * callback as an event into a channel. It collects that channel in the CameraSession's scope
 * through ConnectionEventHandler, and meanwhile waits on the latest event to learn whether the
 * open succeeded. CameraSession holds the device and its capture session under one lock, and the
 * Flow helpers at the end are built on ConnectionEventHandler too.
 */
package unnamed

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class CameraIdentifier(val value: String) {
    companion object {
        fun describe(id: String) = "Camera $id"
    }
}

class CameraAvailabilityWatcher(private val cameraManager: CameraManager, private val cameraId: String) {
    /**
     * Deferreds that awaitAvailable waits on; as a copy-on-write list it can be iterated while
     * awaitAvailable adds or removes entries without a ConcurrentModificationException.
     */
    val listeners = CopyOnWriteArrayList<CompletableDeferred<Unit>>()

    /**
     * Cold flow: each collection registers its own callback, and cancelling that collection runs
     * the finally block that unregisters it. On registration the camera manager reports every
     * camera that is already available, so an id that became available before collection still
     * arrives.
     */
    private val available = flow {
        // Unlimited capacity, so trySend from the callback never drops an id while the collector
        // is behind.
        val ids = Channel<CameraIdentifier>(Channel.UNLIMITED)
        val callback = object : CameraManager.AvailabilityCallback() {
            override fun onCameraAvailable(cameraId: String) {
                ids.trySend(CameraIdentifier(cameraId))
            }
        }
        // Runnable::run runs each callback directly on the thread that delivers it, with no
        // handler or looper.
        cameraManager.registerAvailabilityCallback(Runnable::run, callback)
        try {
            for (id in ids) emit(id)
        } finally {
            cameraManager.unregisterAvailabilityCallback(callback)
        }
    }

    // The callback is registered before this suspends.
    suspend fun awaitAvailable() {
        val listener = CompletableDeferred<Unit>()
        listeners.add(listener)
        coroutineScope {
            val watch = launch(start = CoroutineStart.UNDISPATCHED) { available.collect(ConnectionEventHandler(cameraId, 0, this@CameraAvailabilityWatcher)) }
            listener.await()
            // Cancelling watch ends the collection, whose finally block unregisters the callback,
            // and lets coroutineScope return.
            watch.cancel()
        }
        listeners.remove(listener)
    }
}

/**
 * Events carried from the device callbacks to the session: opened, closing (requested by close),
 * and closed with an error code, or with null for a normal close.
 */
sealed interface CameraStateEvent

data class CameraOpenedEvent(val device: CameraDevice) : CameraStateEvent

data object CameraClosingEvent : CameraStateEvent

data class CameraClosedEvent(val error: CameraErrorCode?) : CameraStateEvent

// A StateCallback error code (1 to 5), or 6 for a disconnect.
data class CameraErrorCode(val code: Int) {
    companion object {
        /**
         * Looks up code - 1 in the list: 4 gives "DEVICE", 6 gives "DISCONNECTED", and 0 or 7 fall
         * outside the list and give "UNKNOWN 0" or "UNKNOWN 7".
         */
        fun describe(code: Int) =
            listOf("IN_USE", "MAX_CAMERAS_IN_USE", "DISABLED", "DEVICE", "SERVICE", "DISCONNECTED").getOrElse(code - 1) { "UNKNOWN $code" }
    }
}

/**
 * A mutable box: open receives a CameraSession in one, and firstMatching uses one as its result
 * slot.
 */
class ValueHolder(var value: Any?)

enum class SessionState { READY, ACTIVE, CLOSING, CLOSED }

class CameraSession(val scope: CoroutineScope) {
    /**
     * Guards state, device and captureSession; CaptureSettings.update reads the latter two under
     * this same lock.
     */
    val lock = Any()
    var state = SessionState.READY
    var device: CameraDevice? = null
    var captureSession: CameraCaptureSession? = null
    val tracker = MeteringStateTracker()
    val captureSettings = CaptureSettings(this)
    /**
     * Only the reader's surface is kept; it is the capture session's single output and the target
     * of every preview request. The reader holds at most two 640x480 YUV images at once.
     */
    val surface = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2).surface

    suspend fun onDeviceOpened() {
        // Nothing to configure if the device is not set yet or was cleared by disconnect.
        val device = synchronized(lock) { device } ?: return
        // Suspends until the session is configured; a failed configuration cancels the
        // continuation, so this call throws CancellationException rather than returning.
        val created = suspendCancellableCoroutine { continuation ->
            val callback = object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) = continuation.resume(session)

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    continuation.cancel()
                }
            }
            val outputs = listOf(OutputConfiguration(surface))
            device.createCaptureSession(SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputs, Runnable::run, callback))
        }
        // If the session was disconnected while configuring, the new capture session is closed at
        // once instead of stored, so a CLOSED CameraSession never holds a live one.
        synchronized(lock) {
            if (state != SessionState.READY) return created.close()
            captureSession = created
            state = SessionState.ACTIVE
        }
        // Outside the lock; update takes session.lock itself to read the capture session and
        // device, then starts the repeating preview request.
        captureSettings.update()
    }

    fun disconnect() {
        synchronized(lock) {
            // Calling disconnect again finds captureSession null and only resets the fields.
            captureSession?.close()
            captureSession = null
            device = null
            state = SessionState.CLOSED
        }
    }
}

enum class ConnectionStatus { OPENING, OPEN, DISCONNECTED, ERROR, CLOSED }

fun interface StatusListener {
    fun notifyChanged()
}

class DeviceConnection(private val cameraManager: CameraManager, private val cameraId: String, val statusListener: StatusListener) {
    val lock = Any()
    var status = ConnectionStatus.OPENING
    var lastError: CameraErrorCode? = null
    private var device: CameraDevice? = null
    private val events = Channel<CameraStateEvent>(Channel.UNLIMITED)
    private val latest = MutableStateFlow<CameraStateEvent?>(null)

    /**
     * Compares enum order: OPENING and OPEN give false, while DISCONNECTED, ERROR and CLOSED,
     * declared from DISCONNECTED on, give true.
     */
    fun isClosed() = status >= ConnectionStatus.DISCONNECTED

    fun finishClose() {
        // Closing the channel completes the consumeAsFlow collection started in open.
        events.close()
    }

    // Follows the events in the session's scope; true once open, false if it ended first.
    suspend fun open(session: ValueHolder): Boolean {
        cameraManager.openCamera(cameraId, Runnable::run, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // Kept so that close can close the device; it stays null until onOpened.
                device = camera
                events.trySend(CameraOpenedEvent(camera))
            }

            // A disconnect is reported as error 6, so it also closes the camera and sends a closed
            // event.
            override fun onDisconnected(camera: CameraDevice) = onError(camera, 6)

            override fun onError(camera: CameraDevice, error: Int) {
                events.trySend(CameraClosedEvent(CameraErrorCode(error)))
                // Closing makes the camera service call onClosed afterwards, so a second
                // CameraClosedEvent with a null error follows the coded one.
                camera.close()
            }

            override fun onClosed(camera: CameraDevice) {
                events.trySend(CameraClosedEvent(null))
            }
        })
        (session.value as CameraSession).scope.launch {
            events.consumeAsFlow()
                .onEachValue {
                    Log.d("CXCP", "${this@DeviceConnection}: $it")
                    // latest keeps only the newest event, which the wait below reads.
                    latest.value = it
                }
                .collect(ConnectionEventHandler(session, 1, this@DeviceConnection))
        }
        // CameraClosingEvent is skipped, so a close request alone does not end the wait; the first
        // opened or closed event decides the result.
        val opened = latest.firstMatching { it != null && it != CameraClosingEvent } is CameraOpenedEvent
        // A status that is already closed is never turned back into OPEN.
        synchronized(lock) { if (opened && !isClosed()) status = ConnectionStatus.OPEN }
        return opened
    }

    fun close() {
        // The closing event is queued before the device is closed, so it comes ahead of the closed
        // event that the close causes. Before onOpened, device is null and only the event is sent.
        events.trySend(CameraClosingEvent)
        device?.close()
    }

    override fun toString() = "DeviceConnection($cameraId)"
}

/**
 * Thrown to stop a collection early; owner identifies the collector it belongs to.
 */
class FlowAbortSignal(val owner: Any) : CancellationException("Flow aborted")

/**
 * Sentinel for no match, so that a matched null value of a nullable T can be told apart from no
 * value.
 */
private object NoValue

@Suppress("UNCHECKED_CAST")
suspend fun <T> Flow<T>.firstMatching(predicate: suspend (T) -> Boolean): T {
    val found = ValueHolder(NoValue)
    val collector = ConnectionEventHandler(predicate, 2, found)
    try {
        collect(collector)
    } catch (signal: FlowAbortSignal) {
        // A signal raised for another collector, such as an outer firstMatching, is passed on; one
        // raised for this collector just ends collection.
        if (signal.owner !== collector) throw signal
    }
    // Reached with NoValue only when the flow completed without any match.
    if (found.value === NoValue) throw NoSuchElementException("No value matched.")
    return found.value as T
}

/**
 * Each upstream value goes through a ConnectionEventHandler built with this FlowCollector and
 * action; the returned cold flow collects the source again on each collection.
 */
fun <T> Flow<T>.onEachValue(action: suspend (T) -> Unit): Flow<T> = flow { this@onEachValue.collect(ConnectionEventHandler(this, 3, action)) }
