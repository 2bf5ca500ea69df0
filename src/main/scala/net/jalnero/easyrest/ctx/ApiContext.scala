/*
 * Carries per-request state: the spray request context, parsed criteria, a data source name and
 * the caller's principal. The factories set reqCtx before calling parseCriteria, so it is already
 * set when the context is passed in.
 */
package net.jalnero.easyrest.ctx

import spray.routing.RequestContext

import net.jalnero.easyrest.auth.UserPrincipal
import net.jalnero.easyrest.exception.EasyRestRuntimeException

import net.jalnero.easyrest.ctx.util.CriteriaUtil._

class ApiContext {
	var reqCtx:RequestContext = null
	var criteria:Criteria = null
	var dsName:String = null
	var principal:UserPrincipal = null
	
	def addFilter(filter:Filterable): Unit = {
			if (this.criteria == null)
				this.criteria = new Criteria()
				
			this.criteria.addFilter(filter)	
	}
	
	/**
	 * Returns the query value as an Option, and throws when no request is attached (reqCtx is
	 * null).
	 */
	def parameter(key:String) = {
			if (reqCtx == null)
				throw new EasyRestRuntimeException("It isn't in a http request lifecycle")
			
			reqCtx.request.uri.query.get(key);
	}
}

object ApiContext {
  def apply(req:RequestContext) = {
    val apiCtx = new ApiContext
    apiCtx.reqCtx = req
    apiCtx.criteria = parseCriteria(apiCtx)
    apiCtx
  }
  
  def apply(req:RequestContext, user:UserPrincipal) = {
    val apiCtx = new ApiContext
    apiCtx.reqCtx = req
    apiCtx.criteria = parseCriteria(apiCtx)
    apiCtx.principal = user;
    apiCtx
  }
}
