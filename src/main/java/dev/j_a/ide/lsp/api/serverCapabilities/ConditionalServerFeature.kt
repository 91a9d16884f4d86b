package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile

/**
 * A [ServerFeature] implementation that uses a lambda to determine availability.
 */
class ConditionalServerFeature internal constructor(private val isAvailableCondition: (ServerCapabilitiesStore, VirtualFile?, String?) -> Boolean) :
  ServerFeature {
  /**
   * All three arguments are forwarded unchanged; the lambda alone decides availability.
   */
  override fun isAvailable(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): Boolean {
    return isAvailableCondition(capabilities, file, languageId)
  }
}
