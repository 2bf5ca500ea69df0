/*
 * Describes the shape of one YANG object class: its Java class, its key names, and a map from
 * attribute name to either a leaf class or a nested schema. Builder methods return this, so
 * schemas are declared as static chains. Each attribute's sequence number is the slot the
 * container uses in its value array. A list schema sets only listEntrySchema, and attribute
 * lookups forward to it. getAttrInfo follows a parsed path's child links down through nested
 * schemas.
 */
package net.jalnero.easyrest.yang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchemaInfo {
  /**
   * Exactly one of attrClass and attrSchema is set, chosen by the constructor used.
   */
  public static class AttrInfo {
    private Class attrClass;
    private SchemaInfo attrSchema;
    private int seq;
    private AttrInfo(Class attrClass, int seq) {
      this.attrClass = attrClass;
      this.seq = seq;
    }
    private AttrInfo(SchemaInfo attrSchema, int seq) {
      this.attrSchema = attrSchema;
      this.seq = seq;
    }

    public Class attrClass() {
      return attrClass;
    }

    public SchemaInfo attrSchema() {
      return attrSchema;
    }

    public int seq() {
      return seq;
    }
  }

  private Class yangObjClass;
  private SchemaInfo listEntrySchema;
  private ArrayList<String> keyNames = new ArrayList<>();
  private Map<String, AttrInfo> attrInfoMap = new HashMap<>();

  public SchemaInfo(Class yangObjClass) {
    this.yangObjClass = yangObjClass;
  }

  public SchemaInfo listEntrySchema(SchemaInfo listEntrySchema) {
    this.listEntrySchema = listEntrySchema;
    return this;
  }

  public SchemaInfo key(String attrName, Class attrClass) {
    keyNames.add(attrName);
    // Seq is the map size before insertion, so distinct names get 0, 1, 2, and so on. This matches
    // the container array, which is sized from attrNames().size().
    attrInfoMap.put(attrName, new AttrInfo(attrClass, attrInfoMap.size()));
    return this;
  }

  public SchemaInfo attr(String attrName, Class attrClass) {
    attrInfoMap.put(attrName, new AttrInfo(attrClass, attrInfoMap.size()));
    return this;
  }

  public SchemaInfo attr(String attrName, SchemaInfo attrSchema) {
    attrInfoMap.put(attrName, new AttrInfo(attrSchema, attrInfoMap.size()));
    return this;
  }

  public SchemaInfo listEntrySchema() {
    return listEntrySchema;
  }

  public Class yangObjClass() {
    return yangObjClass;
  }

  public List<String> keyNames() {
    return keyNames;
  }

  public Set<String> attrNames() {
    return attrInfoMap.keySet();
  }

  public Map<String, AttrInfo> attrInfoMap() {
    return attrInfoMap;
  }

  public AttrInfo getAttrInfoByPath(String path) {
    return getAttrInfoByPath(YangPath.parse(path));
  }

  public AttrInfo getAttrInfoByPath(YangPath path) {
    // Only the first element is passed. Later elements are reached through its child links.
    return getAttrInfo(path.firstElement());
  }

  /**
   * A list schema forwards the same element to its entry schema, so the element's keys play no
   * part here. For example, "stream=a/name" on the Streams schema finds "stream", then resolves
   * "name" through StreamList's schema into Stream's schema and returns name's info, with seq 0.
   */
  protected AttrInfo getAttrInfo(YangPath.PathElement pe) {
    if (listEntrySchema != null) {
      return listEntrySchema.getAttrInfo(pe);
    }

    AttrInfo attrInfo = attrInfoMap.get(pe.name());
    if (attrInfo == null) {
      return null;
    } else {
      return pe.child() == null? attrInfo: attrInfo.attrSchema.getAttrInfo(pe.child());
    }
  }
}
