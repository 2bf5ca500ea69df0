/*
 * Parses a field-selection string into a tree of Selectable nodes, caching one parse per string
 * and returning clones from the cache. Words come from ParseUtil.parseWord and semicolons only
 * separate them. A parenthesised group recurses under the most recently added node.
 */
package net.jalnero.easyrest.ctx.util

import com.google.common.cache.{LoadingCache, CacheLoader, CacheBuilder}
import net.jalnero.easyrest.ctx.Selectable

trait SelectorUtil {
    private val cache: LoadingCache[String, Selectable] = CacheBuilder.newBuilder().softValues().build(
        new CacheLoader[String, Selectable]() {
            def load(selectStr: String): Selectable = {
                return doParseSelectable(selectStr)
            }
        });

    def parseSelectable(selectStr: String): Selectable = {
        if (selectStr == null || selectStr == "") {
            return null
        }
        val cachedInstance = cache.get(selectStr)

        return cachedInstance.clone();
    }

    def parseSelectableWithoutCache(selectStr: String): Selectable = {
        return doParseSelectable(selectStr)
    }

    private def doParseSelectable(selectStr: String): Selectable = {
        val selectable = Selectable();
        doParseSelectable(selectable, selectStr);
        return selectable;
    }

    /**
     * Returns whatever input is left after the matching ")" so the caller resumes there. For
     * "a(b;c);d", b and c go under a's node, the recursion returns ";d", and d goes under the
     * root.
     */
    private def doParseSelectable(parent: Selectable, str: String): String = {
        var _str = str
        var exitFlag = false
        var selectable = parent;

        while (_str != null && _str != "" && !exitFlag) {
            var (word, newStr) = ParseUtil.parseWord(_str);
            _str = newStr
            // a null word means only whitespace was left
            if (word != null && !word.equals(";")) {
                if (word.equals("(")) {
                    _str = doParseSelectable(selectable, _str);
                } else if (word.equals(")")) {
                    exitFlag = true
                } else {
                    // Always added under parent, not under the previous word, so only "(" descends
                    // a level.
                    selectable = parent.addByPath(word)
                }
            }
        }

        return _str;
    }
}
