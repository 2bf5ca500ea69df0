package net.jalnero.easyrest.yang;

/**
 * Base of every YANG node: its schema, its parent node, and values read or written by path.
 */
public abstract class YangObj {
  private YangObj parent;

  public abstract SchemaInfo schemaInfo();

  public YangObj parent() {
    return parent;
  }

  public void parent(YangObj parent) {
    this.parent = parent;
  }

  protected abstract Object getAttr(YangPath.PathElement pe);

  public abstract Object get(String pathStr);

  public abstract Object upsert(String pathStr, Object value);
}
