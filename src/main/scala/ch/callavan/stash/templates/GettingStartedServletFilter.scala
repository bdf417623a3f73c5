/*
 * Servlet filter that never passes requests down the chain: each request is answered with a
 * redirect to the documentationUrl init parameter.
 */
package ch.callavan.stash.templates

import javax.servlet._
import javax.servlet.http.HttpServletResponse

import com.atlassian.webresource.api.assembler.PageBuilderService

class GettingStartedServletFilter(pageBuilderService: PageBuilderService)
    extends Filter {

  /**
   * Null until the container calls init, so doFilter relies on init having run first.
   */
  var filterConfig: FilterConfig = _

  override def init(config: FilterConfig): Unit =
    this.filterConfig = config

  override def doFilter(request: ServletRequest,
                        response: ServletResponse,
                        filterChain: FilterChain): Unit = {
    val documentationUrl: String =
      filterConfig.getInitParameter("documentationUrl")
    response
      .asInstanceOf[HttpServletResponse]
      .sendRedirect(documentationUrl)
  }

  override def destroy(): Unit = ()
}
