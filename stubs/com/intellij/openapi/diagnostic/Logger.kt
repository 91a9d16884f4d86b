// Stand-in for the IntelliJ Platform API, which the IDE provides at run time: only the members
// that this project calls, with plain behaviour over the local file system.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/**
 * Writes through java.util.logging.
 */
class Logger private constructor(private val logger: java.util.logging.Logger) {
  fun warn(message: String, t: Throwable?) {
    logger.log(Level.WARNING, message, t)
  }

  companion object {
    /**
     * No "#" category prefix, unlike IntelliJ.
     */
    @JvmStatic
    fun getInstance(cl: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cl.name))
  }
}
