/*
 * Mixing this in sets the easy_rest_mode system property to test as each instance is constructed.
 */
package net.jalnero.easyrest.testkit

trait EasyRestRouteTest {
  System.setProperty("easy_rest_mode","test")
}
