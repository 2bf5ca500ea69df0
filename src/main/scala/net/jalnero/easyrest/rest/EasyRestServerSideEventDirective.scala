package net.jalnero.easyrest.rest

import akka.actor.{Actor, ActorRef, Props}
import com.typesafe.scalalogging.LazyLogging
import net.jalnero.easyrest.core.EasyRestActionSystem
import spray.can.Http
import spray.http._
import spray.routing.{RequestContext, Route}

/**
 * Server-sent events on spray-can: the request is answered by a chunked text/event-stream
 * response, and the channel actor handed to the route's function writes one event per Message.
 */
object EasyRestServerSideEventDirective {

  val `text/event-stream` = MediaTypes.register(MediaType.custom("text/event-stream"))

  /** One event whose data is the given text */
  case class Message(data: String)

  /** Ends the stream */
  case object CloseConnection

  /** The stream could not be subscribed to; ends the stream */
  case object StreamSubscriptionFailure

  /** The handler runs once the client has gone away */
  case class RegisterClosedHandler(handler: () => Unit)

  private case object Ack

  /**
   * Starts the event stream and calls f with its channel, the Last-Event-ID the client sent, if
   * any, and the request context.
   */
  def sse(f: (ActorRef, Option[String], RequestContext) => Unit): Route = { ctx =>
    val channel = EasyRestActionSystem.system.actorOf(Props(new EventChannel(ctx.responder)))
    f(channel, ctx.request.headers.find(_.is("last-event-id")).map(_.value), ctx)
  }

  private class EventChannel(responder: ActorRef) extends Actor with LazyLogging {
    var closedHandler: Option[() => Unit] = None

    responder ! ChunkedResponseStart(HttpResponse(entity = HttpEntity(`text/event-stream`, ":\n\n"),
      headers = List(HttpHeaders.`Cache-Control`(CacheDirectives.`no-cache`)))).withAck(Ack)

    def receive = {
      case Message(data) =>
        responder ! MessageChunk(data.split("\n").map("data: " + _).mkString("", "\n", "\n\n")).withAck(Ack)
      case RegisterClosedHandler(handler) => closedHandler = Some(handler)
      case CloseConnection | StreamSubscriptionFailure =>
        responder ! ChunkedMessageEnd
        context.stop(self)
      case closed: Http.ConnectionClosed =>
        logger.debug(s"Event stream closed: $closed")
        closedHandler.foreach(_())
        context.stop(self)
      case Ack =>
    }
  }
}
