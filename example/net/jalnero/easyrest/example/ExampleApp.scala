package net.jalnero.easyrest.example

import net.jalnero.easyrest.boot.Bootstrap
import net.jalnero.easyrest.core.{EasyRestActor, EasyRestSubSystemInit}
import net.jalnero.easyrest.streams.spray.StreamsRestRoutes

/**
 * The shortest easy-rest application: the streams routes beside the Keystone login.
 * A port given as the first argument overrides easy-rest.server.port.
 */
object ExampleApp extends Bootstrap[ExampleActor] with EasyRestSubSystemInit {
  def main(args: Array[String]): Unit = start(args.headOption.map("port" -> _).toMap)
}

class ExampleActor extends EasyRestActor with StreamsRestRoutes {
  def getRoute = streamsRestApiRouting
}
