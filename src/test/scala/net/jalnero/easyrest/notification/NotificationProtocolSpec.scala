/*
 * Checks that DatabaseChangesNotificationProtocol writes a notification wrapped in a notification
 * object, with hyphenated field names and the row id as a number. Both sides are parsed JSON, so
 * field order and whitespace do not affect the comparison.
 */
package net.jalnero.easyrest.notification

import net.jalnero.easyrest.notification.DatabaseChangesNotificationProtocol._
import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner
import spray.json._

@RunWith(classOf[JUnitRunner])
class NotificationProtocolSpec extends Specification {
  "a database change notification" should {
    "be written under notification with the wire names" in {
      DatabaseChangesNotification("2026-12-15T06:00:00 UTC", "eth0", "interface", 42, "00000042", "network", "UPDATE").toJson must_==
        """{"notification":{"event-time":"2026-12-15T06:00:00 UTC","object-name":"eth0","object-type":"interface",
          |"row-id":42,"uuid":"00000042","operation":"UPDATE","entity-category":"network"}}""".stripMargin.parseJson
    }
  }
}
