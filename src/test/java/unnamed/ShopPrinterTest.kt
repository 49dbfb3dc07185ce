package unnamed

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopPrinterTest {
    private val address = "00:11:22:33:44:55"

    private fun said(call: String, bluetooth: String = "on") = AppHost("$address=Counter", bluetooth).run(call)

    @Test
    fun printerJobs() {
        assertEquals("[{name=Counter, address=$address}]", said("ShopPrinter.pairedDevices"))
        assertEquals("true; the printer received: Hello", said("ShopPrinter.printBluetooth $address SGVsbG8="))
        ServerSocket(0).use { printer ->
            assertEquals("true", said("ShopPrinter.printNetwork 127.0.0.1 ${printer.localPort} SGVsbG8="))
            assertEquals("Hello", printer.accept().getInputStream().readBytes().decodeToString())
        }
    }

    @Test
    fun errorPaths() {
        val error = "error ERR_PRINTER: "
        assertEquals(error + "Bluetooth is off. Turn it on and try again.", said("ShopPrinter.pairedDevices", "off"))
        assertEquals(error + "Allow Bluetooth access for Shop Billing, then try again.", said("ShopPrinter.pairedDevices", "denied"))
        assertEquals(error + "That Bluetooth address isn't valid. Choose the printer again.", said("ShopPrinter.printBluetooth nope SGk="))
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(
            error + "Couldn't reach the Wi-Fi printer at 127.0.0.1:$port. Check it is on and on the same Wi-Fi.",
            said("ShopPrinter.printNetwork 127.0.0.1 $port SGk="),
        )
    }
}
