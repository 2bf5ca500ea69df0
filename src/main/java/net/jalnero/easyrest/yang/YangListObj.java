/*
 * Ordered list of entries with a side map from key string to position, which gives keyed lookups
 * while keeping insertion order. upsertEntry replaces an entry that has the same key in place,
 * re-keys an entry already present, or appends. Removals shift later entries' stored positions
 * down. getAttr serves paths: without keys it returns all entries or gathers a child value from
 * each; with keys it returns one entry or its child value.
 */
package net.jalnero.easyrest.yang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class YangListObj extends YangObj {
  /**
   * Invariant: each value is the index in entries of the entry with that key. Entries whose key is
   * null are in entries but not in this map.
   */
  private Map<String, Integer> entryKeyMap = new HashMap<>();
  private ArrayList<YangListEntryObj> entries = new ArrayList<>();

  public int size() {
    return entries.size();
  }

  public Collection<YangListEntryObj> getEntries() {
    // Returns a copy, so callers cannot change the internal order or bypass the key map.
    Collection<YangListEntryObj> retval = new ArrayList<>();
    retval.addAll(entries);

    return retval;
  }

  public YangListObj upsert(YangListEntryObj entry) {
    return upsertEntry(entry);
  }

  protected YangListObj upsertEntry(YangListEntryObj entry) {
    String keyStr = entry.constructKeyStr();
    if (keyStr != null) {
      Integer index = entryKeyMap.get(keyStr);
      // The old holder of the key is detached and the new entry takes its slot. If both are the
      // same object, it is removed and re-added at the same index.
      if (index != null) {
        entries.remove(index.intValue()).parent(null);
        entries.add(index, entry);
      } else {
        // The key is new. If this object is already in the list, its key has changed, so the map
        // entry pointing at its index is dropped before the new key is mapped. For example, an
        // entry at index 2 renamed from "a" to "b" goes from "a"→2 to "b"→2.
        int idx = entries.indexOf(entry);
        if (idx >= 0) {
          for (Map.Entry<String, Integer> kv : entryKeyMap.entrySet()) {
            // The Integer is unboxed, so positions are compared by value.
            if (kv.getValue() == idx) {
              entryKeyMap.remove(kv.getKey());
              break;
            }
          }
        } else {
          // Appended at the end, so its index is the old size.
          idx = entries.size();
          entries.add(entry);
        }

        entryKeyMap.put(keyStr, idx);
      }
    } else {
      // An entry without a key is added at most once and is never indexed.
      if (entries.indexOf(entry) < 0) {
        entries.add(entry);
      }
    }

    entry.parent(this);
    return this;
  }

  public YangListEntryObj removeByKey(String... keys) {
    YangListEntryObj retval = null;
    String keyStr = YangListEntryObj.constructKeyStr(keys);
    if (keyStr != null) {
      Integer index = entryKeyMap.get(keyStr);
      if (index != null) {
        entryKeyMap.remove(keyStr);
        retval = entries.remove(index.intValue());
        retval.parent(null);
        // For example, with a, b and c at 0, 1 and 2, removing b leaves a→0 and c→1.
        shiftKeyIndexes(index);
      }
    }

    return retval;
  }

  public YangListEntryObj remove(YangListEntryObj listEntry) {
    YangListEntryObj retval = null;
    String keyStr = listEntry.constructKeyStr();
    if (keyStr != null) {
      // A keyed entry is removed by key, so whichever entry currently holds that key is the one
      // taken out.
      retval = removeByKey(keyStr);
    } else {
      int idx = entries.indexOf(listEntry);
      if (idx >= 0) {
        retval = entries.remove(idx);
        retval.parent(null);
        shiftKeyIndexes(idx);
      }
    }

    return retval;
  }

  // Keeps the key map in step with entries that moved down after a removal
  private void shiftKeyIndexes(int removedIdx) {
    for (Map.Entry<String, Integer> kv : entryKeyMap.entrySet()) {
      if (kv.getValue() > removedIdx) {
        kv.setValue(kv.getValue() - 1);
      }
    }
  }

  public YangListEntryObj getByKey(String... keys) {
    YangListEntryObj retval = null;
    String keyStr = YangListEntryObj.constructKeyStr(keys);
    if (keyStr != null) {
      Integer index = entryKeyMap.get(keyStr);
      if (index != null) {
        retval = entries.get(index);
      }
    }

    return retval;
  }

  @Override
  public Object getAttr(YangPath.PathElement pe) {
    Object retval;
    if (pe.keys() == null) {
      Collection<YangListEntryObj> entries = getEntries();
      // With no child path, or no entries, the entries snapshot itself is returned. Otherwise each
      // entry's child value is gathered and nulls are skipped.
      if (pe.child() == null || entries == null || entries.size() <= 0) {
        retval = entries;
      } else {
        Collection<Object> list = new ArrayList<>();
        for (YangListEntryObj entry : entries) {
          Object attr = entry.getAttr(pe.child());
          if (attr != null) {
            list.add(attr);
          }
        }

        retval = list;
      }
    } else {
      // More than one key throws NotImplementedException. The element's name is not checked,
      // because only the keys select the entry.
      String keyStr = YangListEntryObj.constructKeyStr(pe.keys());
      retval = getByKey(keyStr);
      if (retval != null && pe.child() != null) {
        retval = ((YangObj)retval).getAttr(pe.child());
      }
    }

    return retval;
  }

  @Override
  public Object get(String pathStr) {
    return get(YangPath.parse(pathStr));
  }

  public Object get(YangPath path) {
    return getAttr(path.firstElement());
  }

  @Override
  public YangListObj upsert(String path, Object value) {
    // Splits at the last slash. With no slash, value is inserted as an entry and the path appears
    // only in error messages. Otherwise the part before the slash is fetched, and the last segment
    // is upserted on that object.
    int index = path.lastIndexOf('/');
    if (index < 0) {
      // The "value" should be the YangListEntryObj derived object
      Class listEntryClass = schemaInfo().listEntrySchema().yangObjClass();
      if (!listEntryClass.isInstance(value)) {
        throw new YangPathException("Type mismatch at \"" + path + ": it should be \"" + listEntryClass.getSimpleName() + "\" instead of \"" + value.getClass().getSimpleName() + "\"");
      }
      upsertEntry((YangListEntryObj)value);
    } else {
      String parentPathStr = path.substring(0, index);
      String childPathStr = path.substring(index+1);
      Object parentObj = get(parentPathStr);
      if (!(parentObj instanceof YangObj)) {
        throw new YangPathException("Parent object at " + parentPathStr + " should be YangObj derived class!");
      }
      ((YangObj)parentObj).upsert(childPathStr, value);
    }

    return this;
  }
}
