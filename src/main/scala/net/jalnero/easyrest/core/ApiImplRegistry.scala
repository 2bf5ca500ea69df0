package net.jalnero.easyrest.core

import java.lang.reflect.Proxy
import com.typesafe.scalalogging.LazyLogging

/**
 * This util class is used to find out the implementation for the apis, 
 * assumption is that, the implementation class should always be in the same 
 * package as the api one, the only difference is that the implementation 
 * class should end with 'Impl'
 */ 
object ApiImplRegistry extends LazyLogging{
  val apiImplMap = scala.collection.concurrent.TrieMap[String, Any]()

  def getImplementation[T](apiCls: Class[T]): T = {
    // Fast path without the lock: once an implementation is cached, callers return it from the
    // thread-safe map without synchronizing.
    var apiImpl: Any = apiImplMap.getOrElse(apiCls.getName, null)

    if(apiImpl != null)
      return apiImpl.asInstanceOf[T]

    synchronized{
      // Checked again under the lock so that two callers who both missed the cache create only one
      // instance.
      apiImpl = apiImplMap.getOrElse(apiCls.getName, null)

      if(apiImpl != null)
        return apiImpl.asInstanceOf[T]

      // For an api class a.b.Foo this gives a.b.FooImpl.
      val implClsName = apiCls.getPackage.getName + "." +
        apiCls.getSimpleName  + "Impl"

      try {
        val apiImplClass = this.getClass.getClassLoader.loadClass(implClsName)
        logger.debug(s"Found implementation for ${apiCls.getSimpleName}")
        apiImpl = apiImplClass.newInstance
      } catch {
        //create dummy impl when there is no implementation class; its constructor's failure is thrown
        case t: ClassNotFoundException => {
          logger.debug(s"No API implementation for ${apiCls.getSimpleName} " +
            s"was found '${implClsName}', using dummy implementation instead ")
          val handler = Class.
            forName("net.jalnero.easyrest.dummy.DummyProxyHandler").
              newInstance().asInstanceOf[java.lang.reflect.InvocationHandler]

          apiImpl = Proxy.newProxyInstance(apiCls.getClassLoader,
            Array[Class[_]](apiCls), handler)
        }
      }
      // The dummy proxy is cached too, so loading is not retried for that api.
      apiImplMap += apiCls.getName -> apiImpl
    }
    apiImpl.asInstanceOf[T]
  }
}
