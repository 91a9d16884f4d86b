package dev.j_a.ide.lsp.api.semanticTokens

/**
 * A semantic token type, known by its name in the LSP protocol.
 */
interface SemanticTokenType {
  /**
   * The exact protocol name, such as "typeParameter", case included.
   */
  val lspName: String
}
