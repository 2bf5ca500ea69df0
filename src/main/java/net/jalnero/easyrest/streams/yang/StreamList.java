/*
 * Keyed list of Stream entries. Its schema holds only the entry schema, so attribute lookups by
 * path forward to Stream's attributes.
 */
package net.jalnero.easyrest.streams.yang;

import java.util.Arrays;
import java.util.Collection;

import net.jalnero.easyrest.yang.SchemaInfo;
import net.jalnero.easyrest.yang.YangListObj;

public class StreamList extends YangListObj {
  public final static SchemaInfo schema = new SchemaInfo(StreamList.class).listEntrySchema(Stream.schema);

  @Override
  public SchemaInfo schemaInfo() {
    return schema;
  }

  public StreamList upsert(Stream entry) {
    // upsertEntry always returns this, so the cast holds.
    return (StreamList)upsertEntry(entry);
  }

  public Collection<Stream> entries() {
    // Returns a fixed-size snapshot. Adding to it throws, and changes to it don't reach the list.
    return Arrays.asList(getEntries().toArray(new Stream[0]));
  }
}
