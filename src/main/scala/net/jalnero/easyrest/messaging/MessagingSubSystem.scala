/*
 * Starts a JMS messaging service from the messaging section of the config. start sends host and
 * port in a StartMessagingService message to one actor, and answers false with a warning when the
 * section or a key is missing. The actor system, actor and Camel extension are lazy, so none
 * exists until first used.
 */
package net.jalnero.easyrest.messaging

import akka.actor.{ ActorRef, Props, ActorSystem }
import akka.camel.{ CamelExtension, Camel }
import com.typesafe.config.ConfigException.Missing
import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import net.jalnero.easyrest.core.EasyRestSubSystems
import net.jalnero.easyrest.messaging.MessagingActor.StartMessagingService

object MessagingSubSystem extends EasyRestSubSystems with LazyLogging {

  implicit lazy val system: ActorSystem = ActorSystem("easy-rest-messaging-subsystem")
  lazy val messagingActor: ActorRef = system.actorOf(Props[MessagingActor], "easy-rest-messaging-actor")
  lazy val messagingCamel: Camel = CamelExtension(system)

  def start(config: Config): Boolean = {
    var initsuccess = false
    try {
      val messagingConfig = config.getObject("messaging").toConfig
      if (messagingConfig != null) {
        startMessagingSubSystem(messagingConfig)
        initsuccess = true
      }
    } catch {
      // Also catches a missing host or port, since getString throws this too.
      case ex: Missing =>
        logger.warn("Missing messaging config wont start messaging sub system")
    }
    initsuccess
  }

  def stop() {
    // Touching the lazy field creates the actor system and actor if start never ran.
    if (messagingActor != null) {
      system.stop(messagingActor)
    }
  }

  def name(): String = "Easy-Rest-Messaging-Subsystem"

  private def startMessagingSubSystem(messagingConfig: Config) {
    //For now its ok but we might need to support more messaging services
    //todo: make a common config which would use application.conf, user specified config and system properties(for jvm parameters over ride)
    val host = messagingConfig.getString("host")
    val port = messagingConfig.getString("port")
    logger.warn("Starting messaging subsystem with address[%s] host [%s]".format(host, port))
    if (host != null && port != null) {
      // The send does not wait, so start returns true before the service is up.
      messagingActor ! StartMessagingService(JMSMessagingServiceConfig(host, port))
    }
  }
}
