/*
 * Exercises the YANG object model through the Streams classes. It covers path-based get and upsert
 * with list keys, re-keying of list entries, and the YangPathException raised for malformed paths
 * or wrong targets. It also checks schema lookup by class and the JSON protocol applied to what
 * StreamsApi returns.
 */
package net.jalnero.easyrest.yang

import net.jalnero.easyrest.exception.EasyRestRuntimeException
import net.jalnero.easyrest.streams.spray.StreamsApi
import net.jalnero.easyrest.streams.yang.{Stream, StreamList, Streams, StreamsJsonProtocol}
import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner
import spray.json._

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

@RunWith(classOf[JUnitRunner])
class YangSpec extends Specification {

  /**
   * A def, so each use gets a fresh tree of two streams keyed by name, a and b.
   */
  def streams = new Streams().streamList(new StreamList()
    .upsert(new Stream().name("a").description("first"))
    .upsert(new Stream().name("b").description("second")))

  "YANG objects" should {
    "get and upsert values by path with keys" in {
      val s = streams
      // stream=b selects the list entry whose key is b; a leading slash is accepted as well.
      s.get("stream=b/description") must_== "second"
      s.upsert("stream=a/events", "e")
      s.get("/stream=a/events") must_== "e"
      // Upserting a whole Stream at the list path adds it under its own key c, making three
      // entries.
      s.upsert("stream", new Stream().name("c"))
      s.streamList.size must_== 3
      // parse drops the leading slash and keeps the key list as written.
      YangPath.parse("/x/y=1,2/z").toString must_== "x/y=1,2/z"
    }

    "re-file a list entry when its key changes and remove it by key" in {
      val list = streams.streamList
      val a = list.getByKey("a").asInstanceOf[Stream]
      // Renaming the entry moves the same object from key a to key z in its list.
      a.name("z")
      list.getByKey("a") must beNull
      list.getByKey("z") must be(a)
      list.removeByKey("z") must be(a)
      list.getByKey("b").asInstanceOf[Stream].description must_== "second"
      list.size must_== 1
    }

    "report bad paths, missing keys and wrong types as YangPathException" in {
      // Empty steps, spaces and empty keys are rejected while parsing.
      YangPath.parse("a//b") must throwA[YangPathException]
      YangPath.parse("a b") must throwA[YangPathException]
      YangPath.parse("a=x,,y") must throwA[YangPathException]
      // A path naming no child, a path running past a leaf, a list step without a key, a key with
      // no entry, and a value of the wrong type all fail the same way.
      streams.get("nothing") must throwA[YangPathException]
      streams.get("stream=a/description/more") must throwA[YangPathException]
      streams.upsert("stream/description", "x") must throwA[YangPathException]
      streams.upsert("stream=q/description", "x") must throwA[YangPathException]
      new StreamList().upsert("x", "not a stream") must throwA[YangPathException]
    }

    "find the schema of a YANG class" in {
      YangClassHelper.getSchemaInfo(classOf[Stream].asInstanceOf[Class[YangObj]]) must be(Stream.schema)
      // The base YangObj has no schema of its own, so the lookup fails.
      YangClassHelper.getSchemaInfo(classOf[YangObj]) must throwA[EasyRestRuntimeException]
    }

    "write and read Streams as JSON" in {
      import StreamsJsonProtocol._
      // getAll is called with a null context; the result lists the one stream, database-changes,
      // with replaySupport as the string false.
      val all = Await.result(StreamsApi().getAll(null), Duration(5, "s"))
      val json = all.toJson
      json.asJsObject.fields("stream") must_==
        JsArray(JsObject("name" -> JsString("database-changes"), "description" -> JsString("Stream for all database change events"),
          "replaySupport" -> JsString("false"), "events" -> JsString("")))
      // Reading the JSON back gives Streams whose list can again be looked up by name.
      json.convertTo[Option[Streams]].get.streamList.getByKey("database-changes").asInstanceOf[Stream].replaySupport must_== "false"
    }
  }
}
