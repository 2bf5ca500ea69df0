/*
 * Turns optional JNC elements into JSON text by letting each element write itself into a
 * StringWriter; None becomes an empty string.
 */
package net.jalnero.easyrest.util

import java.io.StringWriter
import com.tailf.jnc.Element

object JsonUtil {
	def elementToJson[T <: Element](element: Option[T]): String = element match {
    case Some(v) => 
      val writer = new StringWriter
      v.toJson(writer, true)  
      writer.toString
    case None => ""
  }

	def elementSeqToJson[T <: Element](elements: Option[Seq[T]]) = elements match {
    case Some(v) => 
      val writer = new StringWriter
      // elements are separated by ",\n", no separator after the last one
      for (i <- 0 until v.length) {
      	v(i).toJson(writer, true)
      	if (i != (v.length - 1)) writer.append(",\n")
    	}
      "[" + writer.toString + "]"
    case None => ""
  }
}
