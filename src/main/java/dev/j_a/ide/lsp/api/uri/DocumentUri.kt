package dev.j_a.ide.lsp.api.uri

import com.intellij.injected.editor.DocumentWindow
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/**
 * Represents an LSP document URI, wrapping the raw URI string.
 *
 * This class provides methods to create [DocumentUri] instances from [VirtualFile]s
 * or raw URI strings, and to look up the matching local file.
 */
@JvmInline
value class DocumentUri
/**
 * Creates a [DocumentUri] instance from a raw string URI.
 *
 * @param uri The string representation of the URI.
 */
internal constructor(
  /** The underlying string representation of this [DocumentUri]. */
  val uri: String
) {

  /**
   * Find the [VirtualFile] corresponding to this [DocumentUri].
   *
   * @return The [VirtualFile] if it exists and is valid, or `null` otherwise.
   */
  @RequiresReadLock
  fun findLocalFile(): VirtualFile? {
    ThreadingAssertions.assertReadAccess()
    val url = VfsUtilCore.fixURLforIDEA(if (uri.contains("%")) URLDecoder.decode(this.uri.replace("+", "%2B"), StandardCharsets.UTF_8) else this.uri)
    val res = VirtualFileManager.getInstance().findFileByUrl(url) ?: return null
    // An invalid file is treated the same as a missing one.
    if (!res.isValid) {
      return null
    }
    return res
  }

  /**
   * Find the parent directory of the file this [DocumentUri] points to.
   *
   * @return The directory if it exists and is valid, or `null` otherwise.
   */
  @RequiresReadLock
  fun findLocalParentDirectory(): VirtualFile? {
    ThreadingAssertions.assertReadAccess()
    val url = VfsUtilCore.fixURLforIDEA(if (uri.contains("%")) URLDecoder.decode(this.uri.replace("+", "%2B"), StandardCharsets.UTF_8) else this.uri)
    val parentIdx = url.lastIndexOf('/')
    if (parentIdx == -1) return null
    val res = VirtualFileManager.getInstance().findFileByUrl(url.substring(0, parentIdx)) ?: return null
    if (!res.isValid) {
      return null
    }
    return res
  }

  /**
   * Find the [PsiFile] corresponding to this [DocumentUri] in the given `project`.
   *
   * @param project The project in which to look for the file.
   * @return The [PsiFile] if it exists, or `null` otherwise.
   */
  @RequiresReadLock
  fun findPsiFile(project: Project): PsiFile? {
    ThreadingAssertions.assertReadAccess()
    val file = findLocalFile()
      ?: return null
    return PsiManager.getInstance(project).findFile(file)
  }

  /**
   * Find the [com.intellij.openapi.editor.Document] corresponding
   * to this [DocumentUri] in the given `project`.
   *
   * @param project The project in which to look for the document.
   * @return The [Document] if it exists, or `null` otherwise.
   */
  @RequiresReadLock
  fun findDocument(project: Project): Document? {
    ThreadingAssertions.assertReadAccess()
    val psiFile = findPsiFile(project)
      ?: return null
    return psiFile.fileDocument
  }

  /**
   * Find the [com.intellij.openapi.editor.Document] corresponding
   * to this [DocumentUri].
   *
   * @return The [Document] if it exists, or `null` otherwise.
   */
  @RequiresReadLock
  fun findDocument(): Document? {
    ThreadingAssertions.assertReadAccess()
    val file = findLocalFile()
      ?: return null
    return FileDocumentManager.getInstance().getDocument(file)
  }

  fun getUriScheme(): String {
    val decoded = URLDecoder.decode(this.uri.replace("+", "%2B"), StandardCharsets.UTF_8)
    val idx = decoded.indexOf("://")
    // Requires a non-empty scheme before "://"; the assert only runs with assertions enabled.
    assert(idx > 0)
    return decoded.substring(0, idx)
  }

  fun getUriPath(): String {
    val decoded = URLDecoder.decode(this.uri.replace("+", "%2B"), StandardCharsets.UTF_8)
    val idx = decoded.indexOf("://")
    assert(idx > 0)
    return decoded.substring(idx + 3)
  }

  fun getUriFileName(): String {
    val idx = getUriPath().lastIndexOf('/')
    // No '/' returns the whole path; a trailing '/' yields an empty name.
    return if (idx == -1) getUriPath() else getUriPath().substring(idx + 1)
  }

  fun asIdentifier(): TextDocumentIdentifier {
    return TextDocumentIdentifier(uri)
  }

  fun versioned(version: Int): VersionedTextDocumentIdentifier {
    return VersionedTextDocumentIdentifier(uri, version)
  }

  companion object {
    @JvmStatic
    fun lspVersionOf(document: Document): Int {
      // The Long modification stamp is narrowed to Int because LSP versions are integers; only the
      // low 32 bits are kept.
      return if (document is DocumentEx) document.modificationSequence else document.modificationStamp.toInt()
    }

    fun of(uri: String): DocumentUri {
      return DocumentUri(uri)
    }

    fun of(identifier: TextDocumentIdentifier): DocumentUri {
      return DocumentUri(identifier.uri)
    }

    fun ofLocalPath(path: String): DocumentUri {
      return of("file://" + path)
    }

    /**
     * Converts a [Document] to an [DocumentUri]. Returns `null` if the document is not associated with a [VirtualFile].
     *
     * @param document to get the [DocumentUri] for
     * @return the corresponding [DocumentUri] or `null` if no [VirtualFile] is associated with the document.
     */
    @RequiresReadLock
    fun of(document: Document): DocumentUri? {
      // Checked before the read-access assertion, so injected documents return null without
      // needing a read lock.
      if (document is DocumentWindow) {
        // Injected code is not a real file
        return null
      }
      ThreadingAssertions.assertReadAccess()
      val file = FileDocumentManager.getInstance().getFile(document)
        ?: return null
      return of(file)
    }

    /**
     * Converts a [PsiFile] to an [DocumentUri]. Returns `null` if the file is no longer valid or not associated with a [VirtualFile].
     *
     * @param file to get the [DocumentUri] for
     * @return the corresponding [DocumentUri] or `null` if the file is invalid or has no [VirtualFile].
     */
    @RequiresReadLock
    fun of(file: PsiFile): DocumentUri? {
      ThreadingAssertions.assertReadAccess()
      if (!file.isValid) return null
      val vFile = file.virtualFile
        ?: return null
      return of(vFile)
    }

    /**
     * Converts a [VirtualFileUrl] to an [DocumentUri].
     *
     * @param fileUrl to get the [DocumentUri] for
     * @return the corresponding [DocumentUri]
     */
    fun of(fileUrl: VirtualFileUrl): DocumentUri {
      return of(fileUrl.url)
    }

    /**
     * Converts a [VirtualFile] to an [DocumentUri].
     *
     * @param file to get the [DocumentUri] for
     * @return the corresponding [DocumentUri]
     */
    fun of(file: VirtualFile): DocumentUri {
      // Only checked when assertions are enabled.
      assert(file.isValid)
      var path = file.path
      // The length check requires something after the drive, e.g. "C:/x" becomes "c:/x" while
      // "C:/" is left as is.
      if (
        SystemInfo.isWindows
        && file.isInLocalFileSystem
        && path.length > 3
        && path[0].isLetter()
        && path[1] == ':'
      ) {
        // Lower-case the Windows drive letter
        path = path[0].lowercaseChar() + path.substring(1)
      }
      return try {
        // A URI path must begin with '/', which a Windows drive path does not.
        val fileUri = URI(file.fileSystem.protocol, "", if (path.startsWith("/")) path else "/$path", null)
        DocumentUri(fileUri.toASCIIString().replace("+", "%2B"))
      } catch (e: URISyntaxException) {
        Logger.getInstance(DocumentUri.Companion::class.java)
          .warn("Failed to convert $file into LSP DocumentUri", e)
        // The fallback is the bare path with no scheme and no encoding.
        DocumentUri(file.path)
      }
    }

    /**
     * Converts a [VirtualFile] to a [VersionedTextDocumentIdentifier].
     *
     * @param file to get the [DocumentUri] for
     * @return the corresponding [VersionedTextDocumentIdentifier] or `null` if the [file] has no associated [Document].
     */
    @RequiresReadLock
    fun versioned(file: VirtualFile): VersionedTextDocumentIdentifier? {
      ThreadingAssertions.assertReadAccess()
      val document = FileDocumentManager.getInstance().getDocument(file)
        ?: return null
      return versioned(file, document)
    }

    /**
     * Converts a [VirtualFile] to a [VersionedTextDocumentIdentifier] using the version of the given document.
     *
     * @param file to get the [DocumentUri] for
     * @param document The document whose version is used.
     * @return the corresponding [VersionedTextDocumentIdentifier]
     */
    fun versioned(file: VirtualFile, document: Document): VersionedTextDocumentIdentifier {
      // The version comes from the given document, which is expected to belong to file.
      return of(file).versioned(lspVersionOf(document))
    }
  }
}
