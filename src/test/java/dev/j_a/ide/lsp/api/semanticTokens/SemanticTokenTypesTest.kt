/*
 * Checks the semantic token type registry. The standard LSP token type names are present and are
 * found by name. Registering a name twice gives one instance, unknown names give null, and
 * clearing the returned names leaves the standard ones in place.
 */
package dev.j_a.ide.lsp.api.semanticTokens

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SemanticTokenTypesTest {
  @Test
  fun `registry holds the standard types and registers new ones once`() {
    val standard = listOf(
      "namespace", "type", "class", "enum", "interface", "struct", "typeParameter", "parameter", "variable",
      "property", "enumMember", "event", "function", "method", "macro", "keyword", "modifier", "comment",
      "string", "number", "regexp", "operator", "decorator", "label"
    )
    assertTrue(SemanticTokenTypes.registeredNames().containsAll(standard))
    standard.forEach { assertEquals(it, SemanticTokenTypes.get(it)?.lspName) }
    // Lookup returns the very instance of the named constant, so identity comparison holds.
    assertSame(SemanticTokenTypes.TypeParameter, SemanticTokenTypes.get("typeParameter"))

    val custom = SemanticTokenTypes.register("testCustomToken")
    // A second register of the same name returns the first instance rather than a new one.
    assertSame(custom, SemanticTokenTypes.register("testCustomToken"))
    assertTrue("testCustomToken" in SemanticTokenTypes.registeredNames())
    assertTrue(custom in SemanticTokenTypes.registeredTypes())
    assertNull(SemanticTokenTypes.get("testUnknownToken"))

    // The set returned here is cleared, yet the standard names still appear afterwards, so
    // clearing it does not remove them from the registry.
    SemanticTokenTypes.registeredNames().clear()
    assertTrue(SemanticTokenTypes.registeredNames().containsAll(standard))
  }
}
