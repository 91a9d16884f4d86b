// Stand-in for the IntelliJ Platform API, which the IDE provides at run time: only the members
// that this project calls, with plain behaviour over the local file system.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

/**
 * The parsed view of a file; its document is the one [FileDocumentManager] gives for the file.
 */
class PsiFile internal constructor(val virtualFile: VirtualFile) {
  val isValid: Boolean get() = virtualFile.isValid
  val fileDocument: Document get() = FileDocumentManager.getInstance().getDocument(virtualFile)!!
}
