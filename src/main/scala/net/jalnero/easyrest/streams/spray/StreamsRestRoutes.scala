/*
 * Serves two authenticated Spray GET routes for YANG streams: one lists the available streams as
 * JSON, and the other opens a server-sent-event channel for database-change notifications. Each
 * route runs the same chain: authenticate, authorize through enforce, intercept, then produce the
 * response. Responses are compressed when the client asks for it, and the event route always
 * applies gzip.
 */
package net.jalnero.easyrest.streams.spray

import com.typesafe.scalalogging.LazyLogging

import net.jalnero.easyrest.auth.EasyRestAuthenticator
import net.jalnero.easyrest.ctx.ApiContext
import net.jalnero.easyrest.rest.EasyRestRoutingDSL
import net.jalnero.easyrest.streams.yang.Stream

import spray.http.HttpCharsets
import spray.http.HttpRequest
import spray.httpx.encoding.Gzip
import spray.httpx.unmarshalling.{ Deserialized, FromRequestUnmarshaller }
import spray.json.{ pimpAny, pimpString }
import spray.routing.HttpService

trait StreamsRestRoutes extends EasyRestRoutingDSL with LazyLogging with HttpService {

  import scala.util.Failure
  import scala.util.Success

  import net.jalnero.easyrest.core.EasyRestActionSystem.system.dispatcher
  import net.jalnero.easyrest.mimetype.YangMediaType.YangApiMediaType
  import net.jalnero.easyrest.notification.NotificationSubscriptionManager
  import net.jalnero.easyrest.rest.EasyRestServerSideEventDirective.sse
  import net.jalnero.easyrest.streams.yang.{ StreamsJsonProtocol => SJP }

  /**
   * Decodes the body as UTF-8, parses it as JSON and reads it with StreamFormat; because it always
   * returns Right, a malformed body is thrown as an exception rather than returned as a Left.
   */
  implicit object StreamUnmarshaller extends FromRequestUnmarshaller[Stream] {
    override def apply(req: HttpRequest): Deserialized[Stream] = Right(SJP.StreamFormat.read(req.entity.asString(HttpCharsets.`UTF-8`).parseJson))
  }

  /**
   * Lazy, so StreamsApi() is created on the first request that uses it.
   */
  lazy val streamsImpl = StreamsApi()

  // format: OFF

  val streamsRestApiRouting = {
    compressResponseIfRequested() {
      get {
        path(ROUTING_PREFIX / ROUTING_STREAMS_PREFIX) {
          authenticate(EasyRestAuthenticator()) { implicit apiCtx: ApiContext =>
            authorize(enforce(apiCtx)) {
              intercept(apiCtx) {
                respondWithMediaType(YangApiMediaType) {
                  onComplete(streamsImpl.getAll(apiCtx)) {
                    case Success(streams) =>
                      // Serializes the Option result through optionFormat wrapped around
                      // StreamsFormat.
                      complete(streams.toJson(SJP.optionFormat(SJP.StreamsFormat)).toString())
                    case Failure(ex) =>
                      // Rethrowing passes the failure to the route's exception handling.
                      throw ex
                  }
                }
              }
            }
          }
        } ~
        path(ROUTING_PREFIX / ROUTING_STREAMS_PREFIX / ROUTING_STREAM_PREFIX / "database-changes" / ROUTING_EVENTS_PREFIX) {
          authenticate(EasyRestAuthenticator()) { implicit apiCtx: ApiContext =>
            authorize(enforce(apiCtx)) {
              intercept(apiCtx) {
                compressResponse(Gzip) {
                  sse { (channel, lastEventId, ctx) =>
                    // Each connection registers its channel on the database-changes topic, with
                    // the optional obj-category query value passed along as an Option.
                    NotificationSubscriptionManager.addSubscriber(channel, "jms:topic:database-changes", ctx.request.uri.query.get("obj-category"))
                  }
                }
              }
            }
          }
        }
      }
    }
  }
	// format: ON
}
