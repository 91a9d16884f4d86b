/*
 * Checks DocumentUri conversions between files, documents, PSI files and URI strings over a
 * temporary directory. The round trip percent-encodes the file name, and missing or deleted files
 * yield null. Document versions come from the modification sequence or the stamp, and a URI's file
 * name is its decoded last segment.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.injected.editor.DocumentWindow
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class DocumentUriTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `round trip from a file to its URI and back`() {
    // The name holds a space and a plus, so both escapes are checked: the space becomes %20 and
    // the plus %2B.
    val path = Files.writeString(dir.resolve("a b+c.kt"), "fun main() {}")
    val file = VirtualFileManager.getInstance().findFileByUrl("file://$path")!!
    val uri = DocumentUri.of(file)
    assertEquals("file://$dir/a%20b%2Bc.kt", uri.uri)

    assertSame(file, uri.findLocalFile())
    assertEquals(dir.toString(), uri.findLocalParentDirectory()?.path)
    val project = object : Project {}
    assertSame(file, uri.findPsiFile(project)?.virtualFile)
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    assertSame(document, uri.findDocument(project))
    // Finding the document with or without a project returns the same instance, and converting
    // that document back gives an equal URI.
    assertSame(document, uri.findDocument())
    assertEquals(uri, DocumentUri.of(document))
    // The version of the versioned URI must equal lspVersionOf for the file's document.
    assertEquals(DocumentUri.lspVersionOf(document), DocumentUri.versioned(file)?.version)
  }

  @Test
  fun `missing and deleted files are not found`() {
    // ofLocalPath accepts a path that does not exist; only the lookup returns null.
    assertNull(DocumentUri.ofLocalPath(dir.resolve("missing.kt").toString()).findLocalFile())
    val path = Files.writeString(dir.resolve("gone.kt"), "")
    val uri = DocumentUri.of(VirtualFileManager.getInstance().findFileByUrl("file://$path")!!)
    // The file is deleted after the URI is made, so the URI remains but neither the file nor its
    // document can be found.
    Files.delete(path)
    assertNull(uri.findLocalFile())
    assertNull(uri.findDocument())
  }

  @Test
  fun `versions and documents without a file`() {
    val sequenced = object : DocumentEx {
      override val modificationStamp = 5L
      override val modificationSequence = 7
    }
    val stamped = object : Document {
      override val modificationStamp = Int.MAX_VALUE + 2L
    }
    // A DocumentEx reports its modification sequence, 7, not its stamp, 5.
    assertEquals(7, DocumentUri.lspVersionOf(sequenced))
    // A plain Document falls back to its stamp. Int.MAX_VALUE + 2 wraps to Int.MIN_VALUE + 1 when
    // narrowed to Int.
    assertEquals(Int.MIN_VALUE + 1, DocumentUri.lspVersionOf(stamped))
    // Documents with no file behind them, including an injected DocumentWindow, give no URI.
    assertNull(DocumentUri.of(stamped))
    assertNull(DocumentUri.of(object : DocumentWindow {
      override val modificationStamp = 1L
    }))
  }

  @Test
  fun `file name is what follows the last slash`() {
    assertEquals("Main a.kt", DocumentUri.of("file:///src/Main%20a.kt").getUriFileName())
    assertEquals("src", DocumentUri.of("file://src").getUriFileName())
    assertEquals("", DocumentUri.of("file:///src/").getUriFileName())
  }
}
