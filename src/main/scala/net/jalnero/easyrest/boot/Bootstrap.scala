package net.jalnero.easyrest.boot

import akka.actor.Props
import akka.io.Tcp.Bound
import akka.pattern.ask
import akka.util.Timeout
import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.LazyLogging
import net.jalnero.easyrest.core.{Configurable, EasyRestActionSystem, EasyRestActor, EasyRestEnvironment}

import scala.concurrent.duration._
import scala.concurrent.Await
import scala.concurrent.Future
import scala.reflect.ClassTag

/**
  * Application entrance point has to extend Bootstrap abstract class by passing customized Resource class.
  * @tparam T Resource class
  */
abstract class Bootstrap[T <: EasyRestActor : ClassTag] extends Configurable with LazyLogging {

  implicit val system = EasyRestActionSystem.system
  /**
   * Bounds the ask in start and stop, so Await.result with Duration.Inf still fails after 5
   * seconds instead of blocking.
   */
  implicit val timeout = new Timeout(5 seconds)

  /**
    * Start the server, all the units will be performed on this step.
    * @param options Start options include 'port'
    * @return Return the status of the actor system having started or not
    */
  def start(options: Map[String, String] = Map()): Boolean = {

    import akka.io.IO
    import spray.can.Http

    // create and start the rest service actor
    val restActor = system.actorOf(Props[T], "easyrest-" + implicitly[ClassTag[T]].runtimeClass.getSimpleName)

    val easyRestConfig = ConfigFactory.load.getObject("easy-rest").toConfig

    // Booting units run after the rest actor exists but before the port is bound.
    BootUnits.bootingUnits.foreach(unit => unit(easyRestConfig))

    val serverConfig = easyRestConfig.getObject("server").toConfig

    // A "port" option overrides the config port, and a non-numeric value makes parseInt throw.
    val serverPort = options.getOrElse("port", serverConfig.getInt("port") + "")

    // start a new HTTP server with our service actor as the handler
    val state = IO(Http) ? Http.Bind(restActor, interface = serverConfig.getString("address"), port = Integer.parseInt(serverPort))
    Await.result(state, Duration.Inf) match {
      case Bound(x) =>

        // Booted units run only after a successful bind.
        BootUnits.bootedUnits.foreach(unit => unit(easyRestConfig))

        logger.info("The server was successfully started on port: " + serverPort + ", in " + EasyRestEnvironment.getRunningMode + " mode")
        true

      // Any reply other than Bound, such as a failed bind, returns false.
      case _ =>
        logger.error("The server was failed to start")
        false
    }

  }

  /**
    * Shut down the server
    * @return Return the status of the actor system shutdown
    */
  def stop(): Future[Any] = {
    import akka.io.IO
    import spray.can.Http
    // The listener that Http.Bind started unbinds on Http.Unbind; the manager itself handles no
    // command that stops a listener.
    system.actorSelection(IO(Http).path / "listener-*") ? Http.Unbind
  }
}
