/*
 * Models one keyed entry of a stream list: a "name" key plus four string attributes, stored in
 * seq-indexed slots through getChild and setChild. Each fluent setter returns this. Because the
 * base entry class re-upserts itself on every setChild, setting any attribute on an entry that is
 * already in a list refreshes that list's key index, so changing "name" re-keys the entry.
 */
package net.jalnero.easyrest.streams.yang;

import net.jalnero.easyrest.yang.SchemaInfo;
import net.jalnero.easyrest.yang.YangListEntryObj;

public class Stream extends YangListEntryObj {
  /**
   * Declaration order fixes the storage slots: "name" is seq 0 and "events" is seq 4. The
   * container sizes its value array from this schema when it is constructed.
   */
  public static final SchemaInfo schema = new SchemaInfo(Stream.class)
      .key("name", String.class)
      .attr("description", String.class)
      .attr("replaySupport", String.class)
      .attr("replayLogCreationTime", String.class)
      .attr("events", String.class);

  @Override
  public SchemaInfo schemaInfo() {
    return schema;
  }

  public String name() {
    return (String) getChild("name");
  }

  public Stream name(String name) {
    setChild("name", name);
    return this;
  }

  public String description() {
    return (String) getChild("description");
  }

  public Stream description(String description) {
    setChild("description", description);
    return this;
  }

  public String replaySupport() {
    return (String) getChild("replaySupport");
  }

  public Stream replaySupport(String replaySupport) {
    setChild("replaySupport", replaySupport);
    return this;
  }

  public String replayLogCreationTime() {
    return (String) getChild("replayLogCreationTime");
  }

  public Stream replayLogCreationTime(String replayLogCreationTime) {
    setChild("replayLogCreationTime", replayLogCreationTime);
    return this;
  }

  public String events() {
    return (String) getChild("events");
  }

  public Stream events(String events) {
    setChild("events", events);
    return this;
  }
}
