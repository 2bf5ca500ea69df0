package net.jalnero.easyrest.notification

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import net.jalnero.easyrest.core.EasyRestSubSystems
import net.jalnero.easyrest.messaging.{MessagingActor, MessagingSubSystem}
import net.jalnero.easyrest.notification.EasyRestNotificationRegistry.EndPoint
import net.jalnero.easyrest.rest.EasyRestServerSideEventDirective.{RegisterClosedHandler, StreamSubscriptionFailure}

import scala.collection.mutable

/**
  * Represents a top level facade to the notification subsystem
  * the subscription and notification subsystems.
  */
object NotificationSubscriptionManager extends EasyRestSubSystems {

  import MessagingSubSystem._

  /**
    * Manages subscriptions to all server sent events.
    */
  private var notificationSubscriptionManagerActor: ActorRef = _

  /**
    * Initializes the notification subscription subsystem.
    *
    * @param context The actor system to which this actor belongs.
    * @return Returns the newly created management actor.
    */
  private def apply(context: ActorSystem): ActorRef = {
    notificationSubscriptionManagerActor = context.actorOf(Props[NotificationSubscriptionManagementActor])
    notificationSubscriptionManagerActor
  }

  /**
    * This message allows us to notify the subscription management actor
    * that a new listener has joined.
    */
  case class AddSubscriber(channel: ActorRef,
                           uri: EndPoint,
                           filter: Option[String] = None) extends SubscriptionManagerMessages

  /**
    * Used to initialize the streams when we receive the message that messaging is alive.
    */
  case class InitStream(uri: EndPoint) extends SubscriptionManagerMessages

  override def start(config: Config): Boolean = {
    import net.jalnero.easyrest.core.EasyRestActionSystem.system
    // This must run before initStream, since every helper below sends to the stored actor, which
    // stays unset until start.
    NotificationSubscriptionManager.apply(system)

    // If messaging SS is already up then we want to be eager with the initialization.
    if (MessagingSubSystem.isServiceUp()) {
      // When messaging is not yet up, nothing here sends InitStream, so subscriptions fail until
      // the stream is started elsewhere.
      initStream("jms:topic:database-changes")
    }

    // TODO: for now always returning true.
    true
  }

  override def stop(): Unit = {
    import net.jalnero.easyrest.core.EasyRestActionSystem.system
    // The subscription registries live inside this actor, so stopping it drops every stream
    // registry with it.
    system.stop(notificationSubscriptionManagerActor)
  }

  override def name(): String = "Easy-rest-notification-subscription-subsystem"

  /**
    * Returns the subscription management actor.
    */
  def findNotificationSubscriptionManager: ActorRef = notificationSubscriptionManagerActor

  /**
    * Adds a subscriber for the given stream.
    *
    * @param channel The channel for the eventstream.
    * @param stream  The stream uri.
    * @param filter  The optional filter on this stream,
    */
  def addSubscriber(channel: ActorRef, stream: String, filter: Option[String] = None): Unit = {
    notificationSubscriptionManagerActor ! AddSubscriber(channel, streamToUri(stream), filter)
  }

  /**
    * Initializes the stream for the given endpoint
    *
    * @param uri The uri for which we are initializing the stream for.
    */
  def initStream(uri: EndPoint): Unit = {
    notificationSubscriptionManagerActor ! InitStream(uri)
  }

  /**
    * Converts a stream param to an Endpoint.
    *
    * Note: Currently this function is trivial.
    *
    * @param uri The stream we are given
    * @return The Endpoint uri.
    */
  private def streamToUri(uri: String): EndPoint = uri

  /**
    * Returns the JMS Props for the given endpoint.
    */
  protected[notification] def getJmsPropsForEndPoint(uri: EndPoint): Props = {
    // The uri becomes the constructor argument of the consumer actor, which the messaging actor
    // creates.
    Props(classOf[JmsDbConsumerAndNotificationActor],
      uri
    )
  }

}

sealed trait SubscriptionManagerMessages

private[notification] class NotificationSubscriptionManagementActor extends Actor with LazyLogging {

  import MessagingSubSystem._
  import NotificationSubscriptionManager._

  /**
    * Maintains a registry of streams to subscribers to those streams.
    */
  val notificationRegistry: mutable.Map[EndPoint, EasyRestNotificationRegistry] = mutable.Map()

  override def receive: Receive = {

    case AddSubscriber(channel, uri, filter) =>

      logger.debug(s"Add subscriber to $uri")

      // The lookup matches the stream string exactly, because streamToUri returns it unchanged; a
      // client must ask for "jms:topic:database-changes" to join that stream.
      notificationRegistry
        .get(uri)
        .map({ registry =>
          logger.debug(s"SUBSCRIPTION STARTING $uri")
          registry.subscribe(filter, channel)
        }).orElse({
        // There is no registry until the consumer for this uri has been acknowledged, so early
        // subscribers get a failure and no close handler is registered.
        logger.debug(s"SUBSCRIPTION FAILURE $uri")
        channel ! StreamSubscriptionFailure
        None
      }).map({ sub =>
        channel ! RegisterClosedHandler(
          () => {
            logger.debug(
              s"Closing channel callback for subscription $sub and $uri "
            )
            // note we are calling unsubscribe on the registry after say the http connection has been closed.
            notificationRegistry.get(uri).map(registry => {
              // This callback runs when the client connection closes, and it looks the registry up
              // again by uri rather than reusing the one it subscribed to.
              registry.unsubscribe(sub.get)
            })
          }
        )
      })

    // Asks the messaging actor to start a consumer for this stream; the stream registry
    // is created once the consumer has been acknowledged.
    case InitStream(uri) =>

      // Find a consumer for this stream.
      messagingActor !
        MessagingActor.StartConsumerFor(getJmsPropsForEndPoint(uri), uri)

    // For now we are going to keep a hash table with the uri as a key
    // and the stream registry as a value. This is only good as long as we keep single instances
    // not sure if we should generalize this so that we can have multi-master.
    case MessagingActor.ConsumerCreatedAck(consumer, endPoint) =>

      logger.debug(s"Stream created for $endPoint with $consumer")

      // A repeated acknowledgement for the same endpoint adds the consumer to the existing
      // registry instead of replacing it, so earlier subscribers stay attached.
      notificationRegistry
        .get(endPoint)
        .map(registry => {
          registry ++ consumer
        })
        .orElse({
          logger.debug(s"Stream added for $endPoint with $consumer")

          val streamRegistry = EasyRestNotificationRegistry(endPoint)
          streamRegistry ++ consumer

          notificationRegistry += (endPoint -> streamRegistry)
          None
        })
  }
}
