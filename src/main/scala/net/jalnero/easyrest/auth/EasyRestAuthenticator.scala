/*
 * Wraps the Keystone authenticator as a spray AuthMagnet that yields an ApiContext authentication
 * for each request.
 */
package net.jalnero.easyrest.auth

import spray.routing.directives.AuthMagnet
import net.jalnero.easyrest.auth.impl.KeystoneAuthenticator
import net.jalnero.easyrest.ctx.ApiContext
import scala.concurrent.ExecutionContext.Implicits.global

object EasyRestAuthenticator {
  def apply(): AuthMagnet[ApiContext] = {
    val auth = KeystoneAuthenticator()

    val fut = spray.routing.directives.BasicDirectives.extract(auth)

    // onSuccess turns the authenticator's future into the directive's value once it resolves.
    new AuthMagnet(fut flatMap (spray.routing.directives.FutureDirectives.onSuccess(_)))
  }
}
