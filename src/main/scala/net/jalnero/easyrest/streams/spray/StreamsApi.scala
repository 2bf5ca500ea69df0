/*
 * Stream listing API. apply builds an implementation whose getAll completes asynchronously with
 * one fixed catalogue, which holds a single database-changes stream.
 */
package net.jalnero.easyrest.streams.spray

import net.jalnero.easyrest.ctx.ApiContext
import net.jalnero.easyrest.streams.yang.{Stream, StreamList, Streams}

import scala.concurrent.{ExecutionContext, Future}

trait StreamsApi  {
  def getAll(apiContext: ApiContext)
            (implicit ec: ExecutionContext): Future[Option[Streams]]
}

object StreamsApi {

  /**
   * Built once, on first access, and then shared by every getAll result.
   */
  lazy val supportedStreams : Streams = new Streams()
    .streamList(new StreamList()
      .upsert(new Stream()
        .name("database-changes")
        .description("Stream for all database change events")
        .replaySupport("false")
        .events("")))

  def apply() = new StreamsApi {
    override def getAll(apiContext: ApiContext)(implicit ec: ExecutionContext): Future[Option[Streams]] = {
      // Runs on the caller's implicit execution context and never completes with None.
      Future(Some(supportedStreams))
    }
  }
}
