package net.jalnero.easyrest.core

import akka.actor.Actor
import spray.routing.{Route, HttpService}
import com.typesafe.scalalogging.LazyLogging
import akka.event.LoggingReceive
import net.jalnero.easyrest.rest.KeystoneRouting

trait EasyRestActor extends Actor with HttpService with KeystoneRouting with LazyLogging {

  def actorRefFactory = context

  // combines the keystone route with the route defined by the subclass, if there is one
  private def createRoute : Route = {
    val selfDefRouting = getRoute
    selfDefRouting match {
      // A null from getRoute means the subclass adds nothing, and only the keystone route is
      // served.
      case null => {
        keystoneRouting
      }
      case _ => {
        // The keystone route is tried first. The subclass route is reached only when keystone
        // rejects the request.
        keystoneRouting ~ selfDefRouting
      }
    }
  }

  def getRoute: Route

  def receive = LoggingReceive {
    runRoute(createRoute)
  }
}
