package stubs

import java.io.File
import javax.jms.{Connection, Session}

import com.typesafe.config.ConfigFactory
import net.jalnero.jmp.cmp.systemService.security.ManagedObjectInfo
import org.hornetq.api.core.TransportConfiguration
import org.hornetq.api.jms.{HornetQJMSClient, JMSFactoryType}
import org.hornetq.core.config.impl.ConfigurationImpl
import org.hornetq.core.remoting.impl.netty.{NettyAcceptorFactory, NettyConnectorFactory}
import org.hornetq.jms.server.config.impl.{JMSConfigurationImpl, TopicConfigurationImpl}
import org.hornetq.jms.server.embedded.EmbeddedJMS

import scala.collection.JavaConverters._

/**
 * Launcher of the messaging side: the real HornetQ broker embedded (Netty acceptor on localhost,
 * topic database-changes, no persistence), and a stand-in for the maker's database-change
 * publisher, which sends each change given to it as an ObjectMessage holding a ManagedObjectInfo.
 *
 * Start: BrokerStub (the port comes from easy-rest.server.messaging in
 * configuration/application.conf), then one change a line on its input:
 * objName objType rowId entityCategory jpaOperation
 */
object BrokerStub {
  val topic = "database-changes"

  private def transport(factory: Class[_], port: Int) =
    new TransportConfiguration(factory.getName, Map[String, AnyRef]("host" -> "localhost", "port" -> port.toString).asJava)

  def start(port: Int): EmbeddedJMS = {
    val config = new ConfigurationImpl()
    config.setPersistenceEnabled(false)
    config.setSecurityEnabled(false)
    config.setJournalDirectory("target/hornetq")
    config.getAcceptorConfigurations.add(transport(classOf[NettyAcceptorFactory], port))
    val jmsConfig = new JMSConfigurationImpl()
    jmsConfig.getTopicConfigurations.add(new TopicConfigurationImpl(topic, "/topic/" + topic))
    val broker = new EmbeddedJMS()
    broker.setConfiguration(config)
    broker.setJmsConfiguration(jmsConfig)
    broker.start()
    broker
  }

  /** A connection to the broker on localhost; close it when done */
  def connect(port: Int): Connection =
    HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF, transport(classOf[NettyConnectorFactory], port)).createConnection()

  /** Sends one change, given as "objName objType rowId entityCategory jpaOperation" */
  def publish(connection: Connection, change: String): Unit = {
    val Array(objName, objType, rowId, entityCategory, jpaOperation) = change.trim.split("\\s+")
    val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
    try {
      session.createProducer(session.createTopic(topic)).send(
        session.createObjectMessage(new ManagedObjectInfo(objName, objType, rowId.toLong, entityCategory, jpaOperation)))
    } finally session.close()
  }

  def main(args: Array[String]): Unit = {
    System.setProperty("logback.configurationFile", "configuration/logback.xml")
    val port = ConfigFactory.parseFile(new File("configuration/application.conf")).getInt("easy-rest.server.messaging.port")
    start(port)
    val connection = connect(port)
    println(s"HornetQ broker on localhost:$port, topic $topic; one change a line: objName objType rowId entityCategory jpaOperation")
    for (line <- scala.io.Source.stdin.getLines() if line.trim.nonEmpty) {
      try {
        publish(connection, line)
        println("sent: " + line)
      } catch {
        case e: Exception => println(s"not sent: $e")
      }
    }
  }
}
