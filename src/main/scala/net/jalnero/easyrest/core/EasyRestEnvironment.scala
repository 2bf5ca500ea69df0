/*
 * Reads the run mode, root path and config path from JVM system properties on every call.
 */
package net.jalnero.easyrest.core

object EasyRestEnvironment {
  def getRunningMode = System.getProperty("easy_rest_mode")
  def isProductionMode = (getRunningMode == "production")
  def rootPath = System.getProperty("easy_rest_rootpath")
  
  def configPath = System.getProperty("config.path")
}
