/*
 * Builds a tree of selected field paths from slash-separated strings. addByPath walks the segments
 * and creates missing child nodes, while getSelectorByPath walks them without changing anything
 * and yields null when a segment is absent. Children keep insertion order, which equals relies on
 * when it compares them position by position. clone copies the whole tree recursively.
 */
package net.jalnero.easyrest.ctx

import scala.collection.mutable.LinkedHashMap
import org.apache.commons.lang.builder.EqualsBuilder
import org.apache.commons.lang.builder.HashCodeBuilder

/**
 * A tree of selected paths: each node holds one path segment and its sub selectors,
 * keyed by their segments in insertion order.
 */
class Selectable extends Cloneable {
  /**
   * Default for the root node; nodes created by addByPath hold a single segment here.
   */
  var path:String = "$ROOT"
  val _selectors = LinkedHashMap[String, Selectable]()
  
  def this(path:String) = { this(); this.path = path; }
  def isEmpty = (_selectors.size == 0);
  
  def getSelectors:Array[Selectable] = { throw new CriteriaException("not implemented") }
  def getSelectorPaths:Array[String] = { throw new CriteriaException("not implemented") }
  
  /**
   * Keyed by the selector's own path, so a second selector with the same path replaces the first.
   */
  def addSelector(selector:Selectable) = {
    this._selectors += (selector.path -> selector);
    this;
  }
  
  def getSelector(path:String) = this._selectors.getOrElse(path, null);
  
  /**
   * For "a/b" on a tree that has a but no b, found turns false at b and the method returns null;
   * an existing path returns its deepest node.
   */
  def getSelectorByPath(path:String) = {
    val segs = path.split("/");
    var selector = this;
    var found = true;
    for (seg <- segs) {
      if (found) {
        var sel = selector.getSelector(seg);
        if (sel == null) 
          found = false;
        else
          selector = sel;
      }
    }
    
    if (found) selector else null
  }
  
  /**
   * Rejects null and blank paths, then reuses existing nodes, so adding "a/b" and then "a/c"
   * leaves one a with children b and c; returns the node of the last segment.
   */
  def addByPath(path:String) = path match {
    case null => { throw new CriteriaException("invalid path for selectable, path can not be null"); }
    case path:AnyRef if (path.trim == "") => { throw new CriteriaException("invalid path for selectable, path can not be null"); }
    case path:AnyRef => {
      val segs = path.split("/");
      var selector = this;
      for (seg <- segs) {
        var sel = selector.getSelector(seg);
        if (sel == null) {
          sel = Selectable(seg);
          selector.addSelector(sel);
        }
        
        selector = sel;
      }
      selector
    }
  }
  
  /**
   * Clones each child recursively, so changing the copy's tree leaves this one unchanged.
   */
  override def clone: Selectable = {
    val selectable = Selectable(this.path)
    for (entry <- this._selectors) {
      selectable._selectors += (entry._1 -> entry._2.clone)  
    }

    selectable
  }
  
  override def hashCode = {
    val builder = new HashCodeBuilder().append(path);
    for (selector <- _selectors) {
      builder.append(selector)
    }

    builder.hashCode();
  }
  
  // ImplementationNote: the selector's values is the member should be compared
  override def equals(obj:Any) = obj match {
    case null => false
    case compareObj:AnyRef if (compareObj.getClass == getClass) => 
      compareObj.asInstanceOf[Selectable] match {
      case compareObj if (compareObj eq this) => true
      case compareObj if (compareObj._selectors.size != _selectors.size) => false
      case compareObj => {
        val builder = new EqualsBuilder().append(path, compareObj.path)
        val values = _selectors.values.toArray
        val compareValues = compareObj._selectors.values.toArray
          
        for (i <- 0 until values.size) {
          builder.append(values(i), compareValues(i));
        }
        builder.isEquals
      }
    }
    case _ => false
  }
}

object Selectable {
  def apply() = { new Selectable(); }
  
  def apply(path:String) = { new Selectable(path); }
}
