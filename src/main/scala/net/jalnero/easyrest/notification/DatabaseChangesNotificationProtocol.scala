/*
 * Turns a DatabaseChangesNotification into a spray-json object with a single "notification" member
 * holding its seven fields under hyphenated keys; importing the implicit format lets toJson find
 * it.
 */
package net.jalnero.easyrest.notification

import spray.json._
import collection.mutable.LinkedHashMap

object DatabaseChangesNotificationProtocol extends DefaultJsonProtocol {

  implicit object DatabaseChangeNotificationFormat extends RootJsonFormat[DatabaseChangesNotification] {

     def write(c: DatabaseChangesNotification) = {

        val jsFields = LinkedHashMap[String, JsValue](
          ("event-time" -> JsString(c.eventTime)),
          ("object-name" -> JsString(c.objName)),
          ("object-type" -> JsString(c.objType)),
          ("row-id" -> JsNumber(c.rowId)),
          ("uuid" -> JsString(c.UUID)),
          ("operation" -> JsString(c.operation)),
          ("entity-category" -> JsString(c.entityCategory)))

       // The fields sit one level down, so a row id of 5 comes out as {"notification": {"row-id":
       // 5, ...}}, not as top-level keys.
       JsObject (("notification" -> JsObject(jsFields.toMap)))
      }

     // Reading is not supported; any input yields an empty notification.
     def read(value: JsValue) = DatabaseChangesNotification("", "", "", 0, "", "", "")
   }
}
