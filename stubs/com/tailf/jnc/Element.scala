package com.tailf.jnc

import java.io.Writer

import spray.json._

import scala.collection.mutable.ArrayBuffer

/**
 * Stand-in for JNC's Element (JNC is not on Maven Central): a named node holding a value or
 * children, written as JSON by toJson.
 */
class Element(val name: String, var value: Any = null) {
  val children = ArrayBuffer[Element]()

  def addChild(child: Element): Element = {
    children += child
    this
  }

  private def content: JsValue =
    if (children.nonEmpty) JsObject(children.map(c => c.name -> c.content): _*)
    else if (value == null) JsNull
    else JsString(value.toString)

  /** Writes {"name": value-or-children}, indented when pretty */
  def toJson(out: Writer, pretty: Boolean): Unit = {
    val json = JsObject(name -> content)
    out.write(if (pretty) json.prettyPrint else json.compactPrint)
  }
}
