// Stand-in for the IntelliJ Platform API, which the IDE provides at run time: only the members
// that this project calls, with plain behaviour over the local file system.
package com.intellij.openapi.vfs

object VfsUtilCore {
  /**
   * Turns a "file:/x" URL into the IDE's "file:///x" form and leaves other URLs as they are.
   */
  @JvmStatic
  fun fixURLforIDEA(url: String): String {
    val prefix = "file:/"
    return if (url.startsWith(prefix) && !url.startsWith("file://")) "file:///" + url.substring(prefix.length) else url
  }
}
