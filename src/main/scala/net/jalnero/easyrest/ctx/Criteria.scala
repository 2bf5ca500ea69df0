/*
 * Groups a query's filter, paging, selection and sort terms in one mutable object, and any of them
 * may be null. addFilter grows the filter into a joint as filters accumulate. Equality and hashing
 * are null-aware: two criteria match when each pair of terms is either both null or equal.
 */
package net.jalnero.easyrest.ctx

/**
  * Criteria combines all kinds terms of criterion, like filter, pageable, selectable and sortable.
  */
class Criteria {
  var filterable:Filterable = null
  var pageable:Pageable = null
  var selectable:Selectable = null
  var sortable:Sortable =  null
  
  /**
   * A first filter is stored as is, a second wraps both in an AndJoint, and later ones join the
   * existing Joint, so adding plain filters a, b and c gives AndJoint(a, b, c); returns the
   * resulting filter.
   */
  def addFilter(filter:Filterable) = {
		  this.filterable match {
		  case null => this.filterable = filter
		  case filterJoint:Joint => filterJoint.addFilter(filter)
		  case _ => {
		    // wrap the existing single filter together with the new one
		    val joint = AndJoint(this.filterable)
		    joint.addFilter(filter)
		    this.filterable = joint
		  }
		  }
		  
		  this.filterable
  }
  
  /**
   * Sums the hash codes of the non-null terms, so an empty Criteria hashes to 0.
   */
  override def hashCode =  {
  	var hashCode = 0
  	if (filterable != null)
  		hashCode += filterable.hashCode
  		
  	if (pageable != null)
  		hashCode += pageable.hashCode
  		
  	if (selectable != null)
  		hashCode += selectable.hashCode
  		
  	if (sortable != null)
  		hashCode += sortable.hashCode
  		
  	hashCode
  }

  /**
   * Checks filter, pageable, selectable and sortable in that order and stops at the first
   * mismatch; a pair differs when exactly one side is null.
   */
  override def equals(obj:Any) =  {
  	val compareObj = obj.asInstanceOf[Criteria]

  	var equal = true;
  	if (equal) {
  		if (filterable == null && compareObj.filterable != null || filterable != null && compareObj.filterable == null) 
  			equal = false
  		else 
  			equal = filterable match {
  				case null => compareObj.filterable == null
  				case _ => filterable.equals(compareObj.filterable)
  			}
  	}

  	if (equal) {
  		if (pageable == null && compareObj.pageable != null || pageable != null && compareObj.pageable == null) 
  			equal = false
  		else 
  			equal = pageable match {
  				case null => compareObj.pageable == null
  				case _ => pageable.equals(compareObj.pageable)
  			}
  	}

  	if (equal) {
  		if (selectable == null && compareObj.selectable != null || selectable != null && compareObj.selectable == null) 
  			equal = false
  		else 
  			equal = selectable match {
  				case null => compareObj.selectable == null
  				case _ => selectable.equals(compareObj.selectable)
  			}
  	}

  	if (equal) {
  		if (sortable == null && compareObj.sortable != null || sortable != null && compareObj.sortable == null) 
  			equal = false
  		else 
  			equal = sortable match {
  				case null => compareObj.sortable == null
  				case _ => sortable.equals(compareObj.sortable)
  			}
  	}
  	
  	equal
  }
}

object Criteria {
  def apply() = new Criteria()

  /**
   * Every argument defaults to null, so callers can name only the terms they need.
   */
  def apply(filter:Filterable = null, sorter:Sortable = null, paging:Pageable = null, selector:Selectable = null) = { 
  	val criteria = new Criteria()
  	criteria.filterable = filter
  	criteria.sortable = sorter
  	criteria.pageable = paging
  	criteria.selectable = selector
  	criteria
  }
}
