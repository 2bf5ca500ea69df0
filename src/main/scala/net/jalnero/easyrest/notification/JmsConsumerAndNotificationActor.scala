/*
 * An Akka Camel consumer reads messages from the given endpoint, turns each body into a
 * DatabaseChangesNotification and pushes it to an Rx subject. Until a ConnectSubject message
 * arrives, other messages are only logged. After it arrives, the actor switches to forwarding.
 */
package net.jalnero.easyrest.notification

import akka.camel.{CamelMessage, Consumer}
import com.typesafe.scalalogging.LazyLogging
import net.jalnero.jmp.cmp.systemService.security.ManagedObjectInfo
import org.apache.camel.CamelException
import rx.lang.scala.Subject

class JmsDbConsumerAndNotificationActor(endPoint: String) extends Consumer with LazyLogging {
  override def endpointUri: String = endPoint //Receive message from endPoint

  /**
   * Set by ConnectSubject and read in both behaviours to pass on values or errors.
   */
  var subject: Option[Subject[DatabaseChangesNotification]] = None
  def receive = {
    // After connecting, only CamelMessages and CamelExceptions are handled.
    case ConnectSubject(sub) =>  subject = sub; context.become(forwardBehaviour)
    case cause: CamelException => subject.map(_.onError(cause))
    case msg => logger.debug(s"Messaged received in JMS Consumer ${msg}")

  }
    def forwardBehaviour: Receive ={
      case msg :  CamelMessage => val message = convert(msg);
        logger.debug(s" Message Received ${message}")
        subject.get.onNext(message)
        logger.debug(s" Message Processed ${message}")
      case cause: CamelException => subject.map(_.onError(cause))
    }
  /**
   * Reads the body as ManagedObjectInfo through the Camel context and stamps it with
   * Notification.getTime(). The fifth field prefixes the row id with six zeros, so row id 42 gives
   * "00000042".
   */
  def convert(message : CamelMessage) =  {
    val msg = message.getBodyAs(classOf[ManagedObjectInfo], camelContext)

    DatabaseChangesNotification(Notification.getTime(),
      msg.getObjName,
      msg.getObjType,
      msg.getRowId,
      s"000000${msg.getRowId}",
      msg.getEntityCategory,
      msg.getJpaOperation.toString)
  }
}

case class ConnectSubject(sub: Option[Subject[DatabaseChangesNotification]])
