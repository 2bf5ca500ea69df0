/*
 * Exercises MessagingActor's states by asking it messages and comparing the answers. Before
 * StartMessagingService, consumer requests answer SystemUninitialized. After it, consumers are
 * acknowledged and can be stopped, and ResetSystem returns the actor to the uninitialized state.
 * MessagingSubSystem's refusal to start without messaging settings is checked separately.
 */
package net.jalnero.easyrest.messaging

import akka.actor.{Actor, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import com.typesafe.config.ConfigFactory
import net.jalnero.easyrest.messaging.MessagingActor._
import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner

import scala.concurrent.Await
import scala.concurrent.duration.Duration

/**
 * Ignores every message; only its creation and stopping matter here.
 */
class IdleConsumer extends Actor {
  def receive = Actor.emptyBehavior
}

@RunWith(classOf[JUnitRunner])
class MessagingSpec extends Specification {
  // The cases run in order because the first one needs the actor still uninitialized.
  sequential

  val system = ActorSystem("messaging-spec")
  val messaging = system.actorOf(Props[MessagingActor])
  implicit val timeout = Timeout(Duration(10, "s"))

  def answer(message: Any) = Await.result(messaging ? message, timeout.duration)

  "MessagingActor" should {
    "answer SystemUninitialized before the service starts" in {
      answer(StartConsumer(Props[IdleConsumer])) must_== SystemUninitialized
    }

    "acknowledge consumers, stop them once and go back to uninitialized on reset" in {
      // Told, not asked, so its reply is not checked.
      messaging ! StartMessagingService(JMSMessagingServiceConfig("localhost", "5445"))
      // A plain StartConsumer is acknowledged with an empty endpoint, while StartConsumerFor
      // echoes the endpoint it was given.
      val ConsumerCreatedAck(first, "") = answer(StartConsumer(Props[IdleConsumer]))
      val ConsumerCreatedAck(second, endPoint) = answer(StartConsumerFor(Props[IdleConsumer], "jms:topic:x"))
      (endPoint must_== "jms:topic:x") and (answer(StopConsumer(first)) must_== ACK) and
        (answer(StopConsumer(first)) must_== NotFound) and (answer(ResetSystem) must_== ACK) and
        (answer(StopConsumer(second)) must_== SystemUninitialized)
    }
  }

  "MessagingSubSystem" should {
    "not start without messaging settings" in {
      // A config holding only an address lacks the messaging settings, so start answers false
      // rather than throwing.
      MessagingSubSystem.start(ConfigFactory.parseString("address = localhost")) must beFalse
    }
  }
}
