/*
 * Defines two custom compressible JSON media types of the application type and registers each with
 * spray's MediaTypes when the object initializes.
 */
package net.jalnero.easyrest.mimetype

import spray.http.{MediaTypes, MediaType}

object YangMediaType {
  val YangDataMediaType = MediaType.custom("application", "yang.data+json", compressible = true)

  //Register for use
  MediaTypes.register(YangDataMediaType)

  val YangApiMediaType = MediaType.custom("application", "yang.api+json", compressible = true)

  //Register for use
  MediaTypes.register(YangApiMediaType)

}
