/*
 * Container with a single "stream" attribute holding a StreamList. A path such as
 * "stream=abc/name" therefore reaches an entry's leaf through the list.
 */
package net.jalnero.easyrest.streams.yang;

import net.jalnero.easyrest.yang.SchemaInfo;
import net.jalnero.easyrest.yang.YangContainerObj;

public class Streams extends YangContainerObj {
  public final static SchemaInfo schema = new SchemaInfo(Streams.class).attr("stream", StreamList.schema);

  @Override
  public SchemaInfo schemaInfo() {
    return schema;
  }


  public StreamList streamList() {
    return (StreamList)getChild("stream");
  }

  public Streams streamList(StreamList streamList) {
    // setChild also makes this container the list's parent.
    setChild("stream", streamList);
    return this;
  }
}
