/*
 * Converts Stream and Streams objects to and from spray-json values through implicit formats that
 * come into scope when StreamsJsonProtocol is imported. StreamsFormat handles the outer object and
 * hands each list element to StreamFormat, both when writing and when reading. Each write builds a
 * JsObject from a field map. Each read scans the object's keys, so key order in the input does not
 * matter.
 */
package net.jalnero.easyrest.streams.yang

import spray.json.DefaultJsonProtocol
import spray.json.JsonFormat
import spray.json.JsValue
import spray.json.JsObject
import spray.json.JsString
import spray.json.JsArray
import scala.collection.JavaConverters._

object StreamsJsonProtocol extends DefaultJsonProtocol {

  implicit object StreamFormat extends JsonFormat[Stream] {

    import spray.json._

    /**
     * Null fields are left out rather than written as JSON null, so reading the output back leaves
     * them unset. Every present field, events included, becomes a JSON string.
     */
    def write(obj: Stream): JsObject = {
      var fields = Map.empty[String, JsValue]

      if (obj.name != null) {
        fields += ("name" -> new JsString(obj.name))
      }

      if (obj.description != null) {
        fields += ("description" -> new JsString(obj.description))
      }

      if (obj.replaySupport != null) {
        fields += ("replaySupport" -> new JsString(obj.replaySupport))
      }

      if (obj.replayLogCreationTime != null) {
        fields += ("replayLogCreationTime" -> new JsString(obj.replayLogCreationTime))
      }

      if (obj.events != null) {
        fields += ("events" -> new JsString(obj.events))
      }

      JsObject(fields)
    }

    /**
     * A value that is not a JSON object makes asJsObject throw a DeserializationException.
     */
    def read(value: JsValue): Stream = {
      val obj = new Stream

      // Unknown keys and non-string values are ignored
      for ((k, v) <- value.asJsObject.fields) {
        k match {
          case "name" => v match {
            case JsString(name) => obj.name(name)
            case _ =>
          }
          case "description" => v match {
            case JsString(description) => obj.description(description)
            case _ =>
          }
          case "replaySupport" => v match {
            case JsString(replaySupport) => obj.replaySupport(replaySupport)
            case _ =>
          }
          case "replayLogCreationTime" => v match {
            case JsString(replayLogCreationTime) => obj.replayLogCreationTime(replayLogCreationTime)
            case _ =>
          }
          case "events" => v match {
            case JsString(events) => obj.events(events)
            case _ =>
          }
          case _ =>
        }
      }

      obj
    }
  }

  implicit object StreamsFormat extends JsonFormat[Streams] {

    import spray.json._

    def write(obj: Streams): JsObject = {
      var fields = Map.empty[String, JsValue]

      if (obj.streamList != null) {
        // The Java entries are turned into a Scala collection so that toJson can use StreamFormat
        // for each element. The key is "stream", not "streamList".
        fields += ("stream" -> obj.streamList.entries.asScala.toJson)
      }

      JsObject(fields)
    }

    def read(value: JsValue): Streams = {
      val obj = new Streams

      for ((k, v) <- value.asJsObject.fields) {
        k match {
          case "stream" => {
            v match {
              // Any value other than an array leaves streamList unset.
              case JsArray(streamList) => {
                val javaList = new StreamList

                for (stream <- streamList) {
                  // Each element is read with StreamFormat and added with upsert in array order.
                  javaList.upsert(stream.convertTo[Stream])
                }

                obj.streamList(javaList)
              }
              case _ =>
            }
          }
          case _ =>
        }
      }

      obj
    }
  }
}
