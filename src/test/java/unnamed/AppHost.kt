/*
 * Runs the app's Expo modules inside Robolectric on a simulated phone. AppHost.start reads calls
 * from system properties and feeds each one to Host.run. Host.run parses a text call, invokes the
 * module function with the arguments JS would pass, and records every line it says in out, module
 * events included. Host sets up the Bluetooth state, paired printers and a scripted camera run
 * through Robolectric shadows.
 */
package unnamed

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothManager
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import expo.modules.filesystem.DownloadOptions
import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.WriteOptions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.types.Either
import java.io.File
import java.net.URI
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog

// The start (README.md), run by Robolectric.
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        // Robolectric's Log output goes to the console alongside the said lines.
        ShadowLog.stream = System.out
        // paired is a comma-separated list of address=name entries; bluetooth is on, off or
        // denied.
        val host = Host(System.getProperty("paired", ""), System.getProperty("bluetooth", "on"))
        // Calls are separated by semicolons, and blank entries are skipped.
        System.getProperty("calls", "").split(';').filter { it.isNotBlank() }.forEach { host.run(it.trim()) }
    }
}

// The Expo app host's part, and the phone's Bluetooth, printers and camera.
class Host(paired: String = "", bluetooth: String = "on") {
    val context = RuntimeEnvironment.getApplication()
    /**
     * Every said line, in order; run returns the last one, and tests read earlier ones by index.
     */
    val out = mutableListOf<String>()
    /**
     * Modules are keyed by the name from their definition, such as FileTransfer. Each module gets
     * an AppContext that says each event as "event name body".
     */
    val modules = listOf(BluetoothPrinterModule(), FileTransferModule()).associate { module ->
        module.appContext = AppContext(context) { name, body -> say("event $name $body") }
        module.definition().let { it.name to it }
    }

    init {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(bluetooth != "off")
        // denied withholds BLUETOOTH_CONNECT; any other value grants it.
        shadowOf(context).run { if (bluetooth == "denied") denyPermissions(BLUETOOTH_CONNECT) else grantPermissions(BLUETOOTH_CONNECT) }
        // Entries without '=' are dropped; limit 2 keeps any further '=' in the name, so
        // "00:11:22:33:44:55=Counter" pairs one device named Counter.
        shadowOf(adapter).setBondedDevices(paired.split(',').filter { '=' in it }.map { it.trim().split('=', limit = 2) }.map { (address, name) ->
            adapter.getRemoteDevice(address).also {
                shadowOf(it).setName(name)
                shadowOf(it).setShouldThrowSecurityExceptions(true)
            }
        }.toSet())
    }

    fun say(line: String) {
        out.add(line)
        println(line)
    }

    // Says and returns what a call gives, with the arguments that JS would pass.
    fun run(call: String): String {
        say("> $call")
        // Appending "" lets the destructuring work when the first word has no dot: "camera 0 300
        // close" gives module "camera" and function "", which selects the camera script.
        val (module, function) = call.substringBefore(' ').split('.') + ""
        // The arguments are the words after the first, split on runs of whitespace.
        val words = call.split(Regex("\\s+")).drop(1)
        // Other calls pass any word that parses as an Int as an Int, so a port "9100" arrives as
        // 9100. Only CodedException is said as an error line; any other exception ends the run.
        try {
            say(when (function) {
                "" -> camera(words[0], words[1].toLong(), words[2])
                "downloadFileAsync" -> call(module, function, URI(words[0]), FileSystemFile(File(words[1])), DownloadOptions(), words.getOrNull(2))
                "write" -> call(module, function, FileSystemFile(File(words[0])), Either<String, ByteArray>(words[1]), WriteOptions(words.getOrNull(2) == "append"))
                "printBluetooth" -> printBluetooth(words[0], words[1])
                else -> call(module, function, *words.map<String, Any> { it.toIntOrNull() ?: it }.toTypedArray())
            }.toString())
        } catch (e: CodedException) {
            say("error ${e.code}: ${e.message}")
        }
        // For a call that sends events, the result is still the last line, since it is said after
        // the function returns.
        return out.last()
    }

    /**
     * Blocks until the suspend function finishes; an unknown module or function name throws
     * NoSuchElementException from getValue.
     */
    fun call(module: String, function: String, vararg args: Any?) = runBlocking { modules.getValue(module).functions.getValue(function)(arrayOf(*args)) }

    // Also says what the printer received.
    private fun printBluetooth(address: String, data: String): String {
        // Clears Robolectric's shared device state before the sink is taken.
        ShadowBluetoothDevice.reset()
        val sink = shadowOf(ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(null)).outputStreamSink
        val received = StringBuffer()
        // A daemon thread copies each byte from the sink into received, so it never keeps the JVM
        // alive; received is read once the module call returns.
        thread(isDaemon = true) { while (true) received.append(sink.read().toChar()) }
        return "${call("ShopPrinter", "printBluetooth", address, data)}; the printer received: $received"
    }

    // Waits for, opens, meters and ends a camera; it appears once the watcher waits.
    fun camera(id: String, autoCancelMillis: Long, end: String) = runBlocking {
        val manager = context.getSystemService(CameraManager::class.java)!!
        val waiting = async(start = CoroutineStart.UNDISPATCHED) { CameraAvailabilityWatcher(manager, id).awaitAvailable() }
        shadowOf(manager).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics())
        waiting.await()
        say(CameraIdentifier.describe(id) + " is available")
        // The session's scope is this runBlocking scope, so the event collection launched by open
        // runs on this same thread, interleaved at each yield or suspension.
        val session = CameraSession(this)
        lateinit var connection: DeviceConnection
        // lateinit lets the listener read the connection it belongs to; the constructor itself
        // never calls the listener.
        connection = DeviceConnection(manager, id) { say("status: ${connection.status}, error: ${connection.lastError}") }
        say("opened: ${connection.open(ValueHolder(session))}")
        // Yields until onDeviceOpened has configured the capture session and moved the state on
        // from READY.
        while (session.state == SessionState.READY) yield()
        val settings = session.captureSettings
        // A lambda, so each call reads the request as it is at that moment.
        val regions = { "request regions: ${settings.request?.get(CaptureRequest.CONTROL_AF_REGIONS)?.toList()}" }
        say("session: ${session.state}, capture session: ${session.captureSession != null}")
        // One 100 by 100 region at the top-left corner, with the highest weight.
        val area = MeteringRectangle(0, 0, 100, 100, MeteringRectangle.METERING_WEIGHT_MAX)
        val result = MeteringController(settings, session.tracker, this).startFocusAndMetering(arrayOf(area), autoCancelMillis)
        say(regions())
        try {
            say("focus locked: ${result.await()}")
        } catch (e: MeteringCancelledException) {
            say("focus/metering failed: ${e.message} (code ${e.code})")
        }
        say(regions())
        // A disconnect arrives through onDisconnected as error 6; otherwise close queues the
        // closing event and closes the device.
        if (end == "disconnect") shadowOf(manager).triggerDisconnect() else connection.close()
        // Yields so the event collection can run until the status reaches DISCONNECTED, ERROR or
        // CLOSED.
        while (!connection.isClosed()) yield()
        "connection: ${connection.status}, session: ${session.state}"
    }
}
