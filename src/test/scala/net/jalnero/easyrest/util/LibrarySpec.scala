/*
 * Covers three helpers. ApiImplRegistry finds the Impl class beside an API trait, or otherwise
 * returns a proxy that prints each call. PrincipalImplicits adds storage of a principal to a
 * request context. JsonUtil writes JNC elements as pretty JSON.
 */
package net.jalnero.easyrest.util

import java.io.ByteArrayOutputStream

import com.tailf.jnc.Element
import net.jalnero.easyrest.auth.PrincipalImplicits._
import net.jalnero.easyrest.auth.UserPrincipal
import net.jalnero.easyrest.core.ApiImplRegistry
import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner
import spray.http.{HttpRequest, Uri}
import spray.routing.RequestContext

trait GreetingApi {
  def greet(name: String): String
}

class GreetingApiImpl extends GreetingApi {
  def greet(name: String) = "Hello, " + name
}

/**
 * No UnimplementedApiImpl exists beside it, so the registry falls back to the printing proxy.
 */
trait UnimplementedApi {
  def greet(name: String): String
}

@RunWith(classOf[JUnitRunner])
class LibrarySpec extends Specification {

  "ApiImplRegistry" should {
    "give the Impl beside an API, once" in {
      /**
       * Asked twice for the same API, the registry must return the same instance.
       */
      val impl = ApiImplRegistry.getImplementation(classOf[GreetingApi])
      (impl.greet("Bob") must_== "Hello, Bob") and (ApiImplRegistry.getImplementation(classOf[GreetingApi]) must be(impl))
    }

    "give a dummy proxy that prints each call to an API without Impl" in {
      val out = new ByteArrayOutputStream
      /**
       * The proxy's printout is captured by redirecting Console.out, and the call itself returns
       * null.
       */
      val answer = Console.withOut(out)(ApiImplRegistry.getImplementation(classOf[UnimplementedApi]).greet("Bob"))
      (answer must beNull) and (out.toString must contain("applyDynamic->greet called") and contain("Bob"))
    }
  }

  "PrincipalImplicits" should {
    "store, read and release the principal of a request" in {
      val ctx = RequestContext(HttpRequest(uri = Uri("/a")), null, Uri.Path.Empty)
      val before = ctx.isAuthenticated
      ctx.principal(UserPrincipal(1, "alice", "token"))
      val stored = (ctx.isAuthenticated, ctx.principal.name)
      // release drops the principal, after which reading it gives null.
      ctx.release
      (before must beFalse) and (stored must_== ((true, "alice"))) and (ctx.principal must beNull)
    }
  }

  "JsonUtil" should {
    "write one element, a sequence of elements, and nothing for None" in {
      /**
       * mtu 1500 is written as the string "1500" because Element writes every value as a string;
       * sequences are joined by a comma and newline inside brackets, and None gives an empty
       * string.
       */
      val eth0 = new Element("interface").addChild(new Element("name", "eth0")).addChild(new Element("mtu", 1500))
      val eth1 = new Element("interface").addChild(new Element("name", "eth1"))
      (JsonUtil.elementToJson(Some(eth0)) must_== "{\n  \"interface\": {\n    \"name\": \"eth0\",\n    \"mtu\": \"1500\"\n  }\n}") and
        (JsonUtil.elementSeqToJson(Some(Seq(eth0, eth1))) must_==
          "[" + JsonUtil.elementToJson(Some(eth0)) + ",\n" + JsonUtil.elementToJson(Some(eth1)) + "]") and
        (JsonUtil.elementToJson(None) must_== "") and (JsonUtil.elementSeqToJson(None) must_== "")
    }
  }
}
