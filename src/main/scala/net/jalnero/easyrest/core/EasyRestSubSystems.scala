/*
 * Defines the start/stop contract of a subsystem, which carries an atomic init flag, and a boot
 * step that starts three fixed subsystems with the config's server section. Each subsystem not yet
 * marked done is started, its returned boolean becomes the flag, and the outcome is logged. An
 * exception is logged and the loop continues with the next subsystem.
 */
package net.jalnero.easyrest.core

import com.typesafe.config.Config
import net.jalnero.easyrest.boot.BootUnit
import java.util.concurrent.atomic.AtomicBoolean
import net.jalnero.easyrest.ejbactor.system.EJBSubSystem
import com.typesafe.scalalogging.LazyLogging
import net.jalnero.easyrest.messaging.MessagingSubSystem
import net.jalnero.easyrest.notification.NotificationSubscriptionManager

trait EasyRestSubSystems {
  var init = new AtomicBoolean(false)

  def start(config: Config): Boolean
  def stop(): Unit
  def name(): String
  def initDone() = init.get
  def initStatus(status: Boolean) = {
    // Returns the previous flag value.
    init.getAndSet(status)
  }

  def isServiceUp() = init.get

}

trait EasyRestSubSystemInit extends BootUnit with LazyLogging {
  booting { conf: com.typesafe.config.Config =>

    val subsystems = List[EasyRestSubSystems](EJBSubSystem, MessagingSubSystem, NotificationSubscriptionManager)

    // Throws before any subsystem starts if conf has no server object, since this is outside the
    // try.
    val serverConfig = conf.getObject("server").toConfig()
    subsystems.foreach { subsystem =>
      try {
        if (!subsystem.initDone) {
          logger.warn(s"Starting subsystem ${subsystem.name}")
          subsystem.initStatus(subsystem.start(serverConfig))

          if (subsystem.initDone) {
            logger.warn(s"Finished initialization of ${subsystem.name}")
          } else {
            logger.warn(s"${subsystem.name} is not initialized")
          }
        }
      } catch {
        case e: Exception =>
          logger.error(s"Failed initializing ${subsystem.name}", e)
      }
    }
  }
}
