/*
 * Keeps an ordered list of Sorter entries, each a path with a direction, and gives both classes
 * value equality and cloning so a sort setup can be copied and compared. The companion's apply
 * starts a Sortable with zero or one sorter, and addSorter returns the same instance so calls can
 * be chained. Equality compares sorters pair by pair in order, so the same sorters in a different
 * order are unequal.
 */
package net.jalnero.easyrest.ctx

import org.apache.commons.lang.builder.{EqualsBuilder, HashCodeBuilder}

class Sortable extends Cloneable {

  /**
   * Adds a clone of each sorter to a new Sortable in the same order, so adding sorters to the copy
   * leaves this list untouched.
   */
  override def clone(): Sortable = {
    val sortable = Sortable()
    for (sorter <- _sorters) sortable._sorters += sorter.clone()
    sortable
  }

  private val _sorters = scala.collection.mutable.ArrayBuffer[Sorter]()

  def addSorter(sorter: Sorter): Sortable = {
    _sorters += sorter
    this
  }

  /**
   * Builds a new array on each call, so writing into it leaves this Sortable's list unchanged.
   */
  def sorters: Array[Sorter] = _sorters.toArray

  override def hashCode(): Int = {
    val builder = new HashCodeBuilder
    for (sorter: Sorter <- _sorters) {
      builder.append(sorter)
    }
    builder.hashCode()
  }

  override def equals(obj: scala.Any): Boolean = {
    if (obj == null) return false;
    if (obj.getClass != this.getClass) return false
    val newObj = obj.asInstanceOf[Sortable]
    if (newObj eq this) {
      return true;
    }
    // Lengths are checked first because the loop below indexes both lists using this one's size.
    if (newObj._sorters.length != this._sorters.length) return false
    val builder = new EqualsBuilder()
    for (i <- 0 until _sorters.length) {
      builder.append(_sorters(i), newObj._sorters(i))
    }
    builder.isEquals
  }

}

object Sortable {
  def apply(sorter: Sorter): Sortable = {
    val sortable = new Sortable
    sortable.addSorter(sorter)
    sortable
  }

  def apply() = new Sortable
}

class Sorter(val path: String, val direction: String) extends Cloneable {
  override def clone(): Sorter = {
    super.clone().asInstanceOf[Sorter]
  }

  override def hashCode(): Int = {
    new HashCodeBuilder().append(path).append(direction).hashCode()
  }

  override def equals(obj: scala.Any): Boolean = {
    if (obj == null) return false;
    if (obj.getClass != this.getClass) return false
    val compareObj: Sorter = obj.asInstanceOf[Sorter]
    if (compareObj eq this) {
      return true;
    }
    val builder = new EqualsBuilder()
    builder.append(path, compareObj.path).append(direction, compareObj.direction).isEquals
  }
}

object Sorter {
  /**
   * Only this factory upper-cases the direction: Sorter("age", "desc") stores "DESC", while new
   * Sorter("age", "desc") keeps "desc", and the two are unequal.
   */
  def apply(path: String, direction: String = "ASC"): Sorter = {
    new Sorter(path, direction.toUpperCase)
  }
}
