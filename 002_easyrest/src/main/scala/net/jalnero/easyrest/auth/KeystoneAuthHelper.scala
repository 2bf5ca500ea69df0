package net.jalnero.easyrest.auth

import scala.collection.mutable

import net.jalnero.easyrest.auth.impl.KeystoneService
import net.jalnero.easyrest.auth.impl.ScopedResponse

object KeystoneAuthHelper {
  val unScopedTokenMap: mutable.Map[String, UserPrincipal] = mutable.Map()
  val scopedTokenMap: mutable.Map[String, mutable.Map[String, ScopedResponse]] = mutable.Map()

  def authenticate(unScopedToken: String): Option[UserPrincipal] = {
    var tokenInMem = unScopedTokenMap.contains(unScopedToken)

    // check again under the lock before asking Keystone
    if (!tokenInMem) {
      unScopedToken.synchronized {
        tokenInMem = unScopedTokenMap.contains(unScopedToken)
        if(!tokenInMem) {
          val resp = KeystoneService.verify(unScopedToken)
          if(!resp.isEmpty)
            unScopedTokenMap += (unScopedToken -> resp.get)
        }
      }
    }

    // None when Keystone rejected the token; failures are not cached, so later calls ask Keystone
    // again.
    return unScopedTokenMap.get(unScopedToken)
  }

  def authorize(unScopedToken: String, proj: String): Option[ScopedResponse] = {
    var scopedRsp: Option[ScopedResponse] = None

    scopedTokenMap.get(unScopedToken) match {
      case Some(tokenInMem) => scopedRsp = tokenInMem.get(proj)
      case None =>
    }

    if (scopedRsp.isEmpty) {
      unScopedToken.synchronized {
        scopedTokenMap.get(unScopedToken) match {
          case Some(tokenInMem) => scopedRsp = tokenInMem.get(proj)
          case None => scopedTokenMap += (unScopedToken -> mutable.Map[String, ScopedResponse]())
        }
        if (scopedRsp.isEmpty) {
          // Cannot be empty: the inner map was found or added just above under the same lock.
          val projMap = scopedTokenMap.get(unScopedToken).get
          val resp = KeystoneService.getScopedToken(unScopedToken, proj)

          if(resp.isDefined)
            projMap += (proj -> resp.get)
        }
      }
    }
    // The inner map was found or added above; None here means Keystone returned no scoped token
    // for proj.
    scopedTokenMap.get(unScopedToken).get.get(proj)
  }
}
