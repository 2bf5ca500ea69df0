package net.jalnero.easyrest.auth

import java.util.concurrent.TimeUnit

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap
import scala.collection.mutable

import com.google.common.cache.CacheBuilder
import com.typesafe.config.ConfigFactory
import net.jalnero.easyrest.auth.impl.KeystoneService
import net.jalnero.easyrest.auth.impl.ScopedResponse

object KeystoneAuthHelper {
  /**
   * Tokens are kept easy-rest.keystone.token_cache_seconds after they were checked, then asked of
   * Keystone again, so an expired or revoked token stops working and the maps stay small.
   */
  private val tokenCacheSeconds = ConfigFactory.load().getConfig("easy-rest.keystone").getInt("token_cache_seconds")
  private def tokenCache[V <: AnyRef]: mutable.Map[String, V] =
    CacheBuilder.newBuilder().expireAfterWrite(tokenCacheSeconds, TimeUnit.SECONDS).build[String, V]().asMap.asScala

  val unScopedTokenMap: mutable.Map[String, UserPrincipal] = tokenCache[UserPrincipal]
  val scopedTokenMap: mutable.Map[String, mutable.Map[String, ScopedResponse]] = tokenCache[mutable.Map[String, ScopedResponse]]

  def authenticate(unScopedToken: String): Option[UserPrincipal] = {
    var tokenInMem = unScopedTokenMap.get(unScopedToken)

    // check again under the lock before asking Keystone; equal tokens share one interned lock
    if (tokenInMem.isEmpty) {
      unScopedToken.intern.synchronized {
        tokenInMem = unScopedTokenMap.get(unScopedToken)
        if(tokenInMem.isEmpty) {
          tokenInMem = KeystoneService.verify(unScopedToken)
          if(!tokenInMem.isEmpty)
            unScopedTokenMap += (unScopedToken -> tokenInMem.get)
        }
      }
    }

    // None when Keystone rejected the token; failures are not cached, so later calls ask Keystone
    // again.
    return tokenInMem
  }

  def authorize(unScopedToken: String, proj: String): Option[ScopedResponse] = {
    var scopedRsp: Option[ScopedResponse] = None

    scopedTokenMap.get(unScopedToken) match {
      case Some(tokenInMem) => scopedRsp = tokenInMem.get(proj)
      case None =>
    }

    if (scopedRsp.isEmpty) {
      unScopedToken.intern.synchronized {
        // the token's project map, added when missing
        val projMap = scopedTokenMap.getOrElseUpdate(unScopedToken, TrieMap[String, ScopedResponse]())
        scopedRsp = projMap.get(proj)
        if (scopedRsp.isEmpty) {
          scopedRsp = KeystoneService.getScopedToken(unScopedToken, proj)

          if(scopedRsp.isDefined)
            projMap += (proj -> scopedRsp.get)
        }
      }
    }
    // None here means Keystone returned no scoped token for proj.
    scopedRsp
  }
}
