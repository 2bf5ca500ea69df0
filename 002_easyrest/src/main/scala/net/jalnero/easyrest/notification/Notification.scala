package net.jalnero.easyrest.notification

import java.text.SimpleDateFormat
import java.util.Calendar

object Notification {
  val format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z")

  /**
   * Current time in the default time zone, with a zone abbreviation appended.
   */
  def getTime() = format.format(Calendar.getInstance.getTime)
}

trait Notification
