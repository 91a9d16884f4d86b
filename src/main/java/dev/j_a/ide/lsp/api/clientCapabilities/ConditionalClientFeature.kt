package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/**
 * A client feature that is available based on a custom condition check.
 *
 * @property condition The lambda that checks the client capabilities.
 * @property debugName A name returned by [toString], if set.
 */
class ConditionalClientFeature internal constructor(
  private val condition: (ClientCapabilities) -> Boolean,
  private val debugName: String?
) : ClientFeature {
  /**
   * Availability is decided only by the lambda, which receives the capabilities object as passed
   * in.
   */
  override fun isAvailable(capabilities: ClientCapabilities): Boolean {
    return condition(capabilities)
  }

  /**
   * Without a debug name, the default object string is printed instead.
   */
  override fun toString(): String {
    return debugName ?: super.toString()
  }
}
