/*
 * Holds an authenticated user's id, name and token; isDummy defaults false.
 */
package net.jalnero.easyrest.auth

case class UserPrincipal(id:Int, name:String, tokenId:String, isDummy:Boolean=false)
