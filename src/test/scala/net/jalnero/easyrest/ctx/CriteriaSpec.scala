/*
 * Checks how ApiContext turns the filter, sortBy, paging and select query parameters of a request
 * into a Criteria, and how filters added by code combine. Filters are rendered through toSql with
 * a function that writes each Expression as field, operator and value run together, so the
 * expected strings show only the grouping and the AND/OR words.
 */
package net.jalnero.easyrest.ctx

import com.google.common.util.concurrent.UncheckedExecutionException
import net.jalnero.easyrest.exception.EasyRestRuntimeException
import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner
import spray.http.{HttpRequest, Uri}
import spray.routing.RequestContext

@RunWith(classOf[JUnitRunner])
class CriteriaSpec extends Specification {

  /**
   * Builds a context from a request to /items carrying the given query pairs; the responder is
   * null because nothing here completes the request.
   */
  def context(query: (String, String)*) =
    ApiContext(RequestContext(HttpRequest(uri = Uri("/items").withQuery(query: _*)), null, Uri.Path.Empty))

  def sql(filter: Filterable) = filter.toSql {
    case e: Expression => s"${e.field}${e.op}${e.value}"
  }

  "ApiContext" should {
    "parse filter, sortBy, paging and select from the query" in {
      val apiCtx = context("filter" -> "((age>=3&&age<5)||(age>6&&age<=30))&&name='tom'",
        "sortBy" -> "age desc,name", "paging" -> "2;20", "select" -> "a/b c(d)")
      val criteria = apiCtx.criteria
      // The quotes around tom do not reach the value, so name='tom' renders as name=tom.
      sql(criteria.filterable) must_== "((age>=3 AND age<5) OR (age>6 AND age<=30)) AND name=tom"
      criteria.filterable.getFlattenFields.toList must_== List("age", "age", "age", "age", "name")
      // Sorting by age desc,name gives an upper-case DESC sorter for age and a default one for
      // name; in the paging check after it, 2;20 reads as size 2 and index 20, so the offset is 2
      // * 20 = 40.
      criteria.sortable.sorters.toList must_== List(Sorter("age", "DESC"), Sorter("name"))
      (criteria.pageable.pageSize, criteria.pageable.pageIndex, criteria.pageable.offset) must_==((2, 20, 40))
      criteria.selectable.getSelectorByPath("a/b") must not beNull;
      criteria.selectable.getSelectorByPath("c/d") must not beNull;
      apiCtx.parameter("paging") must beSome("2;20")
    }

    "join each operator's own two operands, && before ||" in {
      // A chain of the same operator groups from the right: b=2 and c=3 are joined first, then a=1
      // is joined to that pair.
      sql(context("filter" -> "a=1&&b=2&&c=3").criteria.filterable) must_== "a=1 AND (b=2 AND c=3)"
      sql(context("filter" -> "a=1||b=2&&c=3").criteria.filterable) must_== "a=1 OR (b=2 AND c=3)"
      // && binds tighter than ||, so whichever side the AND pair is on, it is grouped and the OR
      // joins it to the third term.
      sql(context("filter" -> "a=1&&b=2||c=3").criteria.filterable) must_== "(a=1 AND b=2) OR c=3"
    }

    "hash equal criteria alike" in {
      // A def, so each use parses the query again; the two results are distinct objects that must
      // still be equal and hash alike.
      def criteria = context("filter" -> "a=1", "paging" -> "2;20").criteria
      (criteria must_== criteria) and (criteria.hashCode must_== criteria.hashCode)
    }

    "keep a single condition as an expression and no filter when absent" in {
      context("filter" -> "a!='x'").criteria.filterable must_== Expression("a", "!=", "x")
      // With no query parameters at all, the criteria equal an empty Criteria().
      context().criteria must_== Criteria()
    }

    "add filters, joining them with AND" in {
      // Built without a request: addFilter works on such a context, while parameter lookups throw,
      // as the last case shows.
      val apiCtx = new ApiContext
      apiCtx.addFilter(Expression("a", "=", 1))
      apiCtx.addFilter(Expression("b", "=", 2))
      sql(apiCtx.criteria.filterable) must_== "a=1 AND b=2"
    }

    "fail on unparsable paging and filter values" in {
      // Both bad values fail as soon as the context is built, and the failure reaches the caller
      // as Guava's UncheckedExecutionException.
      context("paging" -> "2") must throwA[UncheckedExecutionException]
      context("filter" -> "a=b") must throwA[UncheckedExecutionException]
    }

    "refuse parameters outside a request" in {
      new ApiContext().parameter("filter") must throwA[EasyRestRuntimeException]
    }
  }
}
