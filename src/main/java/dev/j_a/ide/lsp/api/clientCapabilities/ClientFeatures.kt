/*
 * Defines a catalog of client feature flags, each a ClientFeature built from a predicate over
 * LSP4J ClientCapabilities and grouped by area: text document requests, sync notifications,
 * workspace operations and window progress. Each flag is built once, when its nested object is
 * first accessed, by wrapping its lambda in ConditionalClientFeature with an optional debug name.
 * Every predicate uses safe calls, so a missing capability section yields false instead of
 * throwing.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

object ClientFeatures {
    // region Utils
    private fun feature(debugName: String? = null, condition: (ClientCapabilities) -> Boolean): ClientFeature =
        ConditionalClientFeature(condition, debugName)
    // endregion

    object TextDocument {
        val CodeAction = feature("CodeAction") { it.textDocument?.codeAction != null }
        // Uses the same check as CodeAction, so it is on whenever the client declares any
        // codeAction capability.
        val OptimizeImportsCodeAction =
            feature("OptimizeImportsCodeAction") { it.textDocument?.codeAction != null }
        val CodeActionResolve =
            feature("CodeActionResolve") { it.textDocument?.codeAction?.resolveSupport != null }
        val CodeLens = feature("CodeLens") { it.textDocument?.codeLens != null }
        val Completion = feature("Completion") { it.textDocument?.completion != null }
        // True only if the client lists "documentation" among completion item resolve properties;
        // a null at any step falls through the elvis to false.
        val CompletionResolveDocumentation =
            feature("CompletionResolveDocumentation") { it.textDocument?.completion?.completionItem?.resolveSupport?.properties?.contains("documentation") ?: false }
        val Diagnostics = feature("Diagnostics") { it.textDocument?.diagnostic != null }
        val DocumentColor = feature("DocumentColor") { it.textDocument?.colorProvider != null }
        val DocumentHighlight = feature("DocumentHighlight") { it.textDocument?.documentHighlight != null }
        val DocumentSymbol = feature { it.textDocument?.documentSymbol != null }
        val DocumentLink = feature { it.textDocument?.documentLink != null }
        val Folding = feature { it.textDocument?.foldingRange != null }
        val Formatting = feature { it.textDocument?.formatting != null }
        val RangeFormatting = feature { it.textDocument?.rangeFormatting != null }
        val OnTypeFormatting = feature { it.textDocument?.onTypeFormatting != null }
        val Implementation = feature { it.textDocument?.implementation != null }
        val InlayHint = feature { it.textDocument?.inlayHint != null }
        // Needs a non-empty properties list, so an empty list counts as unsupported, unlike
        // CodeActionResolve, which only needs resolveSupport to be present.
        val InlayHintResolve = feature { it.textDocument?.inlayHint?.resolveSupport?.properties?.isNotEmpty() == true }
        val References = feature { it.textDocument?.references != null }
        val SelectionRange = feature { it.textDocument?.selectionRange != null }
        val SignatureHelp = feature { it.textDocument?.signatureHelp != null }
        val GoToDefinition = feature { it.textDocument?.definition != null }
        val TypeHierarchy = feature { it.textDocument?.typeHierarchy != null }
        val CallHierarchy = feature { it.textDocument?.callHierarchy != null }
        val Hover = feature { it.textDocument?.hover != null }
        val SemanticTokens = feature { it.textDocument?.semanticTokens != null }
        // full is an Either; only the right-hand options object carries delta, so a client that
        // sent a plain boolean for full gets false here.
        val SemanticTokensDelta =
            feature { it.textDocument?.semanticTokens?.requests?.full?.right?.delta == true }
        val TypeDefinition = feature("TypeDefinition") { it.textDocument?.typeDefinition != null }
        val Rename = feature("Rename") { it.textDocument?.rename != null }
        val LinkedEditingRanges = feature("LinkedEditingRanges") { it.textDocument?.linkedEditingRange != null }
    }

    object TextSync {
        /**
         * The sync flags are nullable Booleans, and comparing with true treats null as
         * unsupported.
         */
        val WillSaveDocument =
            feature("WillSaveDocument") { it.textDocument?.synchronization?.willSave == true }
        val DidSave = feature("DidSave") { it.textDocument?.synchronization?.didSave == true }
    }

    object Workspace {
        val Diagnostics = feature { it.workspace?.diagnostics != null }
        val WorkspaceSymbol = feature { it.workspace?.symbol != null }
        /**
         * Each file operation needs its own flag set to true; a fileOperations section with that
         * field null leaves the feature off.
         */
        val WillCreateFiles = feature { it.workspace?.fileOperations?.willCreate == true }
        val DidCreateFiles = feature { it.workspace?.fileOperations?.didCreate == true }
        val WillDeleteFiles = feature { it.workspace?.fileOperations?.willDelete == true }
        val DidDeleteFiles = feature { it.workspace?.fileOperations?.didDelete == true }
        val WillRenameFiles = feature { it.workspace?.fileOperations?.willRename == true }
        val DidRenameFiles = feature { it.workspace?.fileOperations?.didRename == true }
    }

    object Window {
        /**
         * On only when the client explicitly sets window.workDoneProgress to true.
         */
        val WorkDoneProgressCreate = feature { it.window?.workDoneProgress == true }
    }
}
