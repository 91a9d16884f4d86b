/*
 * Checks server features against a ServerCapabilitiesStore built from lsp4j-parsed JSON. It covers
 * static capabilities from an initialize result, dynamic registrations that are added and later
 * removed, and documentSelector matching by pattern, scheme and language. It also covers several
 * registrations of one method and the forms that textDocumentSync can take. Each store is read
 * through isAvailable or getValue, with a real file under a temporary directory, or with a null
 * file for workspace-level questions.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures.TextDocument
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures.TextSync
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures.Workspace
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.SemanticTokensLegend
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ServerFeaturesTest {
  private val gson = MessageJsonHandler(emptyMap()).gson

  @TempDir
  lateinit var dir: Path

  private fun file(name: String): VirtualFile {
    val path = Files.writeString(dir.resolve(name), "")
    return VirtualFileManager.getInstance().findFileByUrl("file://$path")!!
  }

  /**
   * Parses only the capabilities object, so "{}" gives a store with no static options, and
   * everything must then come from registrations.
   */
  private fun store(capabilities: String) = ServerCapabilitiesStore(gson.fromJson(capabilities, ServerCapabilities::class.java))

  /** Registers what a client/registerCapability request with these registrations delivers. */
  private fun ServerCapabilitiesStore.register(registrations: String) =
    gson.fromJson("""{"registrations": $registrations}""", RegistrationParams::class.java).registrations.forEach(::register)

  @Test
  fun `static capabilities from the initialize result`() {
    // textDocumentSync 2 is the incremental kind, so incremental sync is expected and full sync is
    // not. The trigger characters include a two-character string and an empty one.
    val result = gson.fromJson(
      """{"capabilities": {"textDocumentSync": 2, "hoverProvider": true,
        "completionProvider": {"resolveProvider": true, "triggerCharacters": ["::", ".", ""]},
        "renameProvider": {"prepareProvider": true},
        "semanticTokensProvider": {"legend": {"tokenTypes": ["type"], "tokenModifiers": []}, "full": {"delta": true}, "range": true},
        "executeCommandProvider": {"commands": ["a.b"]},
        "workspace": {"workspaceFolders": {"supported": true, "changeNotifications": true},
          "fileOperations": {"willRename": {"filters": [{"pattern": {"glob": "**/*.kt"}}]}}}}}""",
      InitializeResult::class.java
    )
    val store = ServerCapabilitiesStore(result.capabilities)
    val file = file("Main.kt")
    // Capabilities count whether given as true, as an options object or as a nested flag:
    // hoverProvider true, renameProvider with prepareProvider, full with delta, range true.
    // DidChangeWorkspaceFolders comes from changeNotifications alone, with no registration.
    val available = listOf(
      TextSync.IncrementalTextDocumentSync, TextSync.SendOpenClose, TextDocument.Hover, TextDocument.Completion,
      TextDocument.CompletionResolveItem, TextDocument.Rename, TextDocument.PrepareRename, TextDocument.SemanticTokens,
      TextDocument.SemanticTokensFull, TextDocument.SemanticTokensDelta, TextDocument.SemanticTokensRange,
      Workspace.ExecuteCommand, Workspace.WorkspaceFolders, Workspace.DidChangeWorkspaceFolders, Workspace.WillRenameFiles
    )
    available.forEach { assertTrue(it.isAvailable(store, file, "kotlin"), it.toString()) }
    // None of these is declared, and didChangeWatchedFiles can come only from a registration, so
    // all four stay unavailable.
    listOf(TextSync.FullTextDocumentSync, TextDocument.Formatting, TextDocument.CodeLens, Workspace.DidChangeWatchedFiles)
      .forEach { assertFalse(it.isAvailable(store, file, "kotlin"), it.toString()) }

    // The trigger characters come out as a set of chars: "::" yields ':' and the empty string adds
    // nothing.
    assertEquals(setOf(':', '.'), TextDocument.CompletionTriggerCharacters.getValue(store, file, "kotlin"))
    assertEquals(SemanticTokensLegend(listOf("type"), listOf()), TextDocument.SemanticTokensLegend.getValue(store, file, "kotlin"))
    // Workspace values are asked for with a null file and language.
    assertEquals(listOf("a.b"), Workspace.ExecuteCommandSupportedNames.getValue(store, null, null))
    assertEquals("**/*.kt", Workspace.WillRenameFiles.getValue(store, null, null)?.filters?.single()?.pattern?.glob)

    // Range as an options object and an explicit false for full.
    val rangeOnly = store("""{"semanticTokensProvider": {"legend": {"tokenTypes": [], "tokenModifiers": []}, "full": false, "range": {}}}""")
    assertTrue(TextDocument.SemanticTokensRange.isAvailable(rangeOnly, file, "kotlin"))
    assertFalse(TextDocument.SemanticTokensFull.isAvailable(rangeOnly, file, "kotlin"))
  }

  @Test
  fun `dynamic registrations are followed until unregistered`() {
    val store = store("{}")
    val kotlinFile = file("Main.kt")
    val javaFile = file("Main.java")
    // The store has no static textDocumentSync. The didOpen registration alone makes SendOpenClose
    // available, because ServerRequests.TextSync.didOpen maps a registration to options with
    // openClose true.
    store.register("""[{"id": "f", "method": "textDocument/formatting", "registerOptions": {"documentSelector": [{"language": "kotlin"}]}},
      {"id": "o", "method": "textDocument/didOpen", "registerOptions": {"documentSelector": [{"language": "kotlin"}]}}]""")
    assertTrue(TextDocument.Formatting.isAvailable(store, kotlinFile, "kotlin"))
    // The selector sets only a language, so the java language id fails it whatever the file is.
    assertFalse(TextDocument.Formatting.isAvailable(store, javaFile, "java"))
    assertTrue(TextSync.SendOpenClose.isAvailable(store, kotlinFile, "kotlin"))

    // Unregistration is matched by id under its method. Afterwards formatting has no options left,
    // so the feature becomes unavailable.
    store.unregister(Unregistration("f", "textDocument/formatting"))
    assertFalse(TextDocument.Formatting.isAvailable(store, kotlinFile, "kotlin"))
  }

  @Test
  fun `document selectors match by pattern, scheme and language`() {
    val store = store("{}")
    val kotlinFile = file("Main.kt")
    val javaFile = file("Main.java")
    // Each registration sets one filter field, so each case checks one kind of match on its own.
    store.register("""[{"id": "h", "method": "textDocument/hover", "registerOptions": {"documentSelector": [{"pattern": "**/*.kt"}]}},
      {"id": "r", "method": "textDocument/references", "registerOptions": {"documentSelector": [{"scheme": "file"}]}},
      {"id": "d", "method": "textDocument/definition", "registerOptions": {"documentSelector": [{"scheme": "untitled"}]}},
      {"id": "s", "method": "textDocument/documentSymbol", "registerOptions": {"documentSelector": [{"language": "kotlin"}]}}]""")
    assertTrue(TextDocument.Hover.isAvailable(store, kotlinFile, "kotlin"))
    assertFalse(TextDocument.Hover.isAvailable(store, javaFile, "kotlin"))
    // The temporary files have the protocol "file", so a scheme filter of file accepts Main.java
    // and a filter of untitled rejects it.
    assertTrue(TextDocument.References.isAvailable(store, javaFile, "java"))
    assertFalse(TextDocument.GoToDefinition.isAvailable(store, javaFile, "java"))
    // Without a file, only a filter by language alone can match.
    assertTrue(TextDocument.DocumentSymbol.isAvailable(store, null, "kotlin"))
    assertFalse(TextDocument.Hover.isAvailable(store, null, "kotlin"))
  }

  @Test
  fun `registrations of several diagnostics, watched files and workspace folders`() {
    val store = store("{}")
    val file = file("Main.kt")
    // This diagnostic registration sets workspaceDiagnostics false, so the workspace diagnostic
    // feature stays unavailable. Nothing has registered didChangeWorkspaceFolders and the static
    // capabilities are empty, so that feature is unavailable too.
    store.register("""[{"id": "1", "method": "textDocument/diagnostic", "registerOptions": {"interFileDependencies": false, "workspaceDiagnostics": false}}]""")
    assertFalse(Workspace.Diagnostic.isAvailable(store, file, "kotlin"))
    assertFalse(Workspace.DidChangeWorkspaceFolders.isAvailable(store, null, null))

    // Registration 4 has no registerOptions. The store turns that into an empty JSON object, which
    // has no selector and so applies everywhere.
    store.register("""[{"id": "2", "method": "textDocument/diagnostic", "registerOptions": {"interFileDependencies": true, "workspaceDiagnostics": true}},
      {"id": "3", "method": "workspace/didChangeWatchedFiles", "registerOptions": {"watchers": [{"globPattern": "**/*.kt"}]}},
      {"id": "4", "method": "workspace/didChangeWorkspaceFolders"}]""")
    // getValue returns every diagnostic registration that applies, in registration order, id 1
    // then 2, so the flags read false then true. One workspace-capable registration is enough for
    // Workspace.Diagnostic.
    assertEquals(listOf(false, true), TextDocument.Diagnostic.getValue(store, file, "kotlin")?.map { it.isWorkspaceDiagnostics })
    assertTrue(Workspace.Diagnostic.isAvailable(store, file, "kotlin"))
    // globPattern is an Either whose left side holds the plain string form.
    assertEquals("**/*.kt", Workspace.DidChangeWatchedFiles.getValue(store, null, null)?.single()?.globPattern?.left)
    assertTrue(Workspace.DidChangeWorkspaceFolders.isAvailable(store, null, null))
  }

  @Test
  fun `open, close and save follow the form of the sync options`() {
    // Kind 0 means no sync, so open and close are not sent, while kind 1 implies them.
    assertFalse(TextSync.SendOpenClose.isAvailable(store("""{"textDocumentSync": 0}"""), null, null))
    assertTrue(TextSync.SendOpenClose.isAvailable(store("""{"textDocumentSync": 1}"""), null, null))
    // In the options form, openClose must be set explicitly: change 2 without it gives no open and
    // close. save true enables didSave but not including the text, which needs save as an object
    // with includeText.
    val saveAsBoolean = store("""{"textDocumentSync": {"change": 2, "save": true}}""")
    assertFalse(TextSync.SendOpenClose.isAvailable(saveAsBoolean, null, null))
    assertTrue(TextSync.DidSave.isAvailable(saveAsBoolean, null, null))
    assertFalse(TextSync.DidSaveDocumentIncludeText.isAvailable(saveAsBoolean, null, null))
    val saveOptions = store("""{"textDocumentSync": {"openClose": true, "save": {"includeText": true}}}""")
    assertTrue(TextSync.SendOpenClose.isAvailable(saveOptions, null, null))
    assertTrue(TextSync.DidSaveDocumentIncludeText.isAvailable(saveOptions, null, null))
  }
}
