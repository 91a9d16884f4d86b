// Stand-in for the IntelliJ Platform API, which the IDE provides at run time: only the members
// that this project calls, with plain behaviour over the local file system.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Gives one document for each existing file, its text read from disk, and the file of a document.
 */
class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, FileDocument>()

  fun getDocument(file: VirtualFile): Document? {
    if (!file.isValid) return null
    // Text read once, never reloaded, unlike IntelliJ after external changes.
    return documents.computeIfAbsent(file) { FileDocument(it, it.readText(), System.currentTimeMillis()) }
  }

  fun getFile(document: Document): VirtualFile? = (document as? FileDocument)?.file

  private class FileDocument(val file: VirtualFile, val text: String, override val modificationStamp: Long) : Document

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
