package dev.j_a.ide.lsp.api.serverCapabilities

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * The capabilities of one language server: the static ones from its initialize result, and the
 * registrations it has added with client/registerCapability and not yet removed.
 */
class ServerCapabilitiesStore(val staticCapabilities: ServerCapabilities) {
  /** Registrations by id under their method, each map in the order of registration. */
  private val registrations = HashMap<String, LinkedHashMap<String, Registration>>()

  /**
   * A repeated id under the same method replaces its registration but keeps its place in the
   * order.
   */
  @Synchronized
  fun register(registration: Registration) {
    registrations.getOrPut(registration.method) { LinkedHashMap() }[registration.id] = registration
  }

  /**
   * Removes the registration with that id and method; an unknown one changes nothing.
   */
  @Synchronized
  fun unregister(unregistration: Unregistration) {
    // An unknown method changes nothing; a method whose map empties keeps its empty map.
    registrations[unregistration.method]?.remove(unregistration.id)
  }

  /**
   * The options of [request] as they stand now: the static ones first, then the registered ones in
   * the order they were registered.
   */
  fun <T : Any> get(request: ServerRequest<T>): ServerRequestOptions<T> {
    val options = ArrayList<Pair<JsonElement, T>>()
    // Either is unwrapped first. Static true becomes empty options, which apply to every file;
    // null or false adds nothing.
    val staticJson = when (val static = request.staticOptions(staticCapabilities).let { if (it is Either<*, *>) it.get() else it }) {
      null, false -> null
      true -> JsonObject()
      else -> gson.toJsonTree(static)
    }
    // Static options come first, so findOptionsForFile prefers them to registrations.
    if (staticJson != null) options += staticJson to gson.fromJson(staticJson, request.optionsType)
    // Copied under the lock; conversion runs outside it, unaffected by later registers.
    val registered = synchronized(this) { registrations[request.method]?.values?.toList().orEmpty() }
    for (registration in registered) {
      val json = when (val registerOptions = registration.registerOptions) {
        // Missing registerOptions still count, as options applying to every file.
        null -> JsonObject()
        is JsonElement -> registerOptions
        else -> gson.toJsonTree(registerOptions)
      }
      options += json to (request.registeredOptions?.invoke(json) ?: gson.fromJson(json, request.optionsType))
    }
    return ServerRequestOptions(options)
  }

  private companion object {
    /**
     * LSP4J's Gson, so its adapters, such as the one for Either, apply.
     */
    val gson = MessageJsonHandler(emptyMap()).gson
  }
}

/**
 * The options of one request, each with the JSON it came from, whose documentSelector says which
 * files they apply to.
 */
class ServerRequestOptions<T : Any> internal constructor(private val options: List<Pair<JsonElement, T>>) {
  /**
   * The first options that apply to the file and language, or null when none apply.
   */
  fun findOptionsForFile(file: VirtualFile?, languageId: String?): T? {
    return options.firstOrNull { appliesTo(it.first, file, languageId) }?.second
  }

  /**
   * All options that apply to the file and language, or null when none apply.
   */
  fun findAllOptionsForFile(file: VirtualFile?, languageId: String?): List<T>? {
    // Null rather than an empty list, like findOptionsForFile.
    return options.filter { appliesTo(it.first, file, languageId) }.map { it.second }.ifEmpty { null }
  }

  /**
   * Without a documentSelector, options apply to every file. With one, they apply when one of its
   * filters matches: every field that the filter sets must match. A null file matches only a
   * filter that sets nothing but the language.
   */
  private fun appliesTo(json: JsonElement, file: VirtualFile?, languageId: String?): Boolean {
    val selector = (json as? JsonObject)?.get("documentSelector")
    // A documentSelector that is JSON null or not an array counts as absent.
    if (selector == null || !selector.isJsonArray) return true
    return selector.asJsonArray.any { element ->
      val filter = element as? JsonObject ?: return@any false
      val language = filter.get("language")?.asString
      val scheme = filter.get("scheme")?.asString
      val pattern = filter.get("pattern")?.asString
      // Scheme and pattern need a file; a null languageId matches no filter here.
      if (file == null) {
        language != null && language == languageId && scheme == null && pattern == null
      } else {
        (language == null || language == languageId)
          && (scheme == null || scheme == file.fileSystem.protocol)
          && (pattern == null || FileSystems.getDefault().getPathMatcher("glob:$pattern").matches(Path.of(file.path)))
      }
    }
  }
}
