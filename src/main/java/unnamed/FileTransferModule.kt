/*
 * Exposes file download and file write functions to JS as the FileTransfer module and does the
 * work behind them. The registered functions take the raw argument array. downloadFile fetches a
 * URL with the module's single OkHttpClient, streams the body to disk and reports progress through
 * DownloadListener as module events.
 */
package unnamed

import expo.modules.filesystem.DownloadOptions
import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.FileSystemPath
import expo.modules.filesystem.WriteOptions
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.AsyncFunction
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.types.Either
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import okhttp3.OkHttpClient
import okhttp3.Request

class FileTransferModule : Module() {
    /**
     * One client for all calls, so connections and threads are pooled across downloads.
     */
    val client = OkHttpClient()

    fun writeFile(file: FileSystemFile, content: Either<*, *>, options: WriteOptions) {
        // A String is written as its UTF-8 bytes; any other value must be a ByteArray, or the cast
        // throws.
        val bytes = (content.value as? String)?.toByteArray() ?: content.value as ByteArray
        // With append false the file is truncated first, so writing "Bye" over "Hello you" leaves
        // just "Bye".
        FileOutputStream(file.javaFile, options.append).use { it.write(bytes) }
    }

    override fun definition() =
        ModuleDefinition {
            Name("FileTransfer")
            AsyncFunction("downloadFileAsync") { args: Array<Any?> -> downloadFileTransfer(args, this@FileTransferModule) }
            AsyncFunction("write") { args: Array<Any?> -> writeFileTransfer(args, this@FileTransferModule) }
        }
}

class DownloadListener(private val module: Module) {
    /**
     * Sends one downloadProgress event per call; totalBytes is -1 when the response gives no
     * length.
     */
    fun onProgress(bytesWritten: Long, totalBytes: Long) =
        module.sendEvent("downloadProgress", mapOf("bytesWritten" to bytesWritten, "totalBytes" to totalBytes))
}

// Saves the body at path, or in that folder under targetName or the URL's name; returns its URI.
internal fun downloadFile(uri: URI, path: FileSystemPath, options: DownloadOptions, targetName: String?, client: OkHttpClient, listener: DownloadListener): String {
    val request = Request.Builder().url(uri.toURL())
    options.headers.forEach { (name, value) -> request.header(name, value) }
    // execute blocks the calling thread until the response arrives; use closes the response on
    // every path, including the error throw.
    client.newCall(request.build()).execute().use { response ->
        if (!response.isSuccessful) throw CodedException("ERR_DOWNLOAD", "Download of $uri failed with HTTP ${response.code}.", null)
        val target = path.javaFile.let { if (it.isDirectory) File(it, targetName ?: uri.path.substringAfterLast('/')) else it }
        val body = response.body!!
        val total = body.contentLength()
        val buffer = ByteArray(8192)
        var written = 0L
        body.byteStream().use { input ->
            target.outputStream().use { output ->
                while (true) {
                    val count = input.read(buffer)
                    // read returns -1 at the end of the body. Progress is reported after every
                    // chunk of up to 8192 bytes, so a 7-byte body gives one event: 7 of 7.
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    written += count
                    listener.onProgress(written, total)
                }
            }
        }
        // A file URI such as file:/tmp/r.txt.
        return target.toURI().toString()
    }
}
