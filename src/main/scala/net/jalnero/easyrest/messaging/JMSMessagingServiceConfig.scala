package net.jalnero.easyrest.messaging

object JMSMessagingServiceConfig
{
  /**
   * Port stays a String, as read from config.
   */
  def apply(host: String, port: String): JMSMessagingServiceConfig = new JMSMessagingServiceConfig(host, port)
}

//TODO: Define an interface for this
class JMSMessagingServiceConfig (
  val host: String,
  val port: String
)
{
}
