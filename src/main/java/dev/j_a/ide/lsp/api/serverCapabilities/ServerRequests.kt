package dev.j_a.ide.lsp.api.serverCapabilities

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.lang.reflect.Type

/**
 * A request or notification that a server may support, with the type of its options.
 *
 * @property method The LSP method that dynamic registrations name, or null for options that exist
 * only in the static capabilities.
 * @property optionsType The type that static and registered options are converted to.
 * @property staticOptions Reads the options from the static capabilities: null or false when the
 * server lacks them, true for options with no fields, else an options object or an Either of those.
 * @property registeredOptions Makes the options of a dynamic registration from its registerOptions
 * JSON; null converts that JSON to [optionsType].
 */
class ServerRequest<T : Any> internal constructor(
  val method: String?,
  internal val optionsType: Type,
  internal val staticOptions: (ServerCapabilities) -> Any?,
  internal val registeredOptions: ((JsonElement) -> T)?
)

/**
 * The requests and notifications whose support [ServerFeatures] looks up in a
 * [ServerCapabilitiesStore].
 */
object ServerRequests {
  /**
   * The anonymous TypeToken keeps T's generic arguments, such as both sides of an Either, for
   * Gson. Without staticOptions only registrations count.
   */
  private inline fun <reified T : Any> request(
    method: String?,
    noinline staticOptions: (ServerCapabilities) -> Any? = { null },
    noinline registeredOptions: ((JsonElement) -> T)? = null
  ): ServerRequest<T> = ServerRequest(method, object : TypeToken<T>() {}.type, staticOptions, registeredOptions)

  object TextSync {
    /**
     * Statically the server's textDocumentSync; a dynamic registration means open and close
     * notifications for the documents it selects.
     */
    val didOpen = request<Either<TextDocumentSyncKind, TextDocumentSyncOptions>>("textDocument/didOpen", { it.textDocumentSync }) {
      // Ignores the registration's JSON: any didOpen registration means open and close for the
      // documents it selects.
      Either.forRight(TextDocumentSyncOptions().apply { openClose = true })
    }
  }

  object TextDocument {
    /**
     * Static providers may be a boolean, an options object or an Either of them;
     * ServerCapabilitiesStore unwraps them and converts the object to the registration options
     * type, so fields the static form lacks stay null.
     */
    val codeAction = request<CodeActionRegistrationOptions>("textDocument/codeAction", { it.codeActionProvider })
    val codeLens = request<CodeLensRegistrationOptions>("textDocument/codeLens", { it.codeLensProvider })
    val completion = request<CompletionRegistrationOptions>("textDocument/completion", { it.completionProvider })
    val documentHighlight = request<DocumentHighlightRegistrationOptions>("textDocument/documentHighlight", { it.documentHighlightProvider })
    val documentSymbol = request<DocumentSymbolRegistrationOptions>("textDocument/documentSymbol", { it.documentSymbolProvider })
    val documentColor = request<ColorProviderOptions>("textDocument/documentColor", { it.colorProvider })
    val documentLink = request<DocumentLinkRegistrationOptions>("textDocument/documentLink", { it.documentLinkProvider })
    val diagnostic = request<DiagnosticRegistrationOptions>("textDocument/diagnostic", { it.diagnosticProvider })
    val foldingRange = request<FoldingRangeProviderOptions>("textDocument/foldingRange", { it.foldingRangeProvider })
    val formatting = request<DocumentFormattingRegistrationOptions>("textDocument/formatting", { it.documentFormattingProvider })
    val rangeFormatting = request<DocumentRangeFormattingRegistrationOptions>("textDocument/rangeFormatting", { it.documentRangeFormattingProvider })
    val onTypeFormatting = request<DocumentOnTypeFormattingRegistrationOptions>("textDocument/onTypeFormatting", { it.documentOnTypeFormattingProvider })
    val hover = request<HoverRegistrationOptions>("textDocument/hover", { it.hoverProvider })
    val implementation = request<ImplementationRegistrationOptions>("textDocument/implementation", { it.implementationProvider })
    val inlayHint = request<InlayHintRegistrationOptions>("textDocument/inlayHint", { it.inlayHintProvider })
    val references = request<ReferenceRegistrationOptions>("textDocument/references", { it.referencesProvider })
    val selectionRange = request<SelectionRangeRegistrationOptions>("textDocument/selectionRange", { it.selectionRangeProvider })
    val signatureHelp = request<SignatureHelpRegistrationOptions>("textDocument/signatureHelp", { it.signatureHelpProvider })
    val definition = request<DefinitionRegistrationOptions>("textDocument/definition", { it.definitionProvider })
    val typeHierarchyPrepare = request<TypeHierarchyRegistrationOptions>("textDocument/prepareTypeHierarchy", { it.typeHierarchyProvider })
    val callHierarchyPrepare = request<CallHierarchyRegistrationOptions>("textDocument/prepareCallHierarchy", { it.callHierarchyProvider })
    /**
     * Registrations name this method, not the full, delta or range requests.
     */
    val semanticTokens = request<SemanticTokensWithRegistrationOptions>("textDocument/semanticTokens", { it.semanticTokensProvider })
    val typeDefinition = request<TypeDefinitionRegistrationOptions>("textDocument/typeDefinition", { it.typeDefinitionProvider })
    /**
     * Registered options are read as RenameOptions too; their documentSelector still applies,
     * since matching reads the JSON.
     */
    val rename = request<RenameOptions>("textDocument/rename", { it.renameProvider })
    val linkedEditingRange = request<LinkedEditingRangeRegistrationOptions>("textDocument/linkedEditingRange", { it.linkedEditingRangeProvider })
  }

  object Workspace {
    val executeCommand = request<ExecuteCommandRegistrationOptions>("workspace/executeCommand", { it.executeCommandProvider })
    /** Only ever registered dynamically. */
    val didChangeWatchedFiles = request<DidChangeWatchedFilesRegistrationOptions>("workspace/didChangeWatchedFiles")
    /** Only ever declared statically. */
    val workspaceFolders = request<WorkspaceFoldersOptions>(null, { it.workspace?.workspaceFolders })
    /** Only ever registered dynamically, and with no options of its own. */
    val didChangeWorkspaceFolders = request<Any>("workspace/didChangeWorkspaceFolders")
    val symbol = request<WorkspaceSymbolRegistrationOptions>("workspace/symbol", { it.workspaceSymbolProvider })
    /**
     * A server without a workspace section or fileOperations has no static options here.
     */
    val willCreateFiles = request<FileOperationOptions>("workspace/willCreateFiles", { it.workspace?.fileOperations?.willCreate })
    val didCreateFiles = request<FileOperationOptions>("workspace/didCreateFiles", { it.workspace?.fileOperations?.didCreate })
    val willDeleteFiles = request<FileOperationOptions>("workspace/willDeleteFiles", { it.workspace?.fileOperations?.willDelete })
    val didDeleteFiles = request<FileOperationOptions>("workspace/didDeleteFiles", { it.workspace?.fileOperations?.didDelete })
    val willRenameFiles = request<FileOperationOptions>("workspace/willRenameFiles", { it.workspace?.fileOperations?.willRename })
    val didRenameFiles = request<FileOperationOptions>("workspace/didRenameFiles", { it.workspace?.fileOperations?.didRename })
  }
}
