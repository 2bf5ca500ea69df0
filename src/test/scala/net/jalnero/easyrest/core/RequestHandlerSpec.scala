/*
 * Checks EasyRestRequestHandler end to end through spray's route testkit. A GreetingHandler is
 * built for each request context and sends a Greet to a GreetingImpl actor, and the status and
 * body it completes with are compared. The impl's reply depends on the name: an empty name gets an
 * empty Greeting, "fail" throws, "silent" never answers, and any other name gets a greeting. The
 * three entry points differ only in how the impl is reached: created from Props, given as a ref,
 * or looked up by actor path.
 */
package net.jalnero.easyrest.core

import akka.actor.{Actor, Props}
import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner
import spray.http.StatusCodes._
import spray.json.{JsObject, JsString}
import spray.routing.RequestContext
import spray.testkit.Specs2RouteTest

import scala.concurrent.duration.{Duration, FiniteDuration}

case class Greet(name: String) extends EasyRestRequest

case class Greeting(value: Option[String]) extends EasyRestResponse[String]

class GreetingImpl extends Actor {
  def receive = {
    case Greet("") => sender() ! Greeting(None)
    case Greet("fail") => throw new IllegalStateException("impl failed")
    // Nothing is sent back, so the handler's own requestTimeout decides the outcome, which is the
    // 504 checked below.
    case Greet("silent") =>
    case Greet(name) => sender() ! Greeting(Some("Hello, " + name))
  }
}

class GreetingHandler(val reqContext: RequestContext) extends EasyRestRequestHandler[String] {
  /**
   * One second, so the silent case times out well inside the ten-second route test timeout.
   */
  override def requestTimeout = Duration(1, "s")
  def toJson(value: String) = JsObject("greeting" -> JsString(value))
}

@RunWith(classOf[JUnitRunner])
class RequestHandlerSpec extends Specification with Specs2RouteTest {
  def actorRefFactory = system
  implicit val routeTestTimeout = RouteTestTimeout(FiniteDuration(10, "s"))

  /**
   * Named greeting-impl in EasyRestActionSystem's system, so the path /user/greeting-impl used
   * below finds this actor.
   */
  val impl = EasyRestActionSystem.system.actorOf(Props[GreetingImpl], "greeting-impl")

  /**
   * Runs handle on the request context and drops its result, then returns the response status and
   * body as a pair; the route itself completes nothing, so the handler actor must.
   */
  def handled(handle: RequestContext => Any) = Get() ~> { ctx: RequestContext => handle(ctx); () } ~> check((status, responseAs[String]))

  "EasyRestRequestHandler" should {
    "complete with the impl's response as JSON, from an impl it creates, is given or finds by path" in {
      handled(ctx => EasyRestRequestHandler.handleRequest(Props(new GreetingHandler(ctx)), Greet("Bob"), Props[GreetingImpl])) must_==
        ((OK, """{"greeting":"Hello, Bob"}""")) and
        (handled(ctx => EasyRestRequestHandler.handleRequestWithActorRef(Props(new GreetingHandler(ctx)), Greet("Ann"), impl))._2 must
          contain("Hello, Ann")) and
        (handled(ctx => EasyRestRequestHandler.handleRequestWithActorPath(Props(new GreetingHandler(ctx)), Greet("Eve"), "/user/greeting-impl"))._2
          must contain("Hello, Eve"))
    }

    "answer No Response for an empty response" in {
      handled(ctx => EasyRestRequestHandler.handleRequestWithActorRef(Props(new GreetingHandler(ctx)), Greet(""), impl)) must_==
        ((OK, "\"No Response\""))
    }

    "time out with 504 when no response comes" in {
      handled(ctx => EasyRestRequestHandler.handleRequestWithActorRef(Props(new GreetingHandler(ctx)), Greet("silent"), impl))._1 must_==
        GatewayTimeout
    }

    "answer 500 when the impl it created fails" in {
      handled(ctx => EasyRestRequestHandler.handleRequest(Props(new GreetingHandler(ctx)), Greet("fail"), Props[GreetingImpl])) must_==
        ((InternalServerError, "impl failed"))
    }
  }
}
