package net.jalnero.easyrest.dummy

import java.lang.reflect.{InvocationHandler, Method}

import scala.language.dynamics

/**
 * Any method call on an instance compiles to applyDynamic, which only prints the method name and
 * arguments.
 */
class DummyDynamicProxy extends Dynamic {
  def applyDynamic(method: String)(args: Any*) = println( s"applyDynamic->$method called, args: $args\n")
}

/**
 * Handler of the dummy API proxies that ApiImplRegistry makes: each call is printed through
 * applyDynamic and answers null.
 */
class DummyProxyHandler extends DummyDynamicProxy with InvocationHandler {
  override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = {
    applyDynamic(method.getName)(Option(args).getOrElse(Array[AnyRef]()): _*)
    null
  }
}
