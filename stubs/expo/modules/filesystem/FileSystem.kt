// Stand-in for Expo's file system types.
package expo.modules.filesystem

import java.io.File

open class FileSystemPath(val javaFile: File)

class FileSystemFile(javaFile: File) : FileSystemPath(javaFile)

class DownloadOptions(val headers: Map<String, String> = emptyMap())

class WriteOptions(val append: Boolean = false)
