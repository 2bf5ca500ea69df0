/*
 * Wires Camel's ejb component, taken from the Camel context of a dedicated actor system, to an EJB
 * server. start gives the component JNDI properties and an InitialContext, both built from
 * jboss-ejb-client.properties and jndi.properties in the configPath directory, then calls
 * DefaultEJBInvocationActor. JNDISetup rereads the files on each call, and a missing file or read
 * error just leaves that file's properties empty. stop shuts the actor system down.
 */
package net.jalnero.easyrest.ejbactor.system

import akka.actor.ActorSystem
import akka.camel.CamelExtension
import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import java.io.{ File, FileInputStream }
import java.util.Properties
import javax.naming.InitialContext
import net.jalnero.easyrest.core.{ Configurable, EasyRestSubSystems }
import org.apache.camel.component.ejb.EjbComponent

/**
 * This would contain ejb stuff
 */
object EJBSubSystem extends Configurable with EasyRestSubSystems with LazyLogging {

  final val ejbActorSystem = ActorSystem("easy-rest-ejb-subsystem")
  final val camel = CamelExtension(ejbActorSystem)

  override def start(config: Config) = {
    val ejb = camel.context.getComponent("ejb", classOf[EjbComponent])
    // Null if the InitialContext constructor throws; the stack trace is printed and start carries
    // on.
    val ctx = JNDISetup.getInitContext
    ejb.setProperties(JNDISetup.getProperties)
    ejb.setContext(ctx)
    DefaultEJBInvocationActor()
    true //todo: return something more useful
  }

  override def stop() {
    ejbActorSystem.shutdown()
  }

  override def name(): String = "Easy-rest-ejb-subsystem"
}

private object JNDISetup extends Configurable with LazyLogging {

  def getInitContext: InitialContext = {
    var ctx: InitialContext = null
    try {
      ctx = new InitialContext(getProperties)
    } catch {
      case e: Exception => e.printStackTrace()
    }
    ctx
  }

  def getProperties: Properties = {
    val properties = new Properties()
    // Loaded in this order, so a key in jndi.properties overrides the same key from the ejb client
    // file.
    properties.putAll(readEjbClientProperties: java.util.Map[_, _])
    properties.putAll(readJndiProperties: java.util.Map[_, _])
    // only the keys are logged, the values may hold credentials
    logger.warn("Properties: " + properties.keySet)
    properties
  }

  def readJndiProperties = readProperties("jndi.properties")

  def readEjbClientProperties = readProperties("jboss-ejb-client.properties")

  def readProperties(fileName: String): Properties = {
    val properties = new Properties()
    try {
      // If configPath is not a readable directory, listFiles returns null and the filter throws,
      // which the catch below turns into empty properties.
      val files: Array[File] = new File(configPath).listFiles().filter(_.getName == fileName)
      if (files.length == 1) {
        val in = new FileInputStream(files.head)
        try properties.load(in) finally in.close()
      }
    } catch {
      case e: Exception => //ignore
    }
    properties
  }
}
