/*
 * Parses a comma-separated sort string into a Sortable holding one Sorter per entry. A soft-valued
 * Guava cache is keyed by the string, and its entries are cloned on the cached path.
 */
package net.jalnero.easyrest.ctx.util

import com.google.common.cache.{LoadingCache, CacheLoader, CacheBuilder}
import net.jalnero.easyrest.ctx.{Sortable, Sorter}

trait SorterUtil {
    private val cache: LoadingCache[String, Sortable] = CacheBuilder.newBuilder().softValues().build(
        new CacheLoader[String, Sortable]() {
            def load(sortStr: String): Sortable = {
                return doParseSortable(sortStr)
            }
        });

    def parseSortable(sortStr: String): Sortable = {
        if (sortStr == null || sortStr == "") {
            return null
        }
        val cachedInstance = cache.get(sortStr)

        return cachedInstance.clone();
    }

    def parseSortableWithoutCache(sortStr: String): Sortable = {
        return doParseSortable(sortStr)
    }

    private def doParseSortable(sortStr: String): Sortable = {
        val sortStrs = sortStr.split(",");
        val sortable = Sortable()
        sortStrs.foreach(str => {
            val pair = str.trim().split(" ");
            // For "name asc, age" this adds Sorter("name", "asc") and Sorter("age"). An entry with
            // two spaces inside splits into three parts and keeps only its first word.
            if (pair.length == 2) {
                sortable.addSorter(Sorter(pair(0).trim(), pair(1).trim()))
            } else {
                sortable.addSorter(Sorter(pair(0).trim()))
            }
        })
        return sortable
    }
}
