/*
 * Keeps, for one endpoint stream, a map from consumer actors to a PublishSubject and the
 * subscriptions attached to it. A consumer is registered through ++(ActorRef), which creates its
 * subject and sends it back in ConnectSubject. subscribe then picks the entry with the fewest
 * subscriptions, filters its notifications by object type, and forwards each one as JSON text in a
 * Message to the caller's channel, or sends CloseConnection on error. unsubscribe detaches a
 * subscription and drops it from every entry.
 */
package net.jalnero.easyrest.notification

import akka.actor._
import com.typesafe.scalalogging.LazyLogging
import net.jalnero.easyrest.notification.DatabaseChangesNotificationProtocol._
import net.jalnero.easyrest.rest.EasyRestServerSideEventDirective.{CloseConnection, Message}
import rx.lang.scala.subjects.PublishSubject
import rx.lang.scala.{Subject, Subscription}
import spray.json._

private[notification] object EasyRestNotificationRegistry {

  type EndPoint = String
  type Filter = String

  /**
   * Binds a new registry to the given endpoint through an anonymous subclass, because stream is
   * abstract in the trait.
   */
  def apply(endPoint: EndPoint): EasyRestNotificationRegistry = {
    new EasyRestNotificationRegistry {
      val stream: EasyRestNotificationRegistry.EndPoint = endPoint
    }
  }
}

/**
 * subscriptions is a var so the registry can update an entry's subscription set in place without
 * rebuilding the map.
 */
class NotificationData(val subject: Subject[DatabaseChangesNotification], var subscriptions: Set[Subscription] = Set())

private[notification] sealed trait EasyRestNotificationRegistry extends LazyLogging {

  import EasyRestNotificationRegistry._

  type Registry = Map[ActorRef, NotificationData]

  val stream: EndPoint
  private var registry: Registry = Map.empty

  def subscribe(filter: Option[Filter] = None, senderChannel: ActorRef): Option[Subscription] = {
    val subActor: (Option[Subject[DatabaseChangesNotification]], ActorRef) = getSubjectAndActor
    val subject: Subject[DatabaseChangesNotification] = subActor._1.getOrElse(throw new Exception("No subject found"))
    val jmsActor: ActorRef = subActor._2

    logger.warn(s"subscription attached to $jmsActor")

    // A None filter passes every notification, while Some("x") passes only those whose objType
    // equals "x".
    val subscription: Subscription = subject.
      filter(notification => filter.isEmpty || notification.objType == filter.get).
      subscribe(
        notification => {
          val message: String = convert(notification)
          logger.trace(s"Subscription received message onNext ${message} send back to channel $senderChannel")
          senderChannel ! Message(message)
        },
        error => {
          logger.error("JMS Message failure closing channel", error);
          senderChannel ! CloseConnection
        }
      )
    ++(jmsActor, subscription)
    Some(subscription)
  }

  private def convert(msg: DatabaseChangesNotification) = {
    msg.toJson.toString()
  }

  /**
   * DISCONNECT without closing the websocket
   */
  def unsubscribe(subscription: Subscription) = {
    subscription.unsubscribe
    --(subscription)
  }

  /**
   * We applied here Balancing pool routing
   * we choose the less loaded subject
   */
  private def getSubjectAndActor: (Option[Subject[DatabaseChangesNotification]], ActorRef) = {
    // Picks the entry with the smallest subscription set, so sizes 3 and 1 choose the second. On
    // an empty registry minBy throws, so ++(ActorRef) must run before subscribe.
    val m: (ActorRef, NotificationData) = registry.minBy {
      v => v._2.subscriptions.size
    }
    (Some(m._2.subject), m._1)
  }

  private def ++(jmsActor: ActorRef, subscription: Subscription) = {
    registry.get(jmsActor).map {
      notification =>
        notification.subscriptions += subscription
        None
    }
  }

  private def --(subscription: Subscription) = {
    // The predicate always returns true, so every entry is visited and the subscription is removed
    // wherever it appears.
    registry.forall(
      v => {
        v._2.subscriptions -= subscription
        true
      }
    )
  }

  //create the grouping bucket on first connection
  def ++(jmsConsumer: ActorRef): Unit = {
    // Only an unknown consumer gets a new subject, and a repeated call leaves the existing entry
    // unchanged and sends nothing.
    registry.get(jmsConsumer).orElse {
      registry = registry + (jmsConsumer -> new NotificationData(PublishSubject()))
      jmsConsumer ! ConnectSubject(registry.get(jmsConsumer).map(_.subject))

      Some(registry)
    }
  }

  def getSubject(jmsActor: ActorRef) = registry.get(jmsActor).map(_.subject)

}
