package net.jalnero.easyrest.exception

/**
 * Base of the framework's unchecked errors: a message, and the cause when there is one.
 */
class EasyRestRuntimeException(message: String, cause: Throwable) extends RuntimeException(message, cause) {
  def this(message: String) = this(message, null)
}
