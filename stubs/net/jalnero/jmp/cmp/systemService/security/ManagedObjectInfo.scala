package net.jalnero.jmp.cmp.systemService.security

/**
 * Stand-in for the maker's ManagedObjectInfo: what the database-change publisher sends about one
 * changed object, with the getters the notification consumer reads.
 */
class ManagedObjectInfo(objName: String, objType: String, rowId: Long, entityCategory: String,
                        jpaOperation: String) extends Serializable {
  def getObjName: String = objName
  def getObjType: String = objType
  def getRowId: Long = rowId
  def getEntityCategory: String = entityCategory
  def getJpaOperation: String = jpaOperation
}
