package unnamed

import expo.modules.filesystem.DownloadOptions
import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.FileSystemPath
import expo.modules.filesystem.WriteOptions
import expo.modules.kotlin.types.Either
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Arguments: source URI, destination path, download options and an optional name.
internal suspend fun downloadFileTransfer(args: Array<Any?>, module: FileTransferModule): Any? {
    // Arguments are positional: each cast throws if its slot is null or of another type, except
    // the name, which may be null.
    val uri = args[0] as URI
    val path = args[1] as FileSystemPath
    val options = args[2] as DownloadOptions
    val targetName = args[3] as String?
    return downloadFile(
        uri,
        path,
        options,
        targetName,
        module.client,
        DownloadListener(module)
    )
}

// Arguments: target file, content and write options; the write runs on the IO dispatcher.
internal suspend fun writeFileTransfer(args: Array<Any?>, module: FileTransferModule) {
    val file = args[0] as FileSystemFile
    val content = args[1] as Either<*, *>
    val options = args[2] as WriteOptions
    // The write is wrapped rather than called directly, so the suspending caller is not blocked on
    // its own dispatcher.
    withContext(Dispatchers.IO) {
        module.writeFile(file, content, options)
    }
}
