/*
 * Base for YANG containers. Each attribute value sits in the array slot given by its schema seq,
 * and a nested YangObj gets this container as its parent when stored. get walks a parsed path
 * through nested containers and lists. upsert stores a value at a path: it creates missing
 * intermediate containers, requires existing keyed list entries, checks leaf types, and routes
 * entries into their lists. A lazily created map holds dynamic values outside the schema.
 */
package net.jalnero.easyrest.yang;

import java.util.HashMap;
import java.util.Map;

public abstract class YangContainerObj extends YangObj {
  private Object[] attrValue;
  private Map<String, Object> dynamicAttrsMap = null;

  public YangContainerObj() {
    // schemaInfo() is called from the constructor. Subclasses return a static schema that exists
    // before any instance, so the array gets one slot per declared attribute.
    attrValue = new Object[schemaInfo().attrNames().size()];
  }

  protected Object getChild(String name) {
    SchemaInfo.AttrInfo attrInfo = schemaInfo().attrInfoMap().get(name);
    if (attrInfo == null) {
      throw new YangPathException("Invalid attribute name: " + name);
    }
   return attrValue[attrInfo.seq()];
  }

  protected void setChild(String name, Object value) {
    SchemaInfo.AttrInfo attrInfo = schemaInfo().attrInfoMap().get(name);
    if (attrInfo == null) {
      throw new YangPathException("Invalid attribute name: " + name);
    }
    attrValue[attrInfo.seq()] = value;
    // Parent links let a list entry re-upsert itself, and let callers walk back up the tree.
    if (value instanceof YangObj) {
      ((YangObj)value).parent(this);
    }
  }

  @Override
  protected Object getAttr(YangPath.PathElement pe) {
    SchemaInfo.AttrInfo attrInfo = schemaInfo().attrInfoMap().get(pe.name());
    if (attrInfo == null) {
      throw new YangPathException("Invalid YANG path: " + pe.toString() + " at \"" + pe.name() + "\"");
    }
    Object value = attrValue[attrInfo.seq()];
    // An unset attribute yields null even when the path continues below it.
    if (value != null) {
      // The list gets the same element, keys included, because it resolves the keys and any child
      // path itself.
      if (value instanceof YangListObj) {
        value = ((YangObj) value).getAttr(pe);
      } else {
        // A leaf followed by more path elements is an error. A leaf without further elements is
        // returned as it is.
        if (pe.child() != null) {
          if (value instanceof YangContainerObj) {
            value = ((YangObj) value).getAttr(pe.child());
          } else {
            throw new YangPathException("Invalid child path: " + pe.toString() + " at \"" + pe.name() + "\"");
          }
        }
      }
    }

    return value;
  }

  @Override
  public Object get(String pathStr) {
    return get(YangPath.parse(pathStr));
  }

  public Object get(YangPath path) {
    return getAttr(path.firstElement());
  }

  @Override
  public Object upsert(String pathStr, Object value) {
    return upsert(YangPath.parse(pathStr), value);
  }

  protected Object upsert(YangPath path, Object value) {
    // A one-element path sets this container's own attribute directly.
    if (path.length() == 1) {
      YangPath.PathElement pe = path.firstElement();
      SchemaInfo.AttrInfo attrInfo = schemaInfo().getAttrInfo(pe);
      Class attrCls = getAttrClass(attrInfo, pe);
      // A list attribute treats value as an entry to upsert into that list, and creates the list
      // first if it is absent.
      if (YangListObj.class.isAssignableFrom(attrCls)) {
        YangListObj list = (YangListObj) getChild(pe.name());
        if (list == null) {
          try {
            list = (YangListObj) attrCls.newInstance();
            setChild(pe.name(), list);
          } catch (Exception ex) {
            throw new YangPathException("Unable to instantiate object at " + path.toString());
          }
        }
        // The NEW_INSTANCE marker becomes a new object of the list's entry class. Any other value
        // must already be a YangListEntryObj, or the cast throws ClassCastException.
        value = resolve(value, attrInfo.attrSchema().listEntrySchema().yangObjClass());
        list.upsert((YangListEntryObj)value);
      } else {
        value = resolve(value, attrCls);
        // resolve only replaces the NEW_INSTANCE marker; any other value must already be of the
        // declared class, or null to clear the attribute.
        if (value != null && !attrCls.isInstance(value)) {
          throw new YangPathException("Type mismatch at \"" + path + ": it should be \"" + attrCls.getSimpleName() + "\" instead of \"" + value.getClass().getSimpleName() + "\"");
        }
        setChild(pe.name(), value);
      }
    } else if (path.length() > 1) {
      YangObj parent = this;
      // Every element except the last moves parent down one level. For example,
      // upsert("stream=abc/description", "x") on Streams resolves the "abc" entry, then upserts
      // "description" on it. That setChild call re-upserts the entry into its list.
      for (int i = 0; i < path.length() - 1; ++i) {
        YangPath.PathElement pe = path.getElement(i);
        Class attrCls = getAttrClass(parent.schemaInfo().getAttrInfoByPath(pe.toString()), pe);
        if (YangListObj.class.isAssignableFrom(attrCls)) {
          // List entries are never created on the way down, so a key must select an existing one.
          if (pe.keys() == null || pe.keys().length <= 0) {
            throw new YangPathException("Key must be specified for parent list entry: " + pe.toString());
          }
          // parent.get with the element's name and keys reaches the list's getAttr, which looks
          // the entry up by key.
          parent = (YangObj) parent.get(pe.toString());
          if (parent == null) {
            throw new YangPathException("Parent list entry not found at " + pe.toString());
          }
        } else {
          YangObj obj = (YangObj) parent.get(pe.toString());
          if (obj == null) {
            try {
              obj = (YangObj) attrCls.newInstance();
              // The new object is stored through upsert so that it is linked to its parent before
              // descent continues.
              parent.upsert(pe.toString(), obj);
            } catch (Exception ex) {
              throw new YangPathException("Unable to instantiate object at " + pe.toString());
            }
          }
          parent = obj;
        }
      }

      // The parent here is a container, so the returned value is the one stored, or a newly
      // created instance if the marker was passed.
      value = parent.upsert(path.getElement(path.length() - 1).toString(), value);
    }

    return value;
  }

  private Object resolve(Object obj, Class cls) {
    // The NEW_INSTANCE marker string asks for a fresh object of the target class.
    if (obj != null && obj.toString().equals(YangPath.NEW_INSTANCE)) {
      try {
        obj = cls.newInstance();
      } catch (Exception ex) {
        throw new YangPathException("Unable to instance object of " + cls.getName());
      }
    }

    return obj;
  }

  /**
   * Uses the leaf class when one is declared, and otherwise the nested schema's object class.
   */
  private Class getAttrClass(SchemaInfo.AttrInfo attrInfo, YangPath.PathElement pe) {
    if (attrInfo == null) {
      throw new YangPathException("Invalid YANG path: " + pe.toString() + " at \"" + pe.name() + "\"");
    }
    Class attrCls = attrInfo.attrClass();
    if (attrCls == null) {
      attrCls = attrInfo.attrSchema().yangObjClass();
    }

    return attrCls;
  }

  /**
   * The map is created on first write. A stored null reads back the same as an absent key.
   */
  public void setDynamicAttrValue(String key, Object value) {
    if (dynamicAttrsMap == null) {
      dynamicAttrsMap = new HashMap<>();
    }
    dynamicAttrsMap.put(key, value);
  }

  public Object getDynamicAttrValue(String key) {
    if (dynamicAttrsMap == null) {
      return null;
    }

    return dynamicAttrsMap.get(key);
  }
}
