package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile

/**
 * A feature of the language server, available or not for a file and language depending on the
 * server's static capabilities and dynamic registrations. Workspace features are asked without a
 * file.
 */
interface ServerFeature {
  /**
   * Workspace features pass a null file, so only selector filters naming just a language can
   * match.
   */
  fun isAvailable(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): Boolean
}

/**
 * A [ServerFeature] that also yields a value, such as the server's options. It is available
 * exactly when that value is non-null.
 */
interface ServerFeatureWithValue<T> : ServerFeature {
  fun getValue(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): T

  /**
   * Computes the whole value only to test it for null.
   */
  override fun isAvailable(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): Boolean {
    return getValue(capabilities, file, languageId) != null
  }
}
