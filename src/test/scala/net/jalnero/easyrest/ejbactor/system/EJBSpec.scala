/*
 * Starts the EJB subsystem with an empty config and drives DefaultEJBInvocationActor through the
 * ejb:greeter?method=greet endpoint. It is driven either by ask, whose answer is the bean's reply,
 * or with InvokerWithForwarder, which sends the reply to another actor.
 */
package net.jalnero.easyrest.ejbactor.system

import akka.actor.{Actor, Props}
import akka.camel.CamelMessage
import akka.pattern.ask
import com.typesafe.config.ConfigFactory
import org.apache.camel.CamelExecutionException
import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Promise}

@RunWith(classOf[JUnitRunner])
class EJBSpec extends Specification {
  // The cases run in order and share the one subsystem that is started when the spec is
  // constructed.
  sequential

  val started = EJBSubSystem.start(ConfigFactory.empty)
  val uri = "ejb:greeter?method=greet"
  def invoke(name: String) =
    // Asks with the invoker's own timeout, then waits at most ten seconds for the answer.
    Await.result(DefaultEJBInvocationActor.getEjbInvokerActor.ask(InvokeEJB(uri, CamelMessage(name, Map())))(DefaultEJBInvocationActor.timeout),
      Duration(10, "s"))

  "The EJB invoker" should {
    "answer with the bean's reply" in {
      (started must beTrue) and (invoke("Bob") must_== "Hello, Bob")
    }

    "fail when the call fails" in {
      // An empty name makes the bean call fail, and Await rethrows the Camel failure from the
      // failed future.
      invoke("") must throwA[CamelExecutionException]
    }

    "hand the reply to the forwarder's target" in {
      val reply = Promise[Any]()
      // Completes the promise with the first message it receives, which must be a CamelMessage
      // whose body is the reply.
      val target = EJBSubSystem.ejbActorSystem.actorOf(Props(new Actor { def receive = { case m => reply.trySuccess(m) } }))
      DefaultEJBInvocationActor.getEjbInvokerActor ! InvokerWithForwarder(uri, CamelMessage("Ann", Map()), target)
      Await.result(reply.future, Duration(10, "s")).asInstanceOf[CamelMessage].body must_== "Hello, Ann"
    }
  }
}
