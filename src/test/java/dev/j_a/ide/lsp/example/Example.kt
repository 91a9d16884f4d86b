/*
 * Command-line demo that builds a ServerCapabilitiesStore from an initialize result file and
 * optionally adds registrations from a second file. For one source file it prints the URI, the
 * path found back from that URI, and each server feature's availability with its value. Features
 * are found by reflection over the declared fields of the three ServerFeatures groups.
 */
package dev.j_a.ide.lsp.example

import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatureWithValue
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Shows what a language server supports for one source file, as a plug-in would ask it: from the
 * server's initialize result and, where given, the params of a client/registerCapability request.
 */
fun main(args: Array<String>) {
  if (args.size < 3) {
    System.err.println("usage: <initialize-result.json> <source file> <languageId> [<registration-params.json>]")
    // Exit code 2 marks wrong usage, and 1 marks a source file that cannot be found.
    exitProcess(2)
  }
  // Destructuring takes the first three arguments; the optional fourth is read below with
  // getOrNull.
  val (initializeResult, source, languageId) = args
  val gson = MessageJsonHandler(emptyMap()).gson
  val result = gson.fromJson(Files.readString(Path.of(initializeResult)), InitializeResult::class.java)
  val store = ServerCapabilitiesStore(result.capabilities)
  // Registrations are added before any lookup, so the printed availability reflects them as well
  // as the static capabilities.
  args.getOrNull(3)?.let { params ->
    gson.fromJson(Files.readString(Path.of(params)), RegistrationParams::class.java).registrations.forEach(store::register)
  }
  // The path is made absolute before it is put into the file URL.
  val file = VirtualFileManager.getInstance().findFileByUrl("file://" + Path.of(source).toAbsolutePath())
  if (file == null) {
    System.err.println("no such file: $source")
    exitProcess(1)
  }

  val uri = DocumentUri.of(file)
  println("uri: ${uri.uri}")
  println("path back: ${uri.findLocalFile()?.path}")
  for (group in listOf(ServerFeatures.TextSync, ServerFeatures.TextDocument, ServerFeatures.Workspace)) {
    // Only fields typed as a ServerFeature are read, and access is forced before each read.
    for (field in group.javaClass.declaredFields.filter { ServerFeature::class.java.isAssignableFrom(it.type) }) {
      field.isAccessible = true
      val feature = field.get(group) as ServerFeature
      // A plain feature prints only true or false. A feature with a value also prints that value
      // as JSON, and a null value prints nothing after the flag.
      val value = (feature as? ServerFeatureWithValue<*>)?.getValue(store, file, languageId)
      val shown = if (value == null) "" else " " + gson.toJson(value)
      println("${group.javaClass.simpleName}.${field.name}: ${feature.isAvailable(store, file, languageId)}$shown")
    }
  }
}
