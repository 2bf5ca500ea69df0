/*
 * Spray context authenticator that turns the X-Auth-Token request header into an ApiContext. apply
 * runs authenticate as a Future on the given execution context and maps its Option into Spray's
 * Authentication result. authenticate checks the token through KeystoneAuthHelper, or, when no
 * token is sent in test running mode, yields a dummy principal. A None result becomes a rejection
 * carrying a Keystone WWW-Authenticate challenge whose uri is the configured URL.
 */
package net.jalnero.easyrest.auth.impl

import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.LazyLogging
import net.jalnero.easyrest.auth.{UserPrincipal, KeystoneAuthHelper}
import net.jalnero.easyrest.core.{EasyRestActionSystem, EasyRestEnvironment}
import net.jalnero.easyrest.ctx.ApiContext
import spray.http.HttpHeaders.`WWW-Authenticate`
import spray.http._
import spray.routing.AuthenticationFailedRejection._
import spray.routing._
import spray.routing.authentication.{Authentication, ContextAuthenticator}

import scala.concurrent.{ExecutionContext, Future}

class KeystoneAuthenticator(implicit val executionContext: ExecutionContext)
 extends ContextAuthenticator[ApiContext] with LazyLogging {

 protected[this] val AUTH_TOKEN_KEY = "X-Auth-Token"
 /**
  * The easy-rest.keystone.url setting is read once, when the authenticator is built, so a missing
  * setting fails construction rather than a request.
  */
 private[this] val keyStoneConfig = ConfigFactory.load().getObject("easy-rest").toConfig.getObject("keystone").toConfig
 private[this] val keyStoneUrl = keyStoneConfig.getString("url")


 override def apply(reqCtx: RequestContext): Future[Authentication[ApiContext]] = {
  authenticate(reqCtx)
   .map {
   case Some(principal) => Right(principal)
   case None => {
    // The header is read again only to choose the cause: no header gives CredentialsMissing, a
    // present but refused token gives CredentialsRejected.
    val authHeader = getAuthHeader(reqCtx)
    Left(AuthenticationFailedRejection(
     if (authHeader.isEmpty) CredentialsMissing else CredentialsRejected, getReturnHeader(reqCtx)
    ))
   }
  }
 }

 protected def getReturnHeader(reqCtx: RequestContext): List[HttpHeader] = {
  `WWW-Authenticate`(HttpChallenge(scheme = "Keystone", realm = "JSpace", params = Map("uri" -> keyStoneUrl))) :: Nil
 }

 // Value of the first header named AUTH_TOKEN_KEY, if any
 protected def getAuthHeader(reqCtx: RequestContext): Option[String] = {
  val headers: List[HttpHeader] = reqCtx.request.headers
  var authValue: String = null
  // The filter stops matching once a value is set, so a repeated header keeps its first value; the
  // name comparison is case-sensitive.
  headers.withFilter(_ => (authValue == null)).foreach(header => {if (header.name == AUTH_TOKEN_KEY) (authValue = header.value)})
  if (authValue == null) None else Some[String](authValue)
 }

 def authenticate(reqCtx: RequestContext): Future[Option[ApiContext]] = {
  Future[Option[ApiContext]] {
   val authHeader = getAuthHeader(reqCtx)
   if (authHeader.isEmpty) {
    // Without a token, only test mode gets a dummy principal
    val runningMode = EasyRestEnvironment.getRunningMode
    if ("test".equals(runningMode)) {
     Some(ApiContext(reqCtx, UserPrincipal(1, "super", "dummyToken", isDummy = true)))
    } else None
   } else {
    // A token the helper refuses yields None, which apply turns into CredentialsRejected.
    KeystoneAuthHelper.authenticate(authHeader.get) match {
     case Some(principal) => Some(ApiContext(reqCtx, principal))
     case None => None
    }
   }
  }
 }

}

object KeystoneAuthenticator {
 /**
  * Authentication futures run on the shared actor system's dispatcher.
  */
 def apply() = new KeystoneAuthenticator()(EasyRestActionSystem.system.dispatcher)
}
