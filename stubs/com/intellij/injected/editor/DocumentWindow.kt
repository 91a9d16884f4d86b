// Stand-in for the IntelliJ Platform API, which the IDE provides at run time: only the members
// that this project calls, with plain behaviour over the local file system.
package com.intellij.injected.editor

import com.intellij.openapi.editor.Document

/**
 * A document of code injected into another file.
 */
interface DocumentWindow : Document
