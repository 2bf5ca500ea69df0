/*
 * Tests the Keystone login route and the streams route together through one sealed route, against
 * a KeystoneStub whose port and admin token come from easy-rest.keystone in the configuration. The
 * stub knows two users: one with two roles and one with none. Authorization cases switch
 * easy_rest_mode through a system property and restore test afterwards; as the cases show, a token
 * is demanded in development mode but not in test mode. The cases run in order because forgotten
 * replaces the stub and waits out the token cache.
 */
package net.jalnero.easyrest.rest

import java.net.URL

import com.typesafe.config.ConfigFactory
import net.jalnero.easyrest.auth.KeystoneAuthHelper
import net.jalnero.easyrest.auth.impl.KeystoneService
import net.jalnero.easyrest.mimetype.YangMediaType
import net.jalnero.easyrest.streams.spray.StreamsRestRoutes
import net.jalnero.easyrest.testkit.{BeforeAllAfterAllTrait, EasyRestRouteTest}
import org.junit.runner.RunWith
import org.specs2.runner.JUnitRunner
import spray.http.HttpHeaders.{RawHeader, `Accept-Encoding`}
import spray.http.StatusCodes._
import spray.http.{FormData, HttpEncodings, MediaTypes}
import spray.httpx.encoding.Gzip
import spray.json._
import spray.testkit.Specs2RouteTest
import stubs.KeystoneStub

import scala.concurrent.duration.FiniteDuration

@RunWith(classOf[JUnitRunner])
class RoutesSpec extends BeforeAllAfterAllTrait with EasyRestRouteTest with Specs2RouteTest with KeystoneRouting
  with StreamsRestRoutes {

  def is = sequential ^ s2"""
  Login answers the Keystone token, and status 1 for a wrong password                  $login
  A token from login or verified by Keystone runs the route, its scoped roles are kept $authorized
  A user with no role in space-platform is refused                                     $forbidden
  A token Keystone forgot is refused once its check is older than the cache time       $forgotten
  No token is challenged, an unknown token refused, test mode runs without a token     $unauthenticated
  Streams are listed as application/yang.api+json, gzipped when asked                  $streams
  """

  def actorRefFactory = system
  implicit val routeTestTimeout = RouteTestTimeout(FiniteDuration(20, "s"))

  val keystoneConf = ConfigFactory.load().getConfig("easy-rest.keystone")
  /**
   * A def, so forgotten can start a fresh server on the same port that knows the same users but
   * none of the tokens issued before.
   */
  def newKeystone = new KeystoneStub(new URL(keystoneConf.getString("url")).getPort, keystoneConf.getString("adminToken_default"),
    Map("alice" -> ("secret", Seq("admin", "member")), "bob" -> ("pw", Nil)))
  var keystone = newKeystone

  def beforeAll() = keystone.start()
  def afterAll() = keystone.stop()

  /**
   * sealRoute turns rejections into responses, so refused requests come back with a 401 or 403
   * status to check.
   */
  val route = sealRoute(keystoneRouting ~ streamsRestApiRouting)

  /**
   * Posts the credentials as form data to the login route and decodes the JSON answer with the
   * auth protocol.
   */
  def loginAs(password: String, user: String = "alice"): AuthResult =
    Post("/restconf/data/authmgt:auth", FormData(Seq("username" -> user, "password" -> password))) ~>
    route ~> check(responseAs[String].parseJson.convertTo[AuthResult](AuthResultProtocol.authFormat))

  /**
   * Sets the mode, sends the token as X-Auth-Token when there is one, and restores test mode in
   * the finally block, even if the check throws.
   */
  def streamsWith(mode: String, token: Option[String]) = {
    System.setProperty("easy_rest_mode", mode)
    try Get("/restconf/streams") ~> addHeaders(token.map(RawHeader("X-Auth-Token", _)).toList) ~> route ~> check(response)
    finally System.setProperty("easy_rest_mode", "test")
  }

  def login = {
    // A good password gives status 0 and a token, and a wrong one gives status 1 with an empty
    // token.
    val ok = loginAs("secret")
    (ok.status must_== 0) and (ok.token must not beEmpty) and (loginAs("wrong") must_== AuthResult(1, ""))
  }

  def authorized = {
    val token = loginAs("secret").token
    // This token comes from Keystone directly rather than from login; after its use below it must
    // appear in the unscoped map under its user.
    val verified = KeystoneService.auth("alice", "secret").get.tokenId
    (streamsWith("development", Some(token)).status must_== OK) and
      (KeystoneAuthHelper.scopedTokenMap(token)("space-platform").roleList must_== Set("admin", "member")) and
      (streamsWith("development", Some(verified)).status must_== OK) and
      (KeystoneAuthHelper.unScopedTokenMap(verified).name must_== "alice")
  }

  /**
   * The user without roles logs in, but the token is refused with 403, not 401.
   */
  def forbidden = streamsWith("development", Some(loginAs("pw", "bob").token)).status must_== Forbidden

  def forgotten = {
    val token = loginAs("secret").token
    // Used while the first server still knows the token, it is accepted and the check is cached.
    val before = streamsWith("development", Some(token)).status
    keystone.stop()
    // The new server forgot every token, but the earlier check stays cached, so the wait runs
    // token_cache_seconds plus half a second before the token is tried again.
    keystone = newKeystone.start()
    Thread.sleep(keystoneConf.getInt("token_cache_seconds") * 1000 + 500)
    (before must_== OK) and (streamsWith("development", Some(token)).status must_== Unauthorized)
  }

  def unauthenticated = {
    // Without a token the answer is 401 with a WWW-Authenticate challenge.
    val missing = streamsWith("development", None)
    (missing.status must_== Unauthorized) and
      (missing.headers.find(_.is("www-authenticate")).get.value must startWith("Keystone realm=JSpace")) and
      (streamsWith("development", Some("unknown")).status must_== Unauthorized) and
      (streamsWith("test", None).status must_== OK)
  }

  def streams = {
    val plain = streamsWith("test", None)
    // Sent outside streamsWith, so it runs in the test mode restored by the last finally and needs
    // no token; decoding it must give back the plain entity.
    val gzipped = Get("/restconf/streams") ~> addHeader(`Accept-Encoding`(HttpEncodings.gzip)) ~> route ~> check(response)
    (plain.entity.asString.parseJson.asJsObject.fields("stream") must_== JsArray(JsObject("name" -> JsString("database-changes"),
      "description" -> JsString("Stream for all database change events"), "replaySupport" -> JsString("false"), "events" -> JsString("")))) and
      (plain.entity.toOption.get.contentType.mediaType must_== YangMediaType.YangApiMediaType) and
      (gzipped.encoding must_== HttpEncodings.gzip) and (Gzip.decode(gzipped).entity must_== plain.entity) and
      (MediaTypes.getForKey("application" -> "yang.data+json") must beSome)
  }
}
