package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/**
 * A feature of the LSP client, available or not depending on the capabilities the client sent.
 */
interface ClientFeature {
  /**
   * Decided from the client's capabilities alone, with no file or language.
   */
  fun isAvailable(capabilities: ClientCapabilities): Boolean
}
