/*
 * Base for list entries. It builds the entry's key string from its single key attribute. Whenever
 * any attribute is set while the entry is in a list, it re-upserts itself so the list's key index
 * follows a changed key.
 */
package net.jalnero.easyrest.yang;

import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public abstract class YangListEntryObj extends YangContainerObj {
  public static String constructKeyStr(String... keys) {
    // keys[0] is read first, so empty varargs throws ArrayIndexOutOfBoundsException before the
    // multi-key check runs.
    String keyStr = keys[0];

    if (keys.length > 1) {
      throw new NotImplementedException("Multi-key is not supported yet");
    }

    return keyStr;
  }

  /**
   * Returns null while the key attribute is unset. The list then keeps the entry without indexing
   * it.
   */
  protected String constructKeyStr() {
    String key = null;
    List<String> keyNames = schemaInfo().keyNames();
    if (keyNames.size() == 1) {
      Object val = getChild(keyNames.get(0));
      if (val != null) {
        key = val.toString();
      }
    } else {
      throw new NotImplementedException("Multi-key is not supported yet");
    }

    return key;
  }

  @Override
  protected void setChild(String name, Object value) {
    super.setChild(name, value);

    // Re-upserting after every change keeps the parent's key map in step with this entry's current
    // key.
    if (parent() != null) {
      ((YangListObj)parent()).upsert(this);
    }
  }
}
