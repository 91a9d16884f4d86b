package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile

/**
 * A [ServerFeature] implementation that uses a lambda to extract a value from the server capabilities.
 */
class ExtractedServerFeature internal constructor(private val extractValue: (ServerCapabilitiesStore, VirtualFile?, String?) -> Any?) :
  ServerFeatureWithValue<Any?> {
  override fun getValue(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): Any? {
    return extractValue(capabilities, file, languageId)
  }

  /**
   * A feature counts as available exactly when its extracted value is non-null, so extractors must
   * return null when the capability is absent.
   */
  override fun isAvailable(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): Boolean {
    return getValue(capabilities, file, languageId) != null
  }
}
