/*
 * Authentication failure exception built from a message, a cause, or both, passed to
 * EasyRestRuntimeException.
 */
package net.jalnero.easyrest.auth

import net.jalnero.easyrest.exception.EasyRestRuntimeException

class AuthenticationException(message: String, throwable: Throwable = null)
 extends EasyRestRuntimeException(message, throwable) {

 def this(message: String) {
  this(message, null)
 }

 def this(ex: Throwable) {
  this(null, ex)
 }
}
