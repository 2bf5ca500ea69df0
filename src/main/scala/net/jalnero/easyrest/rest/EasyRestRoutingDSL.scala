/*
 * Routing mixin that joins the directive helpers with spray's HttpService and fixes the path
 * segment names routes match.
 */
package net.jalnero.easyrest.rest

import spray.routing._

trait EasyRestRoutingDSL extends EasyRestDirective with HttpService {
  val ROUTING_PREFIX = "restconf"
  val ROUTING_DATA_PREFIX = "data"
  val ROUTING_STREAMS_PREFIX = "streams"
  val ROUTING_STREAM_PREFIX = "stream"
  val ROUTING_EVENTS_PREFIX = "events"
}
