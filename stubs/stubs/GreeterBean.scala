package stubs

/**
 * Stand-in for an EJB of the application server (the EJB container can't be had here), bound as
 * "greeter" by configuration/jndi.properties: it answers a greeting for the name it is given.
 */
class GreeterBean {
  def greet(name: String): String = {
    require(name.nonEmpty, "a name is needed")
    s"Hello, $name"
  }
}
