/*
 * Parses slash-separated paths such as "a/b=k1,k2/c" into a chain of elements, each holding a name
 * and optional keys and linked to its parent and child. It also rebuilds the path string from that
 * chain. A leading slash marks the path absolute and is stripped. Whitespace, empty elements and
 * empty keys raise YangPathException. Callers either start at firstElement and follow child links,
 * or index elements by position. NEW_INSTANCE is a marker value that upsert replaces with a new
 * object.
 */
package net.jalnero.easyrest.yang;

import com.google.common.base.CharMatcher;

import java.util.ArrayList;

public class YangPath {
    public static final String NEW_INSTANCE = "$$NEW_INSTANCE$$";

    // Path element : name[=key[,key1[,key2...]]]
    protected static class PathElement {
        private String name;     // "name" in path e.g. "routes" from path "xml/routes=abc,xyz/foo=00"
        private String[] keys;   // "key[,key1...]" in path e.g. "abc,xyz" from path "xml/routes=abc,xyz/foo=00"
        /**
         * Links in both directions let code walk the chain from any element without the enclosing
         * list.
         */
        private PathElement parent;
        private PathElement child;

        public String name() {
            return name;
        }

        public String[] keys() {
            return keys;
        }

        public PathElement parent() {
            return parent;
        }

        public PathElement child() {
            return child;
        }

        /**
         * For example, name "routes" with keys {"abc","xyz"} gives "routes=abc,xyz". The parent
         * and child links are not included.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(name);
            if (keys != null) {
                boolean first = true;
                for(String key: keys) {
                    if (first) {
                        first = false;
                        sb.append('=');
                    } else {
                        sb.append(',');
                    }

                    sb.append(key);
                }
            }

            return sb.toString();
        }
    }

    private ArrayList<PathElement> pathElements = new ArrayList<>();
    private boolean relative = true;

    public static YangPath parse(String pathStr) {
        if (pathStr == null) {
            throw new YangPathException("Invalid path: null");
        }
        // Uses Guava's CharMatcher, so any Unicode whitespace anywhere is rejected.
        if (CharMatcher.WHITESPACE.matchesAnyOf(pathStr)) {
            throw new YangPathException("Whitespace is not supported in the path: " + pathStr);
        }

        YangPath retval = new YangPath();
        // Only a slash at position 0 is stripped. "//a" leaves "/a", which the parser then rejects
        // as an empty element.
        int index = pathStr.indexOf('/');
        if (index == 0) {
            // A leading slash marks the path as absolute
            retval.relative = false;
            pathStr = pathStr.substring(1);
        }
        // An empty path, or just "/", yields no elements, and firstElement then returns null.
        retval.parsePathStr(pathStr, pathStr, null);

        return retval;
    }

    public boolean relative() {
        return relative;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (pathElements.size() > 0) {
            // The absolute flag is not written back, so "/a/b" prints as "a/b".
            buildString(sb, pathElements.get(0));
        }

        return sb.toString();
    }

    protected int length() {
        return pathElements.size();
    }

    protected PathElement firstElement() {
        PathElement retval = null;
        if (length() > 0) {
            retval = pathElements.get(0);
        }

        return retval;
    }

    protected PathElement lastElement() {
      PathElement retval = null;
      if (length() > 0) {
        retval = pathElements.get(length() - 1);
      }

      return retval;
    }

    protected PathElement getElement(int i) {
        return pathElements.get(i);
    }

    /**
     * Handles one element per call, then recurses on the remainder with this element as the
     * parent.
     */
    private void parsePathStr(String pathStr, String origPathStr, PathElement parent) {
        if (pathStr.length() > 0) {
            PathElement pe = new PathElement();
            pe.parent = parent;
            if (parent != null) {
                parent.child = pe;
            }

            pathElements.add(pe);

            int start = pathStr.indexOf('/');

            if (start == 0) {
                throw new YangPathException("Empty element found in path: " + origPathStr);
            }

            int end = start < 0? -1: start;
            String pathElementStr = end < 0? pathStr: pathStr.substring(0, end);
            // A trailing slash, as in "a/", leaves an empty remainder that adds nothing, so such
            // paths are accepted.
            String remainder = end < 0? null: pathStr.substring(end+1);

            // Only the first '=' splits the element, so "a=b=c" has name "a" and the single key
            // "b=c".
            start = pathElementStr.indexOf('=');
            if (start < 0) {
                pe.name = pathElementStr;
                pe.keys = null;
            } else {
                pe.name = pathElementStr.substring(0, start);
                pe.keys = parseKeyStr(pathElementStr.substring(start + 1), origPathStr);
            }

            if (remainder != null) {
                parsePathStr(remainder, origPathStr, pe);
            }
        }
    }

    private static String[] parseKeyStr(String keyStr, String path) {
        // split drops trailing empty strings, so "x," yields {"x"} and passes. "x,,y", ",x" and an
        // empty key string (from "a=") all leave an empty key and are rejected.
        String[] retval = keyStr.split(",");
        for(String key: retval) {
            if (key.length() == 0) {
                throw new YangPathException("Empty key found in path: " + path);
            }
        }

        return retval;
    }

    private void buildString(StringBuilder sb, PathElement pathElement) {
        sb.append(pathElement.toString());
        if (pathElement.child != null) {
            sb.append('/');
            buildString(sb, pathElement.child);
        }
    }
}
