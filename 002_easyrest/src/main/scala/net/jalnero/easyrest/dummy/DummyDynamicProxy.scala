package net.jalnero.easyrest.dummy

/**
 * Any method call on an instance compiles to applyDynamic, which only prints the method name and
 * arguments.
 */
class DummyDynamicProxy extends Dynamic {
  def applyDynamic(method: String)(args: Any*) = println( s"applyDynamic->$method called, args: $args\n")
}
