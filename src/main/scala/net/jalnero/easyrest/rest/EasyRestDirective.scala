/*
 * Spray directive helpers for the REST layer. intercept maps each request context so that its HTTP
 * response passes through unchanged. enforce grants access outright in test running mode and
 * otherwise asks Keystone to authorize the principal's token for one fixed scope.
 */
package net.jalnero.easyrest.rest

import net.jalnero.easyrest.auth.KeystoneAuthHelper
import net.jalnero.easyrest.core.EasyRestEnvironment
import net.jalnero.easyrest.ctx.ApiContext
import spray.routing._
import spray.routing.directives.BasicDirectives

trait EasyRestDirective {
  def intercept(apiCtx: ApiContext): Directive0 = {
    BasicDirectives.mapRequestContext { ctx =>
      ctx.withHttpResponseMapped { res =>
        res
      }
    }
  }

  /**
    * True in test mode, else only when Keystone gives the token a token scoped to space-platform.
    */
  def enforce(apiCtx: ApiContext): Boolean = {
    val runningMode = EasyRestEnvironment.getRunningMode
    // With the literal on the left, a null running mode compares false instead of throwing.
    if("test".equals(runningMode)) {
      true
    } else {
      val auth = apiCtx.principal.tokenId
      val enforcerType = "space-platform"
      // Only whether authorize returns Some matters; any value it carries is dropped.
      KeystoneAuthHelper.authorize(auth, enforcerType).isDefined
    }
  }
}
