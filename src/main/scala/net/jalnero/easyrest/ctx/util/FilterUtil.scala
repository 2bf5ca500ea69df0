/*
 * Turns a filter string of field, condition and value triples joined by &&, || and parentheses
 * into a tree of Joint and Expression nodes. reOrder rewrites the input into postfix order using
 * an operator stack. doParseFilterable then folds that list, replacing each operator and its two
 * operands with one Joint until a single node is left. Results are cached by raw string, and
 * callers receive clones.
 */
package net.jalnero.easyrest.ctx.util

import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import net.jalnero.easyrest.ctx.{AndJoint, _}

import scala.collection.mutable

/**
 * The raw filter string should look like this:
 * ((age>=3&&age<5)||(age>6&&age<=30))&&name='tom'
 **/
trait FilterUtil {

  import net.jalnero.easyrest.ctx.util.ParseUtil.parseWord

  /**
   * Soft values can be dropped under memory pressure, after which the next get parses the string
   * again.
   */
  private val cache: LoadingCache[String, Filterable] = CacheBuilder.newBuilder().softValues().build(
    new CacheLoader[String, Filterable]() {
      def load(filterStr: String): Filterable = doParseFilterable(filterStr)
    })

  def parseFilterable(filterStr: String): Filterable = {
    //((status=2||status=3)&&(count>20&&count<=100))||count<10
    //status=2||status=3||status=4||status=5
    if (filterStr == null || filterStr == "") return null
    // An exception thrown while parsing, such as NumberFormatException, reaches the caller wrapped
    // in Guava's cache exception.
    val cachedInstance = cache.get(filterStr)
    // Returns a clone rather than the cached object itself.
    cachedInstance.clone
  }

  def parseFilterableWithoutCache(filterStr: String): Filterable = doParseFilterable(filterStr)

  private def doParseFilterable(filterStr: String): Filterable = {
    val words: mutable.ArrayBuffer[Any] = reOrder(filterStr)
    var lastJoint: Joint = null
    // Example: a||b&&c gives postfix [a, b, c, "&&", "||"]. The first pass builds AndJoint(b, c),
    // leaving [a, J1, "||"]. The next pass builds OrJoint(a, J1), which is returned.
    if (words.length > 2) {
      while (words.length > 2) {
        val operatorIndex = getFirstOperatorIndex(words)
        val word = words(operatorIndex)
        val value1 = words(operatorIndex - 2)
        val value2 = words(operatorIndex - 1)

        // A new Joint for each operator, so it holds just its own two operands.
        if (word.equals("&&")) {
          lastJoint = AndJoint()
        } else if (word.equals("||")) {
          lastJoint = OrJoint()
        }

        if (value1.isInstanceOf[Joint]) {
          lastJoint.addFilter(value1.asInstanceOf[Joint])
        } else {
          val value1Tuple = value1.asInstanceOf[Tuple3[String, String, Any]]
          lastJoint.addFilter(Expression(value1Tuple._1, value1Tuple._2, value1Tuple._3))
        }

        if (value2.isInstanceOf[Joint]) {
          lastJoint.addFilter(value2.asInstanceOf[Joint])
        } else {
          val value2Tuple = value2.asInstanceOf[Tuple3[String, String, Any]]
          lastJoint.addFilter(Expression(value2Tuple._1, value2Tuple._2, value2Tuple._3))
        }

        // The new Joint takes the place of its two operands and operator, so later operators use
        // it as an operand.
        words.remove(operatorIndex - 2, 3)
        words.insert(operatorIndex - 2, lastJoint)
      }
      return lastJoint
    } else {
      val value2Tuple = words(0).asInstanceOf[Tuple3[String, String, Any]]
      return Expression(value2Tuple._1, value2Tuple._2, value2Tuple._3)
    }
  }

  private def getFirstOperatorIndex(words: mutable.ArrayBuffer[Any]): Int = {
    var found: Boolean = false
    // The search starts at 2 because an operator needs two operands before it. Operands are tuples
    // or Joints, so the first String found is the first operator.
    var currIndex: Int = 2
    while (!found && currIndex < words.length) {
      val word: Any = words(currIndex)
      if (word.isInstanceOf[String]) found = true
      else currIndex += 1
    }
    if (found) return currIndex
    else throw new CriteriaException("no operator was found, there must be something wrong in the expression")
  }

  /**
   * True only for stack top "&&" against incoming "||", so "&&" binds tighter. Every other pair,
   * equal operators included, gives false.
   */
  private def comparePriority(ope1: String, ope2: String): Boolean = {
    if (ope1.equals("&&")) {
      if (ope2.equals("||")) return true
    }
    return false
  }

  private def reOrder(str: String): mutable.ArrayBuffer[Any] = {
    // The "#" sentinel means top always has an element to read, and it never wins comparePriority.
    // It is discarded at the end.
    val operatorStack: mutable.Stack[String] = mutable.Stack[String]("#")
    val wordsArr: mutable.ArrayBuffer[Any] = mutable.ArrayBuffer[Any]()
    var remainStr: String = str
    // Trailing whitespace holds no word, so it ends the loop too.
    while (remainStr != null && remainStr.trim != "") {
      val (word, remain) = parseWord(remainStr)
      remainStr = remain
      if (word.equals("(") || word.equals(")") || word.equals("&&") || word.equals("||")) {
        if (word.equals(")")) {
          // move operators to the output until the matching "(" is reached, then drop it
          while (operatorStack.top != "(") {
            wordsArr += operatorStack.pop
          }
          operatorStack.pop
        } else {
          // Example: in age>3&&age<5||name='tom', the incoming "||" first pops the waiting "&&",
          // giving [t1, t2, "&&", t3, "||"].
          while (comparePriority(operatorStack.top, word)) {
            wordsArr += operatorStack.pop
          }
          operatorStack.push(word)
        }
      } else {
        // A word that is not an operator is a field, and the next two words are read as its
        // condition and its value.
        val (condition, remain1) = parseWord(remainStr)
        val (valueStr, remain2) = parseWord(remain1)
        remainStr = remain2
        var value: Object = null
        // A quoted value loses its first and last characters. Any other value must be an integer,
        // or Integer.parseInt throws.
        if (valueStr.startsWith("'"))
          value = valueStr.substring(1, valueStr.length - 1)
        else
          value = Integer.valueOf(Integer.parseInt(valueStr))
        wordsArr += Tuple3(word, condition, value)
      }
    }
    while (!operatorStack.isEmpty) {
      val top = operatorStack.pop
      if (!top.equals("#")) wordsArr += top
    }
    return wordsArr
  }

}
