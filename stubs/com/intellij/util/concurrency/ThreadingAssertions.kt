// Stand-in for the IntelliJ Platform API, which the IDE provides at run time: only the members
// that this project calls, with plain behaviour over the local file system.
package com.intellij.util.concurrency

/**
 * The stand-in has no read lock, so there is nothing to check.
 */
object ThreadingAssertions {
  @JvmStatic
  fun assertReadAccess() {
  }
}
