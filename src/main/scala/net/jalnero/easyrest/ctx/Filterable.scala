/*
 * Models a query filter as a tree: joints combine an ordered list of child filters with AND or OR,
 * and Expression leaves hold a field, an operator and a value. toSql walks the tree recursively,
 * hands every leaf to a caller-supplied rendering function, wraps nested joints in parentheses and
 * skips empty ones. The flatten methods collect leaves or their field names depth-first in child
 * order. Equality and hashing compare structure, field and operator but not values, and joints
 * clone deeply.
 */
package net.jalnero.easyrest.ctx

import scala.collection.mutable.ArrayBuffer
import org.apache.commons.lang.builder.HashCodeBuilder
import org.apache.commons.lang.builder.EqualsBuilder

trait Filterable extends Cloneable {
  def toSql(f: (Filterable) => String): String
  def getFilter(key: String): Expression
  def getFlattenFilters: Array[Expression]
  def getFlattenFields: Array[String]
  def isEmpty: Boolean = {
    // Only a Joint with no children counts as empty; an Expression is never empty, and a joint
    // holding only empty joints has children, so it is not empty here.
    if (this.isInstanceOf[Joint] && this.asInstanceOf[Joint].subFilters.length == 0) return true else return false
  }
  override def clone(): Filterable = super.clone().asInstanceOf[Filterable]
}

trait Joint extends Filterable {
  val subFilters = ArrayBuffer[Filterable]()

  def addFilter(filter: Filterable): Joint = {
    subFilters += filter
    this
  }

  /**
   * Searches direct children only, returning the first leaf whose field matches; leaves inside
   * nested joints are not reached, and null comes back when nothing matches.
   */
  def getFilter(key: String): Expression = {
    var found: Boolean = false
    var filter: Expression = null
    for (f <- subFilters if !found) {
      if (!f.isInstanceOf[Joint]) {
        val clause: Expression = f.asInstanceOf[Expression]
        if (clause.field == key) {
          filter = clause
          found = true
        }
      }
    }
    filter
  }

  def getFlattenFilters: Array[Expression] = {
    var phs = ArrayBuffer[Expression]()
    getFlattenFilters(phs)
    phs.toArray
  }

  def getFlattenFields: Array[String] = {
    var phs = ArrayBuffer[String]()
    getFlattenFields(phs)
    phs.toArray
  }
  /**
   * Depth-first in child order, so AND(a, OR(b, c)) yields a, b, c; any child that is not an
   * Expression is cast to Joint.
   */
  private def getFlattenFields(placeHolders: ArrayBuffer[String]) {
    for (filter <- subFilters) {
      if (filter.isInstanceOf[Expression]) placeHolders += filter.asInstanceOf[Expression].field
      else filter.asInstanceOf[Joint].getFlattenFields(placeHolders)
    }
  }
  private def getFlattenFilters(placeHolders: ArrayBuffer[Expression]) {
    for (filter <- subFilters) {
      if (filter.isInstanceOf[Expression]) placeHolders += filter.asInstanceOf[Expression]
      else filter.asInstanceOf[Joint].getFlattenFilters(placeHolders)
    }
  }
  /**
   * Children are appended in order, so the hash depends on child order and, through
   * Expression.hashCode, on each leaf's field and operator.
   */
  override def hashCode(): Int = {
    val builder = new HashCodeBuilder();
    for (filter <- subFilters) {
      builder.append(filter);
    }
    builder.hashCode();
  }
  /**
   * Comparison is positional and class-sensitive: AND(a, b) differs from AND(b, a), and an
   * AndJoint never equals an OrJoint with the same children.
   */
  override def equals(obj: Any): Boolean = obj match {
    case that: Joint => {
      if (that == null) return false;
      if (that.getClass != this.getClass) return false;
      if (that eq this) return true;
      if (that.subFilters.length != subFilters.length) return false;

      val builder = new EqualsBuilder();
      for (index <- 0 until subFilters.length) {
        builder.append(subFilters(index), that.subFilters(index));
      }
      builder.isEquals();
    }
    case _ => false
  }
}

class AndJoint extends Joint {
  def this(filter: Filterable) {
    this()
    addFilter(filter)
  }
  def toSql(f: (Filterable) => String): String = {
    val strBuilder = new StringBuilder
    // Empty joints are removed before indexing so no separator is emitted for them; AND(x, AND(),
    // y) renders as f(x) AND f(y).
    val filters = subFilters.filterNot(_.isEmpty)
    for (index <- 0 until filters.length) {
      if (index != 0)
        strBuilder.append(" AND ")
      val filter = filters(index)
      // Nested joints are wrapped in parentheses so their own AND/OR grouping survives; empty ones
      // are skipped above.
      if (filter.isInstanceOf[Joint]) {
        strBuilder.append("(")
        strBuilder.append(filter.toSql(f))
        strBuilder.append(")")
      } else {
        strBuilder.append(filter.toSql(f))
      }
    }
    strBuilder.toString
  }
  override def clone(): Filterable = {
    // Create a deep clone
    val filterable = new AndJoint();
    for (filter <- subFilters) {
      // Each child copies itself through its own clone, so nested joints are rebuilt recursively
      // while leaves use the inherited field-by-field copy.
      filterable.subFilters += filter.clone()
    }
    filterable
  }
}

object AndJoint {
  def apply() = new AndJoint
  def apply(filter: Filterable) = new AndJoint(filter)
}

class OrJoint extends Joint {
  def this(filter: Filterable) {
    this()
    addFilter(filter)
  }
  def toSql(f: (Filterable) => String): String = {
    val strBuilder = new StringBuilder
    val filters = subFilters.filterNot(_.isEmpty)
    for (index <- 0 until filters.length) {
      if (index != 0)
        strBuilder.append(" OR ")
      val filter = filters(index)
      if (filter.isInstanceOf[Joint]) {
        strBuilder.append("(")
        strBuilder.append(filter.toSql(f))
        strBuilder.append(")")
      } else {
        strBuilder.append(filter.toSql(f))
      }
    }
    strBuilder.toString
  }
  override def clone(): Filterable = {
    // Create a deep clone
    val filterable = new OrJoint();
    for (filter <- subFilters) {
      filterable.subFilters += filter.clone()
    }
    filterable
  }
}

object OrJoint {
  def apply() = new OrJoint
  def apply(filter: Filterable) = new OrJoint(filter)
}

class Expression(val field: String, val op: String, var value: Any) extends Filterable {
  /**
   * Stays false unless the constructor rewrote a placeholder value.
   */
  var isPlaceHolder: Boolean = false
  // A value of the form "#{name}" is stored as "name" and marked as a placeholder
  if (value.isInstanceOf[String] && value.asInstanceOf[String].startsWith("#{")) {
    val placeHolder: String = value.asInstanceOf[String]
    // Strips the two leading characters and the final one, so "#{id}" becomes "id"; values of any
    // other form are kept unchanged.
    value = placeHolder.substring(2, placeHolder.length - 1)
    isPlaceHolder = true
  }
  def getFlattenFilters: Array[Expression] = {
    Array(this)
  }
  def getFlattenFields: Array[String] = {
    Array(field)
  }
  /**
   * Leaf rendering is left entirely to f, which the joints pass down unchanged.
   */
  def toSql(f: (Filterable) => String): String = {
    f(this)
  }
  def getFilter(key: String): Expression = {
    if (field == key) return this;
    else return null;
  }
  /**
   * The value is left out, so two leaves with the same field and operator but different values
   * hash alike and, by equals below, are equal.
   */
  override def hashCode(): Int = {
    new HashCodeBuilder()
      .append(field)
      .append(op)
      .hashCode();
  }
  override def equals(obj: Any): Boolean = obj match {
    case that: Expression => {
      if (that == null) return false;
      if (that.getClass != this.getClass) return false;
      if (that eq this) return true;

      new EqualsBuilder()
        .append(field, that.field)
        .append(op, that.op)
        .isEquals();
    }
    case _ => false
  }
}

object Expression {
  /**
   * The condition argument becomes the expression's op.
   */
  def apply(field: String, condition: String, value: Any) = new Expression(field, condition, value)
}
