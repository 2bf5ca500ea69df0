/*
 * Runtime exception for criteria errors, built from a message, a cause or both.
 */
package net.jalnero.easyrest.ctx

import net.jalnero.easyrest.exception.EasyRestRuntimeException

class CriteriaException(message: String, throwable: Throwable) extends EasyRestRuntimeException(message, throwable) {
	def this(message: String) = this(message, null)
	def this(ex: Throwable) = this(null, ex)
}
