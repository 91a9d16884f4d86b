// Stand-in for the IntelliJ Platform API, which the IDE provides at run time: only the members
// that this project calls, with plain behaviour over the local file system.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiManager private constructor() {
  /**
   * A new PsiFile on each call, unlike IntelliJ, which gives a cached one.
   */
  fun findFile(file: VirtualFile): PsiFile? = if (file.isValid) PsiFile(file) else null

  companion object {
    private val instance = PsiManager()

    @JvmStatic
    fun getInstance(@Suppress("UNUSED_PARAMETER") project: Project): PsiManager = instance
  }
}
