package net.jalnero.easyrest.ctx

import org.apache.commons.lang.builder.EqualsBuilder
import org.apache.commons.lang.builder.HashCodeBuilder

/**
 * Paging term: the page size and the index of the page.
 * The offset is the position of the first item of the page.
 */
class Pageable(val pageSize:Int, val pageIndex:Int) extends Cloneable {
  /**
   * Computed once at construction from a zero-based index. For example, pageSize 20 and pageIndex
   * 3 give offset 60. Int multiplication wraps on overflow.
   */
  val offset = pageIndex * pageSize
  
  override def clone = { super.clone.asInstanceOf[Pageable]; }

  /**
   * Uses the same two fields as equals. Offset is derived, so it is left out.
   */
  override def hashCode = {
    new HashCodeBuilder().append(pageSize).append(pageIndex).hashCode();
  }
  
  override def equals(obj:Any) = obj match {
    case null => false
    // Requires the exact same class, so a subclass instance never equals a Pageable.
    case compareObj:AnyRef if (compareObj.getClass == getClass) => 
      compareObj match {
      case compareObj:AnyRef if (compareObj eq this) => true
      case _ => new EqualsBuilder()
                  .append(pageSize, compareObj.asInstanceOf[Pageable].pageSize)
                  .append(pageIndex, compareObj.asInstanceOf[Pageable].pageIndex)
                  .isEquals()
      }
    case _ => false
  }
}

object Pageable {
  def apply(pageSize:Int, pageIndex:Int) = { new Pageable(pageSize, pageIndex); }
}
