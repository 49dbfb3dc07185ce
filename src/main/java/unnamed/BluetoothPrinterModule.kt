/*
 * Exposes three async JavaScript functions: one lists bonded Bluetooth devices and two send
 * Base64-decoded bytes to a printer, either over an RFCOMM socket or over a TCP socket. Each print
 * path decodes the payload, connects, writes everything, pauses before the socket closes and then
 * returns true. Expected failures reach the caller as CodedException with code ERR_PRINTER and a
 * message meant for the user. getBluetoothAdapter runs before every Bluetooth call. createSocket
 * picks the socket that printBluetooth writes to.
 */
package unnamed

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Base64
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

/**
 * Receipt printer support over Bluetooth Classic (SPP) and TCP.
 *
 * Methods:
 *  - pairedDevices(): list devices already paired in Android settings
 *  - printBluetooth(address, data): push bytes to a paired printer (SPP)
 *  - printNetwork(host, port, data): push bytes to a Wi-Fi printer (TCP)
 */
class BluetoothPrinterModule : Module() {
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private val lock = Any()

    /**
     * Every CodedException this builds passes through printBluetooth's first catch unchanged, so
     * its message is kept.
     */
    private fun error(message: String): CodedException = CodedException("ERR_PRINTER", message, null)

    /**
     * Checks run in this order: React context, Bluetooth service, adapter, enabled. A missing
     * context throws IllegalStateException rather than a CodedException.
     */
    private fun getBluetoothAdapter(): BluetoothAdapter {
        val context: Context =
            appContext.reactContext ?: throw IllegalStateException("React context is not ready.")
        val manager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                ?: throw error("This phone has no Bluetooth.")
        val adapter = manager.adapter ?: throw error("This phone has no Bluetooth.")
        if (!adapter.isEnabled) {
            throw error("Bluetooth is off. Turn it on and try again.")
        }
        return adapter
    }

    private fun createSocket(device: BluetoothDevice): BluetoothSocket {
        // The first attempt uses a service-record lookup with sppUuid. If it fails, the code tries
        // a reflected socket on channel 1.
        val socket = device.createRfcommSocketToServiceRecord(sppUuid)

        try {
            socket.connect()
            return socket
        } catch (connectError: IOException) {
            // The failed socket is closed before the fallback is made. Close errors are swallowed
            // so that the fallback still runs.
            try {
                socket.close()
            } catch (closeError: IOException) {
                // fall through to the fallback socket
            }
        }

        // Retry with an RFCOMM socket on channel 1, created through reflection.
        val fallback =
            device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 1)
                as BluetoothSocket
        // A failure here closes the fallback socket, and the caller sees this IOException.
        try {
            fallback.connect()
        } catch (connectError: IOException) {
            fallback.close()
            throw connectError
        }
        return fallback
    }

    override fun definition() =
        ModuleDefinition {
            Name("ShopPrinter")

            // getBluetoothAdapter is called outside the try, so its errors reach JavaScript
            // unchanged.
            AsyncFunction("pairedDevices") {
                val adapter = getBluetoothAdapter()
                val result = mutableListOf<Map<String, String?>>()
                try {
                    // If the bonded set is null, the function returns an empty list.
                    val bonded = adapter.bondedDevices ?: emptySet()
                    for (device in bonded) {
                        // A device with a null name is listed as "Unknown device", and its address
                        // is always included.
                        result.add(
                            mapOf(
                                "name" to (device.name ?: "Unknown device"),
                                "address" to device.address,
                            ),
                        )
                    }
                } catch (e: SecurityException) {
                    throw error("Allow Bluetooth access for Shop Billing, then try again.")
                }
                result
            }

            AsyncFunction("printBluetooth") { address: String, data: String ->
                val bytes = Base64.decode(data, Base64.DEFAULT)
                // The socket is declared outside the try so that finally can close it. It stays
                // null if the code fails before createSocket returns.
                var socket: BluetoothSocket? = null
                try {
                    val adapter = getBluetoothAdapter()
                    val device =
                        try {
                            // A malformed address makes getRemoteDevice throw
                            // IllegalArgumentException, which becomes the "not valid" message.
                            adapter.getRemoteDevice(address)
                        } catch (e: IllegalArgumentException) {
                            throw error("That Bluetooth address isn't valid. Choose the printer again.")
                        }
                    socket = createSocket(device)

                    // After the write loop, the pause lasts min(4000, 600 + size/15) ms. For
                    // example, 6000 bytes gives 1000 ms, and 51000 bytes or more reaches the 4000
                    // ms cap.
                    val stream = socket.outputStream
                    // Write in 1024-byte chunks, flushing after each one.
                    val chunkSize = 1024
                    var offset = 0
                    while (offset < bytes.size) {
                        // For example, 2500 bytes are written as 1024, 1024 and 452.
                        val count = minOf(chunkSize, bytes.size - offset)
                        stream.write(bytes, offset, count)
                        stream.flush()
                        offset += count
                    }
                    // Wait before the socket closes, scaled by payload size (600 ms to 4 s).
                    Thread.sleep(minOf(4000L, 600L + bytes.size / 15L))
                } catch (known: CodedException) {
                    // Rethrowing here keeps the specific adapter and address messages from being
                    // replaced by the generic one below.
                    throw known
                } catch (e: SecurityException) {
                    throw error("Allow Bluetooth access for Shop Billing, then try again.")
                } catch (e: IllegalArgumentException) {
                    throw error("That Bluetooth address isn't valid. Choose the printer again.")
                } catch (e: Exception) {
                    // Every other failure becomes the generic connection message, including a
                    // missing React context and a reflection failure in createSocket.
                    throw error(
                        "Couldn't connect to the printer. Check it is switched on, paired, and close to the phone.",
                    )
                } finally {
                    try {
                        // Close errors are ignored so that they cannot replace the result or the
                        // error already being thrown.
                        socket?.close()
                    } catch (e: IOException) {
                        // ignore close errors
                    }
                }
                true
            }

            AsyncFunction("printNetwork") { host: String, port: Int, data: String ->
                val bytes = Base64.decode(data, Base64.DEFAULT)
                try {
                    // use closes the socket on both success and failure. The connect attempt gives
                    // up after 5000 ms, and 8000 ms is set as the read timeout.
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(host, port), 5000)
                        socket.soTimeout = 8000
                        val stream: OutputStream = socket.getOutputStream()
                        stream.write(bytes)
                        stream.flush()
                        // A 300 ms pause runs before use closes the socket.
                        Thread.sleep(300)
                    }
                } catch (e: Exception) {
                    // Any failure, including a connect timeout or an unknown host, becomes this
                    // single message naming host and port.
                    throw error(
                        "Couldn't reach the Wi-Fi printer at $host:$port. Check it is on and on the same Wi-Fi.",
                    )
                }
                true
            }
        }
}
