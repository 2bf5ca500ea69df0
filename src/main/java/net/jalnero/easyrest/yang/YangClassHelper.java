/*
 * Reads the public static "schema" field of a YANG object class by reflection and caches it per
 * class. Any failure, such as a missing field or a field that is not a SchemaInfo, is wrapped in
 * EasyRestRuntimeException.
 */
package net.jalnero.easyrest.yang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jalnero.easyrest.exception.EasyRestRuntimeException;

public class YangClassHelper {
  /**
   * Thread-safe; concurrent first lookups may both read the field, and either result is kept.
   */
  private static Map<Class<YangObj>, SchemaInfo> infoCache = new ConcurrentHashMap<>();

  public static SchemaInfo getSchemaInfo(Class<YangObj> clazz) {
    SchemaInfo schemaInfo = infoCache.get(clazz);
    if (schemaInfo == null) {
      try {
        // The object argument to Field.get is ignored for a static field, so passing the class
        // works.
        schemaInfo = (SchemaInfo)clazz.getField("schema").get(clazz);
        infoCache.put(clazz, schemaInfo);
      } catch (Throwable t) {
        throw new EasyRestRuntimeException("Can't get schema field for Yang Class:" + clazz.getName(), t);
      }
    }

    return schemaInfo;
  }
}
