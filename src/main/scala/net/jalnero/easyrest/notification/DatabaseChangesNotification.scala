package net.jalnero.easyrest.notification

/**
 * One change of a managed object, as sent to the clients of the database-changes stream.
 */
case class DatabaseChangesNotification(eventTime: String,
                                       objName: String,
                                       objType: String,
                                       rowId: Long,
                                       UUID: String,
                                       entityCategory: String,
                                       operation: String) extends Notification
