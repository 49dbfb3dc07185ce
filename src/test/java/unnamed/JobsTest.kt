/*
 * Checks the printer, file transfer and camera code end to end through Host, comparing the lines
 * Host says or returns. Printer tests build a fresh Host with one paired printer for each call.
 * The file tests use a local HTTP server and a temp folder. The camera tests run Host.camera,
 * while cameraEventRules feeds events to ConnectionEventHandler by hand to check how it updates
 * watchers, sessions and connections.
 */
package unnamed

import android.hardware.camera2.CameraManager
import android.hardware.camera2.impl.CameraDeviceImpl
import com.sun.net.httpserver.HttpServer
import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.WriteOptions
import expo.modules.kotlin.types.Either
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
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
class JobsTest {
    /**
     * JUnit creates a new JobsTest for each test, so each test gets its own Host, out list and
     * temp folder.
     */
    private val host = Host()
    private val address = "00:11:22:33:44:55"
    private val folder = kotlin.io.path.createTempDirectory().toFile()
    private val manager = host.context.getSystemService(CameraManager::class.java)!!

    /**
     * A fresh Host for each call, with one paired printer named Counter and the given Bluetooth
     * state; returns the last line said.
     */
    private fun said(call: String, bluetooth: String = "on") = Host("$address=Counter", bluetooth).run(call)

    @Test
    fun printerJobs() {
        assertEquals("[{name=Counter, address=$address}]", said("ShopPrinter.pairedDevices"))
        assertEquals("true; the printer received: Hello", said("ShopPrinter.printBluetooth $address SGVsbG8="))
        // Port 0 picks a free port. The module's connection waits in the backlog until accept, and
        // readBytes reads until the module closes the connection.
        ServerSocket(0).use { printer ->
            assertEquals("true", said("ShopPrinter.printNetwork 127.0.0.1 ${printer.localPort} SGVsbG8="))
            assertEquals("Hello", printer.accept().getInputStream().readBytes().decodeToString())
        }
    }

    @Test
    fun printerErrors() {
        val error = "error ERR_PRINTER: "
        assertEquals(error + "Bluetooth is off. Turn it on and try again.", said("ShopPrinter.pairedDevices", "off"))
        assertEquals(error + "Allow Bluetooth access for Shop Billing, then try again.", said("ShopPrinter.pairedDevices", "denied"))
        assertEquals(error + "That Bluetooth address isn't valid. Choose the printer again.", said("ShopPrinter.printBluetooth nope SGk="))
        // The socket is closed at once, so nothing listens on this port and the connection is
        // refused.
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(
            error + "Couldn't reach the Wi-Fi printer at 127.0.0.1:$port. Check it is on and on the same Wi-Fi.",
            said("ShopPrinter.printNetwork 127.0.0.1 $port SGk="),
        )
    }

    @Test
    fun downloads() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Contexts match by path prefix, so /no.txt gets the server's 404, which downloadFile
        // turns into ERR_DOWNLOAD.
        server.createContext("/r.txt") {
            it.sendResponseHeaders(200, 7)
            it.responseBody.use { body -> body.write("receipt".toByteArray()) }
        }
        server.start()
        val get = "FileTransfer.downloadFileAsync http://127.0.0.1:${server.address.port}"
        assertEquals(File(folder, "r.txt").toURI().toString(), host.run("$get/r.txt $folder"))
        // out[0] is the echoed call; the 7-byte body gives exactly one progress event before the
        // result.
        assertEquals("event downloadProgress {bytesWritten=7, totalBytes=7}", host.out[1])
        host.run("$get/r.txt $folder copy.txt")
        // given.bin does not exist yet, so it is used as the file itself and the name other.txt is
        // ignored.
        host.run("$get/r.txt $folder/given.bin other.txt")
        assertEquals("error ERR_DOWNLOAD", host.run("$get/no.txt $folder").substringBefore(':'))
        // The failed download adds no file, since the status check comes before the target is
        // opened.
        assertEquals(listOf("copy.txt", "given.bin", "r.txt"), folder.list()!!.sorted())
        server.stop(0)
    }

    @Test
    fun writesTextAndBytes() {
        val file = File(folder, "n.txt")
        host.run("FileTransfer.write $file Hello")
        // Calls the module directly with bytes and append on, which Host.run cannot express.
        host.call("FileTransfer", "write", FileSystemFile(file), Either<String, ByteArray>(" you".toByteArray()), WriteOptions(true))
        assertEquals("Hello you", file.readText())
        host.run("FileTransfer.write $file Bye")
        assertEquals("Bye", file.readText())
    }

    @Test
    fun cameraJobs() {
        // A 300 ms auto-cancel, then a normal close.
        assertEquals("connection: CLOSED, session: CLOSED", host.camera("0", 300, "close"))
        // The expected log: the auto-cancel ends the metering, the regions are cleared afterwards,
        // and the status listener runs once, with CLOSED and no error.
        val said = """Camera 0 is available
opened: true
session: ACTIVE, capture session: true
request regions: [(x:0, y:0, w:100, h:100, wt:1000)]
focus/metering failed: Cancelled by cancelFocusAndMetering() (code 0)
request regions: null
status: CLOSED, error: null"""
        assertEquals(said, host.out.joinToString("\n"))
        // A disconnect from the camera service, after a 10 ms auto-cancel, ends as DISCONNECTED.
        assertEquals("connection: DISCONNECTED, session: CLOSED", host.camera("1", 10, "disconnect"))
    }

    @Test
    fun cameraEventRules() = runBlocking {
        val watcher = CameraAvailabilityWatcher(manager, "0")
        // A listener waiting for camera "0" must stay open when camera "1" is reported.
        watcher.listeners.add(CompletableDeferred())
        ConnectionEventHandler("0", 0, watcher).emit(CameraIdentifier("1"))
        assertFalse(watcher.listeners[0].isCompleted)
        val session = CameraSession(this).apply { state = SessionState.CLOSING }
        // An opened event for a session already CLOSING must not store the device.
        ConnectionEventHandler(ValueHolder(session), 1, null).emit(CameraOpenedEvent(Shadow.newInstanceOf(CameraDeviceImpl::class.java)))
        assertNull(session.device)
        // Codes 1, 2 and 6 should give DISCONNECTED, code 4 ERROR, and a plain close CLOSED.
        for ((code, status) in listOf(1 to "DISCONNECTED", 2 to "DISCONNECTED", 6 to "DISCONNECTED", 4 to "ERROR", null to "CLOSED")) {
            var notified = 0
            val connection = DeviceConnection(manager, "0") { notified++ }
            val handler = ConnectionEventHandler(ValueHolder(session), 1, connection)
            handler.emit(CameraClosedEvent(code?.let(::CameraErrorCode)))
            // The trailing null close, like the one onClosed sends after an error, must leave the
            // status and the single notification unchanged.
            handler.emit(CameraClosedEvent(null))
            assertEquals(status to 1, connection.status.name to notified)
        }
    }
}
