package unnamed

import android.hardware.camera2.CameraManager
import android.hardware.camera2.impl.CameraDeviceImpl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val host = AppHost()
    private val manager = host.context.getSystemService(CameraManager::class.java)!!

    @Test
    fun cameraJobs() {
        assertEquals("connection: CLOSED, session: CLOSED", host.camera("0", 300, "close"))
        val said = """Camera 0 is available
opened: true
session: ACTIVE, capture session: true
request regions: [(x:0, y:0, w:100, h:100, wt:1000)]
focus/metering failed: Cancelled by cancelFocusAndMetering() (code 0)
request regions: null
status: CLOSED, error: null"""
        assertEquals(said, host.out.joinToString("\n"))
        assertEquals("connection: DISCONNECTED, session: CLOSED", host.camera("1", 10, "disconnect"))
    }

    @Test
    fun eventRules() = runBlocking {
        val watcher = CameraAvailabilityWatcher(manager, "0")
        watcher.listeners.add(CompletableDeferred())
        ConnectionEventHandler("0", 0, watcher).emit(CameraIdentifier("1"))
        assertFalse(watcher.listeners[0].isCompleted)
        val session = CameraSession(this).apply { state = SessionState.CLOSING }
        ConnectionEventHandler(ValueHolder(session), 1, null).emit(CameraOpenedEvent(Shadow.newInstanceOf(CameraDeviceImpl::class.java)))
        assertNull(session.device)
        for ((code, status) in listOf(1 to "DISCONNECTED", 2 to "DISCONNECTED", 6 to "DISCONNECTED", 4 to "ERROR", null to "CLOSED")) {
            var notified = 0
            val connection = DeviceConnection(manager, "0") { notified++ }
            val handler = ConnectionEventHandler(ValueHolder(session), 1, connection)
            handler.emit(CameraClosedEvent(code?.let(::CameraErrorCode)))
            handler.emit(CameraClosedEvent(null))
            assertEquals(status to 1, connection.status.name to notified)
        }
    }
}
