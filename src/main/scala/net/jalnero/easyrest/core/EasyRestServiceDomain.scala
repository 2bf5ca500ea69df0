package net.jalnero.easyrest.core

import akka.actor.Props
import akka.actor.ActorRef

/**
 * This file contains the common messages for the service layer, it is used to bridge the
 * REST api with the persistent layer.
 */

/**
 * The message is delivered to an already existing actor
 */
case class SendRequest(impl: ActorRef, message: EasyRestRequest)

/**
 * We also provide the ways to let the developer creates the actor props and message
 * during the handling process
 *
 */
case class CreateAndSendRequest(prop: Props, message: EasyRestRequest)

/**
 * The target actor is looked up by its actor path
 */
case class QueryAndSendRequest(actorPath: String, message: EasyRestRequest)

/**
 * This message is the root of the request, the persistent layer
 * should return something that subclass the response
 */
trait EasyRestRequest

/**
 * Base for replies from the persistent layer. value is an Option, so an empty result is None
 * rather than null.
 */
trait EasyRestResponse[T] {
  val value: Option[T]
}
