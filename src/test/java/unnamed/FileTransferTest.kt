package unnamed

import com.sun.net.httpserver.HttpServer
import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.WriteOptions
import expo.modules.kotlin.types.Either
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileTransferTest {
    private val host = AppHost()
    private val folder = kotlin.io.path.createTempDirectory().toFile()

    @Test
    fun downloads() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/r.txt") {
            it.sendResponseHeaders(200, 7)
            it.responseBody.use { body -> body.write("receipt".toByteArray()) }
        }
        server.start()
        val get = "FileTransfer.downloadFileAsync http://127.0.0.1:${server.address.port}"
        assertEquals(File(folder, "r.txt").toURI().toString(), host.run("$get/r.txt $folder"))
        assertEquals("event downloadProgress {bytesWritten=7, totalBytes=7}", host.out[1])
        host.run("$get/r.txt $folder copy.txt")
        host.run("$get/r.txt $folder/given.bin other.txt")
        assertEquals("error ERR_DOWNLOAD", host.run("$get/no.txt $folder").substringBefore(':'))
        assertEquals(listOf("copy.txt", "given.bin", "r.txt"), folder.list()!!.sorted())
        server.stop(0)
    }

    @Test
    fun writesTextAndBytes() {
        val file = File(folder, "n.txt")
        host.run("FileTransfer.write $file Hello")
        host.call("FileTransfer", "write", FileSystemFile(file), Either<String, ByteArray>(" you".toByteArray()), WriteOptions(true))
        assertEquals("Hello you", file.readText())
        host.run("FileTransfer.write $file Bye")
        assertEquals("Bye", file.readText())
    }
}
