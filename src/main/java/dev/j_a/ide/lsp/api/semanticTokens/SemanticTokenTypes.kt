/*
 * Keeps one thread-safe, process-wide registry that maps LSP semantic token type names to token
 * type objects. Registering a name returns the entry already stored for it, or creates one, so
 * every caller gets the same instance for a given name. The predefined properties below register
 * the standard names while the object initializes, so those names are present once the object is
 * first used.
 */
package dev.j_a.ide.lsp.api.semanticTokens

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of the known semantic token types, keyed by their LSP name.
 */
object SemanticTokenTypes {
  /**
   * All registered token types, keyed by their LSP name.
   */
  private val registeredTypes = ConcurrentHashMap<String, SemanticTokenType>()

  @JvmStatic
  fun registeredNames(): MutableList<String> {
    // Collections.list copies the keys into a new ArrayList, so callers can change the result
    // without affecting the registry. The order follows the map, not the order of registration.
    return Collections.list(registeredTypes.keys())
  }

  @JvmStatic
  fun registeredTypes(): Set<SemanticTokenType> {
    // Returns a snapshot set, so later registrations do not show up in it.
    return registeredTypes.values.toSet()
  }

  @JvmStatic
  fun register(lspName: String): SemanticTokenType {
    // computeIfAbsent is atomic, so concurrent calls with one name yield a single shared instance.
    return registeredTypes.computeIfAbsent(lspName) { DefaultSemanticTokenType(lspName) }
  }

  @JvmStatic
  fun get(lspName: String): SemanticTokenType? {
    // Returns null for names never registered and, unlike register, adds nothing.
    return registeredTypes.get(lspName)
  }

  /**
   * Kotlin initializes these properties in declaration order, so registeredTypes must stay
   * declared above them. Otherwise it would still be null when register runs.
   */
  @JvmStatic
  val Namespace: SemanticTokenType = register("namespace")

  @JvmStatic
  val Type: SemanticTokenType = register("type")

  @JvmStatic
  val Class: SemanticTokenType = register("class")

  @JvmStatic
  val Enum: SemanticTokenType = register("enum")

  @JvmStatic
  val Interface: SemanticTokenType = register("interface")

  @JvmStatic
  val Struct: SemanticTokenType = register("struct")

  @JvmStatic
  val TypeParameter: SemanticTokenType = register("typeParameter")

  @JvmStatic
  val Parameter: SemanticTokenType = register("parameter")

  @JvmStatic
  val Variable: SemanticTokenType = register("variable")

  @JvmStatic
  val Property: SemanticTokenType = register("property")

  @JvmStatic
  val EnumMember: SemanticTokenType = register("enumMember")

  @JvmStatic
  val Event: SemanticTokenType = register("event")

  @JvmStatic
  val Function: SemanticTokenType = register("function")

  @JvmStatic
  val Method: SemanticTokenType = register("method")

  @JvmStatic
  val Macro: SemanticTokenType = register("macro")

  @JvmStatic
  val Keyword: SemanticTokenType = register("keyword")

  @JvmStatic
  val Modifier: SemanticTokenType = register("modifier")

  @JvmStatic
  val Comment: SemanticTokenType = register("comment")

  @JvmStatic
  val String: SemanticTokenType = register("string")

  @JvmStatic
  val Number: SemanticTokenType = register("number")

  @JvmStatic
  val Regexp: SemanticTokenType = register("regexp")

  @JvmStatic
  val Operator: SemanticTokenType = register("operator")

  @JvmStatic
  val Decorator: SemanticTokenType = register("decorator")

  @JvmStatic
  val Label: SemanticTokenType = register("label")

  /**
   * As a data class, two instances are equal whenever their lspName values match.
   */
  private data class DefaultSemanticTokenType(override val lspName: String) : SemanticTokenType
}
