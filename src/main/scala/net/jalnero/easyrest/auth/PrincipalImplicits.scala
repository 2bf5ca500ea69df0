package net.jalnero.easyrest.auth

import spray.routing.RequestContext
import com.typesafe.scalalogging.LazyLogging

import scala.collection.concurrent.TrieMap
import scala.collection.mutable.Map

/**
 * A little trickery using Scala to allow storage and retrieval of user information
 * during the lifetime of a client <--> server request/response cycle using <code>spray.routing.RequestContext</code>.
 * <p/>
 * Example:
 * <pre>
 * val x = RequestContext(...)
 * x.principal(UserPrincipal(1, "Scala", "token"))
 * ...
 * if (x.principal.name.equals("Scala")) {
 * //do something
 * }
 * ...
 * x.release
 * </pre>
*/
object PrincipalImplicits extends LazyLogging {
  /**
   * One thread-safe map shared by every request; an entry stays until release is called with an
   * equal context, and storing again for that context replaces the earlier principal.
   */
  private val ctxMap: Map[RequestContext, UserPrincipal] = TrieMap()

  /**
   * Lookups key on the context itself, so store, read and release must use an equal
   * RequestContext.
   */
  implicit class RequestContextWithSessionSupport(x: RequestContext) {
    /**
     * Is this request authenticated (i.e. do we have a <code>UserPrincipal</code> instance stored for the given request).
     */
    def isAuthenticated: Boolean = !ctxMap.get(x).isEmpty

    /**
     * Return the <code>UserPrincipal</code> associated with this request, or null if there is none.
     */
    def principal: UserPrincipal = ctxMap.getOrElse(x, null)

    /**
     * Associate the user principal p with this request.
     *
     */
    def principal(p: UserPrincipal) = ctxMap += (x -> p)

    /**
     * Release system resources associated with this request.
     *
     */
    def release = ctxMap -= x
  }
}
