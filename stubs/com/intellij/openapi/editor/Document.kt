// Stand-in for the IntelliJ Platform API, which the IDE provides at run time: only the members
// that this project calls, with plain behaviour over the local file system.
package com.intellij.openapi.editor

/**
 * The text of a file as the IDE edits it.
 */
interface Document {
  val modificationStamp: Long
}
