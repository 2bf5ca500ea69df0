/*
 * Builds a Criteria from the request's sortBy, select, paging and filter parameters, passing each
 * one that is present to the parser mixed in from the matching util trait. An absent parameter
 * leaves that part of Criteria() at its default.
 */
package net.jalnero.easyrest.ctx.util

import net.jalnero.easyrest.ctx.{ApiContext, Criteria}

object CriteriaUtil extends FilterUtil with SorterUtil with PageUtil with SelectorUtil {
  def parseCriteria(apiCtx: ApiContext): Criteria = {
    val sortStr: Option[String] = apiCtx.parameter("sortBy")
    val selectStr: Option[String] = apiCtx.parameter("select")
    val pageStr: Option[String] = apiCtx.parameter("paging")
    val filterStr: Option[String] = apiCtx.parameter("filter")
    val criteria: Criteria = Criteria()

    if (!sortStr.isEmpty) criteria.sortable = parseSortable(sortStr.get)
    if (!selectStr.isEmpty) criteria.selectable = parseSelectable(selectStr.get)
    if (!pageStr.isEmpty) criteria.pageable = parsePageable(pageStr.get)
    if (!filterStr.isEmpty) {
      criteria.filterable = parseFilterable(filterStr.get)
    }
    criteria
  }
}
