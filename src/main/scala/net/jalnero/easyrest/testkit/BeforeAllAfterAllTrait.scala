/*
 * specs2 base that runs beforeAll once before all of a specification's fragments and afterAll once
 * after them.
 */
package net.jalnero.easyrest.testkit

import org.specs2.Specification
import org.specs2.specification._

trait BeforeAllAfterAllTrait extends Specification {

  override def map(fragments: =>Fragments) =
    Step(beforeAll) ^ fragments ^ Step(afterAll)

  def beforeAll()
  def  afterAll()
}
