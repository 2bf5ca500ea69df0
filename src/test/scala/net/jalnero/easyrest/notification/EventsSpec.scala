/*
 * Runs ExampleApp against an embedded HornetQ broker and follows its server-sent event stream over
 * plain HTTP. Before all cases, the broker is started, then the app on port 18080. Changes
 * published on the database-changes topic must then appear as events on each open stream, filtered
 * by obj-category where a filter is asked for. The cases run in order and share the running app,
 * so stopped has to come last.
 */
package net.jalnero.easyrest.notification

import java.io.{BufferedReader, InputStreamReader}
import java.net.{ConnectException, Socket, URL}

import akka.actor.{Actor, Props}
import com.typesafe.config.ConfigFactory
import net.jalnero.easyrest.core.EasyRestActionSystem.system
import net.jalnero.easyrest.example.ExampleApp
import net.jalnero.easyrest.rest.EasyRestServerSideEventDirective.StreamSubscriptionFailure
import net.jalnero.easyrest.testkit.{BeforeAllAfterAllTrait, EasyRestRouteTest}
import org.junit.runner.RunWith
import org.specs2.runner.JUnitRunner
import spray.json._
import stubs.BrokerStub

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Promise}
import scala.io.Source

@RunWith(classOf[JUnitRunner])
class EventsSpec extends BeforeAllAfterAllTrait with EasyRestRouteTest {

  def is = sequential ^ s2"""
  The example server starts with its subsystems on the port given                     $started
  Each change published on database-changes is one event; obj-category keeps its type $events
  Subscribing to a stream that does not exist fails                                   $noStream
  stop() closes the port                                                              $stopped
  """

  val port = 18080
  val messagingPort = ConfigFactory.load().getInt("easy-rest.server.messaging.port")
  /**
   * Lazy, so the broker starts only when beforeAll touches it, before the app that will connect to
   * it.
   */
  lazy val broker = BrokerStub.start(messagingPort)
  /**
   * Opened on the first publish and closed in afterAll before the broker is stopped.
   */
  lazy val connection = BrokerStub.connect(messagingPort)
  var startResult = false

  def beforeAll() = {
    broker
    startResult = ExampleApp.start(Map("port" -> port.toString))
  }

  def afterAll() = {
    connection.close()
    broker.stop()
  }

  def follow(query: String) = {
    // Opens one event stream. A read that blocks for 20 seconds fails instead of hanging the spec,
    // and the first line read is skipped because it is the ':' comment the channel writes when the
    // response starts.
    val http = new URL(s"http://localhost:$port/restconf/streams/stream/database-changes/events$query").openConnection()
    http.setReadTimeout(20000)
    val reader = new BufferedReader(new InputStreamReader(http.getInputStream, "UTF-8"))
    reader.readLine()
    reader
  }

  /**
   * Skips lines until one starts with "data: ", then parses the rest as JSON and returns the
   * object under notification; the blank lines between events are skipped this way.
   */
  def nextEvent(reader: BufferedReader): JsObject = {
    val line = reader.readLine()
    if (line.startsWith("data: ")) line.substring(6).parseJson.asJsObject.fields("notification").asJsObject
    else nextEvent(reader)
  }

  def started = (startResult must beTrue) and
    (Source.fromURL(s"http://localhost:$port/restconf/streams").mkString must contain("database-changes"))

  def events = {
    val all = follow("")
    val interfaces = follow("?obj-category=interface")
    // Gives both subscriptions time to be set up before anything is published.
    Thread.sleep(1000)
    // Each string is objName objType rowId entityCategory jpaOperation; eth0 and eth1 share the
    // type interface, so the filtered stream must skip vm1.
    Seq("eth0 interface 42 network UPDATE", "vm1 server 7 compute CREATE", "eth1 interface 43 network DELETE")
      .foreach(BrokerStub.publish(connection, _))
    // event-time is removed before comparing because its value varies; the uuid expected for row
    // id 42 is 00000042.
    val first = nextEvent(all)
    (first.fields - "event-time" must_== Map("object-name" -> JsString("eth0"), "object-type" -> JsString("interface"),
      "row-id" -> JsNumber(42), "uuid" -> JsString("00000042"), "operation" -> JsString("UPDATE"),
      "entity-category" -> JsString("network"))) and
      (nextEvent(all).fields("object-name") must_== JsString("vm1")) and
      (Seq(nextEvent(interfaces), nextEvent(interfaces)).map(_.fields("object-name")) must_== Seq(JsString("eth0"), JsString("eth1")))
  }

  def noStream = {
    val answer = Promise[Any]()
    // This bare actor takes the place of an event channel and keeps the first message it is sent.
    val channel = system.actorOf(Props(new Actor { def receive = { case m => answer.trySuccess(m) } }))
    // No stream exists on this endpoint, so the subscription manager must answer the channel with
    // StreamSubscriptionFailure.
    NotificationSubscriptionManager.addSubscriber(channel, "jms:topic:nothing")
    Await.result(answer.future, Duration(10, "s")) must_== StreamSubscriptionFailure
  }

  def stopped = {
    Await.result(ExampleApp.stop(), Duration(10, "s"))
    // On Java 11 and later akka's selector closes the unbound socket when it next wakes: a first
    // connection may still be taken, the next ones are refused.
    scala.util.Try(new Socket("localhost", port).close())
    // Leaves time for the socket to be closed after the probe connection above.
    Thread.sleep(200)
    new Socket("localhost", port) must throwA[ConnectException]
  }
}
