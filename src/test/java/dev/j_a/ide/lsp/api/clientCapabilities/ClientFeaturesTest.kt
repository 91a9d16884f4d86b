/*
 * Checks that client features read their availability from ClientCapabilities parsed from LSP
 * JSON. One test sends a mixed set of capabilities and splits the features into those it supports
 * and those it leaves out. The other pins edge cases: resolve support that lists other properties
 * or none, the boolean form of the semantic token full request, and the name a feature prints.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientFeaturesTest {
  /**
   * Built from lsp4j's MessageJsonHandler, so Either fields such as requests.full parse from
   * either a boolean or an object, as they do in real messages.
   */
  private val gson = MessageJsonHandler(emptyMap()).gson

  private fun client(json: String): ClientCapabilities = gson.fromJson(json, ClientCapabilities::class.java)

  @Test
  fun `features follow the capabilities that the client sent`() {
    val capabilities = client(
      """{"textDocument": {"completion": {"completionItem": {"resolveSupport": {"properties": ["documentation"]}}},
        "codeAction": {}, "semanticTokens": {"requests": {"full": {"delta": true}}}, "synchronization": {"willSave": true}},
        "workspace": {"fileOperations": {"didRename": true}}}"""
    )
    // codeAction is sent as an empty object, yet both code action features are expected.
    // Documentation resolve follows from "documentation" in resolveSupport.properties.
    val supported = listOf(
      ClientFeatures.TextDocument.Completion, ClientFeatures.TextDocument.CompletionResolveDocumentation,
      ClientFeatures.TextDocument.CodeAction, ClientFeatures.TextDocument.OptimizeImportsCodeAction,
      ClientFeatures.TextDocument.SemanticTokens, ClientFeatures.TextDocument.SemanticTokensDelta,
      ClientFeatures.TextSync.WillSaveDocument, ClientFeatures.Workspace.DidRenameFiles
    )
    // These are absent from the JSON: hover and inlayHint are not sent, synchronization sets
    // willSave but not didSave, and fileOperations sets didRename but not willRename.
    val unsupported = listOf(
      ClientFeatures.TextDocument.Hover, ClientFeatures.TextDocument.InlayHint,
      ClientFeatures.TextSync.DidSave, ClientFeatures.Workspace.WillRenameFiles
    )
    // The feature's toString is the assertion message, so a failure names the feature.
    supported.forEach { assertTrue(it.isAvailable(capabilities), it.toString()) }
    unsupported.forEach { assertFalse(it.isAvailable(capabilities), it.toString()) }
  }

  @Test
  fun `rules that the comments name`() {
    val resolveDocumentation = ClientFeatures.TextDocument.CompletionResolveDocumentation
    // Resolve support that lists only other properties, or a completion capability with no
    // completionItem at all, must not count as documentation resolve.
    assertFalse(resolveDocumentation.isAvailable(client("""{"textDocument": {"completion": {"completionItem": {"resolveSupport": {"properties": ["detail"]}}}}}""")))
    assertFalse(resolveDocumentation.isAvailable(client("""{"textDocument": {"completion": {}}}""")))
    val inlayHintResolve = ClientFeatures.TextDocument.InlayHintResolve
    // An empty properties list counts as no resolve support, while one listed property is enough.
    assertFalse(inlayHintResolve.isAvailable(client("""{"textDocument": {"inlayHint": {"resolveSupport": {"properties": []}}}}""")))
    assertTrue(inlayHintResolve.isAvailable(client("""{"textDocument": {"inlayHint": {"resolveSupport": {"properties": ["tooltip"]}}}}""")))
    // full given as the boolean true enables semantic tokens but carries no delta flag, so delta
    // stays unavailable.
    val fullAsBoolean = client("""{"textDocument": {"semanticTokens": {"requests": {"full": true}}}}""")
    assertTrue(ClientFeatures.TextDocument.SemanticTokens.isAvailable(fullAsBoolean))
    assertFalse(ClientFeatures.TextDocument.SemanticTokensDelta.isAvailable(fullAsBoolean))
    // toString gives the bare feature name, which the messages in the other test rely on.
    assertEquals("CodeAction", ClientFeatures.TextDocument.CodeAction.toString())
  }
}
