/*
 * An Akka actor that answers every message with SystemUninitialized until StartMessagingService
 * registers a Camel "jms" component backed by a HornetQ connection factory built from the config's
 * host and port. It then switches behaviour to create, watch and stop consumer child actors,
 * tracking them in a mutable set. ResetSystem stops every tracked consumer and returns to the
 * uninitialized behaviour. When a consumer fails, Camel execution errors restart it and other
 * exceptions resume it.
 */
package net.jalnero.easyrest.messaging

import javax.jms.ConnectionFactory

import akka.actor.SupervisorStrategy.Restart
import akka.actor._
import com.typesafe.scalalogging.LazyLogging
import org.apache.camel.CamelExecutionException
import org.apache.camel.component.jms.JmsComponent
import org.hornetq.api.core.TransportConfiguration
import org.hornetq.api.jms.{HornetQJMSClient, JMSFactoryType}
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory

import scala.collection.JavaConverters._
import scala.collection.mutable

class MessagingActor extends JMSMessagingService {

  import MessagingActor._

  /**
   * Consumer children this actor started; entries leave on Terminated, StopConsumer or
   * ResetSystem.
   */
  val consumers: mutable.HashSet[ActorRef] = mutable.HashSet.empty

  override def receive: Actor.Receive = {
    // become is reached only if init returns without throwing.
    case StartMessagingService(config) => init(config)
      context.become(afterStart)
    case anyOther          => sender() ! SystemUninitialized
  }

  /**
   * Applies to the consumer children, since they are created with context.actorOf.
   */
  override def supervisorStrategy: OneForOneStrategy = OneForOneStrategy(){
    case camelErr:CamelExecutionException => Restart
    case otherError: Exception =>
      logger.warn("Caught actor exception just resume")
      SupervisorStrategy.Resume
  }

  def afterStart: Receive = {

    case StartConsumer(props)             => startConsumer(props, "")
    case StartConsumerFor(props, endPoint) => startConsumer(props, endPoint)
    // Arrives because startConsumer watches each consumer, so crashed or stopped consumers drop
    // out of the set.
    case Terminated(ref)                  => consumers -= ref
    case StopConsumer(ref)                =>
      // Set membership test; an unknown ref gets NotFound and nothing is stopped.
      if (consumers(ref)) {
        this.context.stop(ref)
        consumers -= ref
        sender() ! ACK
      } else {
        sender() ! NotFound
      }
    case ResetSystem                      =>
      consumers.foreach(this.context.stop(_))
      consumers.clear()
      sender() ! ACK
      // A new StartMessagingService is needed before consumers can be started again.
      context.become(receive)

  }

  def actorRefFactory: ActorContext = context

  private def startConsumer(props: Props, endPoint: String): Unit = {

    logger.warn("Received consumer start from sender " + sender())

    val consumerActor = context.actorOf(props)

    //start watching
    context.watch(consumerActor)

    //time to start consuming the messages
    consumers += consumerActor
    // The endpoint is echoed back unchanged; StartConsumer passes an empty string.
    sender() ! ConsumerCreatedAck(consumerActor, endPoint)
  }

}

object MessagingActor {

  sealed trait MessagingSubSystemMessages

  //to administer actors. not elegant but does the job
  case class StartConsumer(props: Props) extends MessagingSubSystemMessages
  case class StartConsumerFor(props: Props, endPoint: String) extends MessagingSubSystemMessages
  case class StartMessagingService(config: JMSMessagingServiceConfig) extends MessagingSubSystemMessages
  case class StopConsumer(consumer: ActorRef) extends MessagingSubSystemMessages

  object SystemUninitialized
  object ResetSystem
  object ACK
  object NotFound

  case class ConsumerCreatedAck(consumer: ActorRef, endPoint: String)
}

trait JMSMessagingService extends Actor with LazyLogging {

  def init(config: JMSMessagingServiceConfig) = {

    // These entries become the Netty connector's parameters.
    var connectionParams: Map[String, Object] = Map()
    connectionParams = connectionParams + ("host" -> config.host)
    connectionParams = connectionParams + ("port" -> config.port)

    val transportConfig = new TransportConfiguration(
      classOf[NettyConnectorFactory].getCanonicalName,
      connectionParams.asJava)

    val connectionFactory: ConnectionFactory = HornetQJMSClient.createConnectionFactoryWithHA(JMSFactoryType.CF, transportConfig)

    //register camel hornetq components
    MessagingSubSystem.messagingCamel.context
                      .addComponent("jms", JmsComponent.jmsComponentAutoAcknowledge(connectionFactory))

  }
}
