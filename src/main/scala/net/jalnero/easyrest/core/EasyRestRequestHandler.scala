/*
 * A per-request actor forwards an EasyRestRequest to an implementation actor and completes the
 * spray RequestContext with its reply. The companion's factories create the handler in the shared
 * actor system and send it an envelope that names the target by reference, by Props or by path.
 * The handler then arms a receive timeout and switches to waitForResponse. It completes with the
 * JSON reply, a 504 on timeout or a 500 on child failure, and then stops itself.
 */
package net.jalnero.easyrest.core

import akka.actor._
import spray.routing._
import spray.http.StatusCode
import spray.http.StatusCodes._
import scala.concurrent.duration._
import spray.json.JsValue
import spray.json.JsString
import com.typesafe.scalalogging.LazyLogging

trait EasyRestRequestHandler[T] extends Actor with LazyLogging {

  val reqContext: RequestContext

  /**
   * Idle time before ReceiveTimeout arrives; subclasses may override it.
   */
  def requestTimeout: Duration = 10.second;

  def toJson(value: T): JsValue

  def receive: Receive = {

    case req: SendRequest =>
      context.setReceiveTimeout(requestTimeout)
      req.impl ! req.message
      // After this switch, further request envelopes are unhandled; only a reply or the timeout is
      // processed.
      context.become(waitForResponse)

    case req: CreateAndSendRequest =>
      context.setReceiveTimeout(requestTimeout)
      // Creating the target as a child puts its failures under this actor's supervisorStrategy.
      val restEndpoint = context.actorOf(req.prop)
      restEndpoint ! req.message
      context.become(waitForResponse)

    case req: QueryAndSendRequest =>
      context.setReceiveTimeout(requestTimeout)
      EasyRestActionSystem.system.actorSelection(req.actorPath) ! req.message
      context.become(waitForResponse)
  }

  def waitForResponse: Receive = {
    case r: EasyRestResponse[_] =>
      if (r.value.isDefined) {
        complete(OK, toJson(r.value.get.asInstanceOf[T]))
      } else {
        // An empty reply still answers 200, with a placeholder string.
        complete(OK, new JsString("No Response"))
      }

    case ReceiveTimeout =>
      complete(GatewayTimeout, "Request Timed out")
  }

  def complete(status: StatusCode, resp: Any): Unit = {
    // The body is resp.toString, so a JsValue is sent as its compact JSON text.
    reqContext.complete((status, resp.toString))
    // Stopping here makes each handler answer at most once.
    context.stop(self)
  }

  /**
   * Any exception in a child answers 500 with its message and stops that child.
   */
  override val supervisorStrategy =
    OneForOneStrategy() {
      case x =>
        complete(InternalServerError, x.getMessage)
        SupervisorStrategy.Stop
    }
}

object EasyRestRequestHandler {
  def handleRequest(
    props:      Props,
    message:    EasyRestRequest,
    implProps:  Props): ActorRef = {

    val handler = EasyRestActionSystem.system.actorOf(props)
    handler ! CreateAndSendRequest(implProps, message)
    handler

  }

  def handleRequestWithActorRef(
    props:      Props,
    message:    EasyRestRequest,
    impl:      ActorRef): ActorRef = {

    val handler = EasyRestActionSystem.system.actorOf(props)
    handler ! SendRequest(impl, message)
    handler

  }

  def handleRequestWithActorPath(
    props:      Props,
    message:    EasyRestRequest,
    implPath: String): ActorRef = {

    val handler = EasyRestActionSystem.system.actorOf(props)
    handler ! QueryAndSendRequest(implPath, message)
    handler
  }
}
