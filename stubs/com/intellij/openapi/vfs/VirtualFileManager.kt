// Stand-in for the IntelliJ Platform API, which the IDE provides at run time: only the members
// that this project calls, with plain behaviour over the local file system.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds files by their IDE URL; one [VirtualFile] instance stands for each path.
 */
class VirtualFileManager private constructor() {
  private val files = ConcurrentHashMap<Path, VirtualFile>()

  /**
   * Gives the existing local file of a "file://" URL, whose path is taken as it is (IDE URLs are
   * not percent-encoded), or null.
   */
  fun findFileByUrl(url: String): VirtualFile? {
    val prefix = VirtualFileSystem.LOCAL.protocol + "://"
    if (!url.startsWith(prefix)) return null
    val path = Path.of(url.substring(prefix.length)).toAbsolutePath().normalize()
    if (!Files.exists(path)) return null
    return files.computeIfAbsent(path) { VirtualFile(it) }
  }

  companion object {
    private val instance = VirtualFileManager()

    @JvmStatic
    fun getInstance(): VirtualFileManager = instance
  }
}
