/*
 * Creates one shared Akka actor system on first access to the object.
 */
package net.jalnero.easyrest.core

import akka.actor.ActorSystem

object EasyRestActionSystem {
  val system = ActorSystem("easy-rest-system")
}
