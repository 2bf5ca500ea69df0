package net.jalnero.easyrest.ejbactor.system

import akka.actor._
import akka.camel.{CamelMessage, Producer}
import akka.routing.FromConfig
import akka.util.Timeout
import com.typesafe.scalalogging.LazyLogging
import org.apache.camel.CamelExecutionException

import scala.concurrent.duration._
import scala.language.postfixOps

object DefaultEJBInvocationActor extends LazyLogging {

  /**
   * default timeout for the actor operations
   */
  implicit val timeout = Timeout(10 seconds)

  private var router: Option[ActorRef] = None

  val supervisor = OneForOneStrategy() {
    // Camel failures restart the failing worker; any other exception resumes it with its state
    // kept.
    case e: CamelExecutionException => SupervisorStrategy.Restart
    case _: Exception             => SupervisorStrategy.Resume
  }

  /**
   * Check if the actor is initialized
   */
  def apply() {
    apply(EJBSubSystem.ejbActorSystem)
  }

  def apply(system: ActorSystem) {
    // Only the first call creates the router; later calls do nothing, since the name
    // "ejb-invoker-router" can exist only once per actor system.
    router match {
      case None =>
        router =
          // Router type and pool size are read from the deployment config for this name.
          Option(system.actorOf(FromConfig(supervisorStrategy = supervisor).props(Props[EJBInvokerWorker]), name = "ejb-invoker-router"))
      case Some(actor) =>
    }
  }

  /**
   * gets an actor ref to pass the message using !
   *
   * @return an actor ref of EJB invoker router
   */
  def getEjbInvokerActor: ActorRef = {
    router.getOrElse({
      apply()
      router.get
    })
  }
}

/**
 * EJB invocation messages
 */
sealed trait EJBInvocationMessages

/**
 * Message to invoke a method in an EJB
 *
 * @param uri camel uri of the ejb
 * @param msg message to pass to camel
 */
case class InvokeEJB(uri: String, msg: CamelMessage) extends EJBInvocationMessages

/**
 * Message to invoke a method in an EJB
 *
 * @param uri ejb camel uri
 * @param msg message to pass to camel
 * @param target target actor to forward
 */
case class InvokerWithForwarder(uri: String, msg: CamelMessage, target: ActorRef) extends EJBInvocationMessages

/**
 * Invokes an EJB through the Camel template and replies with the result
 */
class EJBInvokerWorker extends Actor with LazyLogging {

  override def receive = {
    case InvokeEJB(uri, msg) =>
      val template = EJBSubSystem.camel.template
      try {
        sender() ! template.requestBody(uri, msg.body)
      } catch {
        case e: CamelExecutionException =>
          sender() ! Status.Failure(e)
          // Rethrowing after the reply lets the supervisor restart this worker; the Status.Failure
          // sent first makes the asker's future fail instead of waiting for the timeout.
          throw e
      }
    // the forwarder makes the call and hands the reply to target
    case InvokerWithForwarder(uri, msg, target) => context.actorOf(Props(classOf[EJBForwarder], uri, target)) ! msg
  }
}

/**
 * Forwards message to the given actor
 *
 * @param uri ejb camel uri
 * @param target target to forward response
 */
class EJBForwarder(uri: String, target: ActorRef) extends Actor with Producer with LazyLogging {
  def endpointUri = uri
  /**
   * Replies go to target, not back to the sender.
   */
  override def routeResponse(msg: Any) { target ! msg }
}
