package net.jalnero.easyrest.notification

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object Notification {
  /**
   * Thread-safe, so consumers on several threads can share it.
   */
  val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss z")

  /**
   * Current time in the default time zone, with a zone abbreviation appended.
   */
  def getTime() = format.format(ZonedDateTime.now)
}

trait Notification
