/*
 * Defines a catalog of checks that tell whether a language server supports an LSP feature for a
 * given file and language id, or that return the option value behind that feature. Each entry is
 * built by feature or featureWithResult from a lambda over a ServerCapabilitiesStore. Most lambdas
 * call get with a ServerRequests key, then findOptionsForFile or findAllOptionsForFile with the
 * caller's file and languageId. Boolean entries compare nullable results with true or test them
 * against null, so a missing option always gives false. Nothing is cached: every isAvailable or
 * getValue call runs its lookup again against the store it is given.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.CodeActionRegistrationOptions
import org.eclipse.lsp4j.DiagnosticRegistrationOptions
import org.eclipse.lsp4j.DocumentOnTypeFormattingRegistrationOptions
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.SemanticTokensLegend
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions

/**
 * The members are only reached from outside through the nested objects, so the suppression keeps
 * entries that nothing references yet from being flagged.
 */
@Suppress("unused")
object ServerFeatures {
  /**
   * Text synchronization checks. Every entry except the two kind checks reads the options found
   * for the didOpen request. That value is either a bare sync kind (left) or an options object
   * (right), and only the options object has willSave, save and willSaveWaitUntil, so a bare kind
   * makes those checks false.
   */
  object TextSync {
    /**
     * These two compare the server's declared change kind with a fixed kind through
     * TextSyncFeature, and ignore file and languageId.
     */
    val IncrementalTextDocumentSync: ServerFeature = TextSyncFeature(TextDocumentSyncKind.Incremental)
    val FullTextDocumentSync: ServerFeature = TextSyncFeature(TextDocumentSyncKind.Full)
    /**
     * Open and close notifications count as supported when a bare kind is anything but None, or
     * when the options object sets openClose to true. A null openClose counts as false.
     */
    val SendOpenClose: ServerFeature = feature { capabilities, file, languageId ->
      val featureOption = capabilities.get(ServerRequests.TextSync.didOpen).findOptionsForFile(file, languageId)

      when {
        featureOption == null -> false
        featureOption.isLeft -> featureOption.left != TextDocumentSyncKind.None
        featureOption.isRight -> featureOption.right.openClose == true
        else -> false
      }
    }
    val WillSaveDocument: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextSync.didOpen).findOptionsForFile(file, languageId)?.right?.willSave == true
    }
    /**
     * This only tests that the options object has a non-null save entry; whatever that entry holds
     * is not inspected.
     */
    val DidSave: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextSync.didOpen).findOptionsForFile(file, languageId)?.right?.save != null
    }
    /**
     * includeText is read only from the save options object on the right side of save, so a save
     * entry given as a plain boolean yields false.
     */
    val DidSaveDocumentIncludeText: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextSync.didOpen).findOptionsForFile(file, languageId)?.right?.save?.right?.includeText == true
    }
    val WillSaveWaitUntilTextDocument: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextSync.didOpen).findOptionsForFile(file, languageId)?.right?.willSaveWaitUntil == true
    }
  }

  object TextDocument {
    /**
     * The registration options are returned unchanged, or null when none are found for this file
     * and language.
     */
    val CodeAction: ServerFeatureWithValue<CodeActionRegistrationOptions?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.codeAction).findOptionsForFile(file, languageId)
    }
    /**
     * resolveProvider is nullable; comparing with true maps both null and false to unsupported.
     */
    val CodeActionResolve: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.codeAction).findOptionsForFile(file, languageId)?.resolveProvider == true
    }
    val CodeLens: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.codeLens).findOptionsForFile(file, languageId) != null
    }
    val Completion: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.completion).findOptionsForFile(file, languageId) != null
    }
    val CompletionResolveItem: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.completion).findOptionsForFile(file, languageId)?.resolveProvider == true
    }
    /**
     * Each trigger string is reduced to its first character, empty strings are dropped by
     * getOrNull, and duplicates collapse in the set. For example, [".", "::", ""] becomes {'.',
     * ':'}. The result is null, not an empty set, when no completion options or no trigger list
     * exist.
     */
    val CompletionTriggerCharacters: ServerFeatureWithValue<Set<Char>?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.completion).findOptionsForFile(file, languageId)?.triggerCharacters?.mapNotNull { it.getOrNull(0) }?.toSet()
    }
    val DocumentHighlight: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.documentHighlight).findOptionsForFile(file, languageId) != null
    }
    val DocumentSymbol: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.documentSymbol).findOptionsForFile(file, languageId) != null
    }
    val DocumentColor: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.documentColor).findOptionsForFile(file, languageId) != null
    }
    val DocumentLink: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.documentLink).findOptionsForFile(file, languageId) != null
    }
    /**
     * findAllOptionsForFile yields a list of every matching diagnostic registration rather than a
     * single one; null passes through unchanged.
     */
    val Diagnostic: ServerFeatureWithValue<List<DiagnosticRegistrationOptions>?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.diagnostic).findAllOptionsForFile(file, languageId)
    }
    val Folding: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.foldingRange).findOptionsForFile(file, languageId) != null
    }
    val Formatting: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.formatting).findOptionsForFile(file, languageId) != null
    }
    val RangeFormatting: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.rangeFormatting).findOptionsForFile(file, languageId) != null
    }
    val OnTypeFormatting: ServerFeatureWithValue<DocumentOnTypeFormattingRegistrationOptions?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.onTypeFormatting).findOptionsForFile(file, languageId)
    }
    val Hover: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.hover).findOptionsForFile(file, languageId) != null
    }
    val Implementation: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.implementation).findOptionsForFile(file, languageId) != null
    }
    val InlayHint: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.inlayHint).findOptionsForFile(file, languageId) != null
    }
    val InlayHintResolve: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.inlayHint).findOptionsForFile(file, languageId)?.resolveProvider == true
    }
    val References: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.references).findOptionsForFile(file, languageId) != null
    }
    val SelectionRange: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.selectionRange).findOptionsForFile(file, languageId) != null
    }
    val SignatureHelp: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.signatureHelp).findOptionsForFile(file, languageId) != null
    }
    val GoToDefinition: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.definition).findOptionsForFile(file, languageId) != null
    }
    val TypeHierarchyPrepare: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.typeHierarchyPrepare).findOptionsForFile(file, languageId) != null
    }
    val CallHierarchyPrepare: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.callHierarchyPrepare).findOptionsForFile(file, languageId) != null
    }
    val SemanticTokens: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.semanticTokens).findOptionsForFile(file, languageId) != null
    }
    /**
     * Returns only the legend from the semantic tokens options, or null when no options are found.
     */
    val SemanticTokensLegend: ServerFeatureWithValue<SemanticTokensLegend?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.semanticTokens).findOptionsForFile(file, languageId)?.legend
    }
    /**
     * range is an Either: a left boolean is used as is, while any non-null right-side object
     * counts as support. For example, forLeft(false) gives false, and an empty range object on the
     * right gives true.
     */
    val SemanticTokensRange: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.semanticTokens).findOptionsForFile(file, languageId)?.range?.let { if (it.isLeft) it.left else it.right != null } == true
    }
    /**
     * Same rule as the range check, applied to full. For example, full set to forLeft(true) makes
     * this true.
     */
    val SemanticTokensFull: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.semanticTokens).findOptionsForFile(file, languageId)?.full?.let { if (it.isLeft) it.left else it.right != null } == true
    }
    /**
     * delta exists only on the right-side object of full, so full given as forLeft(true) makes
     * Full true but Delta false.
     */
    val SemanticTokensDelta: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.semanticTokens).findOptionsForFile(file, languageId)?.full?.right?.delta == true
    }
    val TypeDefinition: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.typeDefinition).findOptionsForFile(file, languageId) != null
    }
    val Rename: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.rename).findOptionsForFile(file, languageId) != null
    }
    /**
     * Rename support alone is not enough; prepareProvider must be explicitly true.
     */
    val PrepareRename: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.rename).findOptionsForFile(file, languageId)?.prepareProvider == true
    }
    val LinkedEditingRange: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.linkedEditingRange).findOptionsForFile(file, languageId) != null
    }
  }

  object Workspace {
    /**
     * This reuses the text document diagnostic registrations and is true when at least one of them
     * has isWorkspaceDiagnostics set. A null or empty list gives false.
     */
    val Diagnostic: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.TextDocument.diagnostic).findAllOptionsForFile(file, languageId)?.any { it.isWorkspaceDiagnostics } == true
    }
    /**
     * Only requires the commands list to be non-null, so a server declaring an empty command list
     * still counts as supporting the command.
     */
    val ExecuteCommand: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.Workspace.executeCommand).findOptionsForFile(file, languageId)?.commands != null
    }
    val ExecuteCommandSupportedNames: ServerFeatureWithValue<List<String>?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.Workspace.executeCommand).findOptionsForFile(file, languageId)?.commands
    }
    val DidChangeWatchedFiles: ServerFeatureWithValue<List<FileSystemWatcher>?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.Workspace.didChangeWatchedFiles).findOptionsForFile(file, languageId)?.watchers
    }
    /**
     * supported must be explicitly true; a null value counts as unsupported.
     */
    val WorkspaceFolders: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.Workspace.workspaceFolders).findOptionsForFile(file, languageId)?.supported == true
    }
    /**
     * changeNotifications is an Either whose right side is a boolean. Only an explicit true there
     * counts for the static case, so a value on the left side does not satisfy this first check.
     */
    val DidChangeWorkspaceFolders: ServerFeature = feature { capabilities, file, languageId ->
      val workspaceFoldersOptions = capabilities.get(ServerRequests.Workspace.workspaceFolders).findOptionsForFile(file, languageId)
      val didChangeOptions = capabilities.get(ServerRequests.Workspace.didChangeWorkspaceFolders).findOptionsForFile(file, languageId)
      val supportsChangeNotifications = workspaceFoldersOptions?.changeNotifications?.right == true

      // Supported either statically via the workspace folders options or by a dynamic registration
      supportsChangeNotifications || didChangeOptions != null
    }
    val WorkspaceSymbol: ServerFeature = feature { capabilities, file, languageId ->
      capabilities.get(ServerRequests.Workspace.symbol).findOptionsForFile(file, languageId) != null
    }
    /**
     * Each file operation entry returns its options whole, or null. This lets callers apply the
     * filters themselves instead of getting a yes or no answer.
     */
    val WillCreateFiles: ServerFeatureWithValue<FileOperationOptions?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.Workspace.willCreateFiles).findOptionsForFile(file, languageId)
    }
    val DidCreateFiles: ServerFeatureWithValue<FileOperationOptions?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.Workspace.didCreateFiles).findOptionsForFile(file, languageId)
    }
    val WillDeleteFiles: ServerFeatureWithValue<FileOperationOptions?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.Workspace.willDeleteFiles).findOptionsForFile(file, languageId)
    }
    val DidDeleteFiles: ServerFeatureWithValue<FileOperationOptions?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.Workspace.didDeleteFiles).findOptionsForFile(file, languageId)
    }
    val WillRenameFiles: ServerFeatureWithValue<FileOperationOptions?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.Workspace.willRenameFiles).findOptionsForFile(file, languageId)
    }
    val DidRenameFiles: ServerFeatureWithValue<FileOperationOptions?> = featureWithResult { capabilities, file, languageId ->
      capabilities.get(ServerRequests.Workspace.didRenameFiles).findOptionsForFile(file, languageId)
    }
  }

  /**
   * Wraps a predicate lambda as a ServerFeature. The lambda runs on every isAvailable call with
   * the caller's arguments passed straight through, and file and languageId may be null.
   */
  private fun feature(isAvailableCondition: (capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?) -> Boolean): ServerFeature {
    return object : ServerFeature {
      override fun isAvailable(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): Boolean =
        isAvailableCondition(capabilities, file, languageId)
    }
  }

  /**
   * Wraps a value-extracting lambda as a ServerFeatureWithValue. The type argument T carries the
   * nullability of the extracted value, so entries declare T as nullable when the options may be
   * missing.
   */
  private fun <T> featureWithResult(extractValue: (capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?) -> T): ServerFeatureWithValue<T> {
    return object : ServerFeatureWithValue<T> {
      override fun getValue(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): T =
        extractValue(capabilities, file, languageId)
    }
  }

  /**
   * Matches the statically declared sync kind against supported. Dynamic registrations, the file
   * and the languageId play no part here.
   */
  private class TextSyncFeature(val supported: TextDocumentSyncKind) : ServerFeature {
    override fun isAvailable(
      capabilities: ServerCapabilitiesStore,
      file: VirtualFile?,
      languageId: String?
    ): Boolean {
      // The static sync capability is either a bare kind or a full options object
      val featureOption = capabilities.staticCapabilities.textDocumentSync?.get()

      // When the options object is declared, its change field is compared. For example, options
      // with change set to Incremental satisfy the Incremental entry and fail the Full entry, and
      // a bare Full kind satisfies only Full. No declaration at all falls to false.
      return when (featureOption) {
        is TextDocumentSyncKind -> featureOption == supported
        is TextDocumentSyncOptions -> featureOption.change == supported
        else -> false
      }
    }
  }
}
