package net.jalnero.easyrest.auth.impl

import javax.naming.AuthenticationException

import com.typesafe.config.ConfigFactory
import com.woorea.openstack.base.client.{OpenStackResponse, OpenStackResponseException}
import com.woorea.openstack.keystone.v3.Keystone
import com.woorea.openstack.keystone.v3.model.Authentication.{Identity, Scope}
import com.woorea.openstack.keystone.v3.model.Authentication
import net.jalnero.easyrest.auth.UserPrincipal

import spray.json._
import spray.json.DefaultJsonProtocol._

object KeystoneService {

  /**
   * Keys are read when the object is first used, so a missing easy-rest.keystone url,
   * domain_default or adminToken_default makes that first use fail.
   */
  private[this] val keyStoneConfig = ConfigFactory.load().getObject("easy-rest").toConfig.getObject("keystone").toConfig

  private[this] val KEYSTONE_AUTH_URL = keyStoneConfig.getString("url")

  private[this] val DOMAIN_DEFAULT_NAME = keyStoneConfig.getString("domain_default")

  private[this] val TOKEN_ADMIN_DEFAULT = keyStoneConfig.getString("adminToken_default")

  /*
   * This method gets the token from Keystone with userName and password
   */
  def auth(userName: String, password: String): Option[UserPrincipal] = {

    // Create a Keystone object
    val keystone = new Keystone(KEYSTONE_AUTH_URL)
    val auth = new Authentication

    val identity = Identity.password(DOMAIN_DEFAULT_NAME, userName, password)
    auth.setIdentity(identity)

    var response: OpenStackResponse = null
    try {
      //authenticate will get the token
      response = keystone.tokens().authenticate(auth).request()
      tokenOf(response)
    } catch {
      // An error response from Keystone becomes None, while any other failure throws
      // AuthenticationException, so callers can tell rejected credentials from an unreachable
      // server.
      case e: OpenStackResponseException => return None
      case _: Exception => throw new AuthenticationException
    }

    // response.header("X-Subject-Token") includes the unScopedToken
    Some(new UserPrincipal(1, userName, response.header("X-Subject-Token")))

  }

  /*
   * This method gets the user info from Keystone with Token which is passed as Parameter
   */

  def verify(token: String): Option[UserPrincipal] = {
    // Create a Keystone client.
    val ks = new Keystone(KEYSTONE_AUTH_URL)

    // Uses GET /auth/tokens to get the information about the specific token
    val verifyReq = ks.get("/auth/tokens", null).queryParam("nocatalog", "").header("X-Subject-Token", token).header("X-Auth-Token", TOKEN_ADMIN_DEFAULT)

    // The admin token authorizes this lookup, and the token under test goes in X-Subject-Token.
    var response: OpenStackResponse = null
    var tokenObj: JsObject = null
    try {
      response = verifyReq.request()
      tokenObj = tokenOf(response)
    } catch {
      case e: OpenStackResponseException => return None
      case _: Exception => throw new AuthenticationException
    }
    // The user name comes from the token body and the token string from the echoed X-Subject-Token
    // header.
    Some(new UserPrincipal(1, userNameOf(tokenObj), response.header("X-Subject-Token")))
  }

  /*
   * This method gets the scoped token with unScopedToken which is passed as Parameter
   */

  def getScopedToken(unScopedToken: String, proj: String): Option[ScopedResponse] = {
    // Create a Keystone client.
    val keystone = new Keystone(KEYSTONE_AUTH_URL)
    val auth = new Authentication

    val identity = Identity.token(unScopedToken)
    auth.setIdentity(identity)
    // The project is looked up by name inside the same default domain used for password login.
    val scope = Scope.project(DOMAIN_DEFAULT_NAME, proj)
    auth.setScope(scope)

    var response: OpenStackResponse = null
    var tokenObj: JsObject = null
    try {
      //authenticate will get the token
      response = keystone.tokens().authenticate(auth).request()
      tokenObj = tokenOf(response)
    } catch {
      case e: OpenStackResponseException => return None
      case _: Exception => throw new AuthenticationException
    }

    val roles = tokenObj.fields.get("roles").map(_.convertTo[Seq[JsObject]]).getOrElse(Nil)
    val st = new ScopedResponse(response.header("X-Subject-Token"), userNameOf(tokenObj))
    // Roles go into a Set, so duplicate role names collapse into one entry.
    roles.foreach(role =>
      st.roleList = (st.roleList + role.fields("name").convertTo[String]))
    Some(st)

  }

  /**
   * The token object of a response body, read as JSON: the client's Token model fills no user
   * and no role name. An error status throws OpenStackResponseException here.
   */
  private def tokenOf(response: OpenStackResponse): JsObject =
    response.getEntity(classOf[String]).parseJson.asJsObject.fields("token").asJsObject

  private def userNameOf(token: JsObject) = token.fields("user").asJsObject.fields("name").convertTo[String]

}

class ScopedResponse(val tokenId: String, val userName: String) {
  /**
   * Starts empty and is filled only after construction.
   */
  var roleList: Set[String] = Set()
}
