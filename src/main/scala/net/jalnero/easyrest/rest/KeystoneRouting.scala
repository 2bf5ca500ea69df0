/*
 * Exposes one POST endpoint that checks form-supplied credentials through KeystoneService, caches
 * each granted token in unScopedTokenMap under its id, and replies with a JSON status and token.
 */
package net.jalnero.easyrest.rest

import net.jalnero.easyrest.auth.KeystoneAuthHelper.unScopedTokenMap

import net.jalnero.easyrest.auth.impl.KeystoneService
import spray.json._

trait KeystoneRouting extends EasyRestRoutingDSL {

  /**
   * Status 0 carries the granted token id, and status 1 carries an empty token.
   */
  case class AuthResult(status: Int, token: String)

  /**
   * Supplies the JSON format that both replies use when they call toJson.
   */
  object AuthResultProtocol extends DefaultJsonProtocol {
    implicit val authFormat = jsonFormat2(AuthResult)
  }

  import AuthResultProtocol._

  val keystoneRouting = {
    post {
      path(ROUTING_PREFIX / ROUTING_DATA_PREFIX / "authmgt:auth") {
        // Both form fields must be present for this handler to run.
        formFields('username, 'password) { (userName, password) =>
          KeystoneService.auth(userName, password) match {
            case Some(token) =>
              // remember the unscoped token for later lookups
              unScopedTokenMap += (token.tokenId -> token)
              complete(AuthResult(0, token.tokenId).toJson.toString)

            case None =>
              complete(AuthResult(1, "").toJson.toString)
          }
        }
      }
    }
  }
}
