/*
 * Parses a page string of two semicolon-separated integers into a Pageable. Results are memoised
 * per string in a soft-valued Guava cache. The cached path returns a clone of the entry, and the
 * uncached path returns a fresh parse.
 */
package net.jalnero.easyrest.ctx.util

import com.google.common.cache.{LoadingCache, CacheLoader, CacheBuilder}
import net.jalnero.easyrest.ctx.Pageable

trait PageUtil {
    private val cache: LoadingCache[String, Pageable] = CacheBuilder.newBuilder().softValues().build(
        new CacheLoader[String, Pageable]() {
            def load(pageStr: String): Pageable = {
                return doParsePageable(pageStr)
            }
        });

    def parsePageable(pageStr: String): Pageable = {
        if (pageStr == null || pageStr == "") {
            return null
        }
        val cachedInstance = cache.get(pageStr)

        return cachedInstance.clone();
    }

    def parsePageableWithoutCache(pageStr: String): Pageable = {
        return doParsePageable(pageStr)
    }

    private def doParsePageable(pageStr: String): Pageable = {
        val pageStrs = pageStr.split(";");
        // For "2;10" this yields Pageable(2, 10). Text after a second semicolon is ignored.
        return Pageable(Integer.parseInt(pageStrs(0)), Integer.parseInt(pageStrs(1)));
    }
}
