// Stand-in for the IntelliJ Platform API, which the IDE provides at run time: only the members
// that this project calls, with plain behaviour over the local file system.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

/**
 * A file of the local file system, made by [VirtualFileManager]. It is no longer valid once deleted.
 */
class VirtualFile internal constructor(private val nioPath: Path) {
  val path: String get() = nioPath.toString().replace('\\', '/')
  /**
   * Checks the disk each call, unlike IntelliJ's refresh-tracked validity.
   */
  val isValid: Boolean get() = Files.exists(nioPath)
  val isInLocalFileSystem: Boolean get() = true
  val fileSystem: VirtualFileSystem get() = VirtualFileSystem.LOCAL

  internal fun readText(): String = Files.readString(nioPath)

  override fun toString(): String = path
}
