package net.jalnero.easyrest.core

/**
 * EasyRest uses the convention over configuration concept, that only allows the
 * following configurations:
 *
 * 1. application.conf - holds the application specific configure, it also has
 * two set of configurations, one is the default and the other is for
 * development environment.
 *
 * The production env will use the default one
 *
 * 2. logback.xml - the java log framework
 *
 * These configuration files should be put under configuration directory of the
 * project
 */
trait Configurable {
  /**
   * All paths hang off the working directory: started in /srv/app, config is read from
   * /srv/app/configuration/application.conf.
   */
  val configPath = System.getProperty("user.dir") + "/configuration"

  // These are set when the trait initializes, so they only take effect if this runs before the
  // config and logging libraries first load.
  System.setProperty("config.path", configPath)
  System.setProperty("logback.configurationFile", configPath + "/logback.xml")
  System.setProperty("config.file", configPath + "/application.conf")
  System.setProperty("easy_rest_rootpath", System.getProperty("user.dir"))

  // Precedence: an existing system property, then the environment variable, then "development".
  if(System.getProperty("easy_rest_mode") == null) {
    var mode = System.getenv("easy_rest_mode")
    if(mode == null) {
      mode = "development"
    }
    System.setProperty("easy_rest_mode", mode)
  }

  System.setProperty("jboss.ejb.client.properties.file.path", configPath + "/jboss-ejb-client.properties")
}
