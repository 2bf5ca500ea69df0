/*
 * Registers config callbacks in shared global buffers that the startup code runs in insertion
 * order before and after binding.
 */
package net.jalnero.easyrest.boot

import com.typesafe.config.Config

import scala.collection.mutable

trait BootUnit {
  def booting(f: Config => Unit): Unit = {
    BootUnits.bootingUnits += f
  }

  def booted(f: Config => Unit): Unit = {
    BootUnits.bootedUnits += f
  }
}

object BootUnits {
  val bootingUnits = mutable.ArrayBuffer[Config => Unit]()
  /**
   * Skipped entirely when binding fails.
   */
  val bootedUnits = mutable.ArrayBuffer[Config => Unit]()
}
