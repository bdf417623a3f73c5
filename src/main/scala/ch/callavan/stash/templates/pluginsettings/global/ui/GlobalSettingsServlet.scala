/*
 * Serves the global admin settings page of the plugin. A GET request passes two checks in order:
 * first the user must be logged in, then they must hold global ADMIN permission. Only then does it
 * load every stored global template and render them through a Soy template into the response.
 * Failed checks end the request early, either with a redirect to login or with an error status, so
 * nothing is rendered for them.
 */
package ch.callavan.stash.templates.pluginsettings.global.ui

import java.io.IOException
import java.net.URI
import javax.servlet.ServletException
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

import scala.collection.JavaConverters._
import com.atlassian.bitbucket.{AuthorisationException, i18n}
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.bitbucket.permission.{Permission, PermissionValidationService}
import com.atlassian.bitbucket.repository.RepositoryService
import com.atlassian.bitbucket.rest.enrich.AvatarEnricher
import com.atlassian.bitbucket.server.ApplicationPropertiesService
import com.atlassian.sal.api.auth.LoginUriProvider
import com.atlassian.soy.renderer.{SoyException, SoyTemplateRenderer}
import com.atlassian.webresource.api.assembler.PageBuilderService
import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.pluginsettings.global.db.{GlobalSettingsDao, GlobalTemplatesDao}
import ch.callavan.stash.templates.pluginsettings.global.rest.GlobalTemplate

class GlobalSettingsServlet(
    permissionValidationService: PermissionValidationService,
    pageBuilderService: PageBuilderService,
    applicationPropertiesService: ApplicationPropertiesService,
    globalSettingsDao: GlobalSettingsDao,
    globalTemplatesDao: GlobalTemplatesDao,
    soyTemplateRenderer: SoyTemplateRenderer,
    i18nService: i18n.I18nService,
    implicit val avatarEnricher:AvatarEnricher,
    implicit val repositoryService:RepositoryService,
    implicit val navBuilder: NavBuilder,
    loginUriProvider: LoginUriProvider)
  extends HttpServlet with Logging {

  /**
   * The login check runs before the admin check so that anonymous users are sent to the login page
   * instead of receiving a 401. Each catch returns at once, so render is reached only when both
   * checks pass.
   */
  override def doGet(req: HttpServletRequest, res: HttpServletResponse): Unit = {

    try {
      permissionValidationService.validateAuthenticated()
    } catch {
      case e:AuthorisationException =>
        log.error("REPOTEMPLATES: access to global settings requires to be logged-in", e)
        redirectToLogin(req, res)
        return
    }

    try {
      permissionValidationService.validateForGlobal(Permission.ADMIN)
    } catch {
      case e:AuthorisationException =>
        log.error("REPOTEMPLATES: not authorized to access global settings", e)
        notAuthorized(req, res)
        return
    }

    render(res)
  }

  private def redirectToLogin(req: HttpServletRequest, res: HttpServletResponse): Unit = {
    // The login URI is built from the current request URL, so the user can be brought back to this
    // page after logging in.
    res.sendRedirect(loginUriProvider.getLoginUri(getUri(req)).toASCIIString())
  }

  private def notAuthorized(req: HttpServletRequest, res: HttpServletResponse): Unit = {
    res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "You do not have permission to access this page.")
  }

  private def render(res: HttpServletResponse): Unit = {
    // The content type is set before render calls getWriter, because the servlet API ignores a
    // charset set after the writer is obtained.
    res.setContentType("text/html;charset=UTF-8")
    try {
      // flatMap drops any stored template for which the GlobalTemplate factory yields nothing, so
      // only those it accepts reach the page.
      val templates = globalTemplatesDao.all().flatMap(template => GlobalTemplate(template))
      val pageContext:collection.mutable.Map[String,Object] = collection.mutable.Map(
        "globalTemplates" -> templates.asJava
      )
      // The admin page's web resource context is required before rendering so that its resources
      // are included in the assembled page.
      pageBuilderService.assembler().resources().requireContext("templates4stash.page.admin.config")

      val soyTemplateName = "plugin.page.templates4stash.adminconfig.viewAdminConfig"
      val pluginModuleKey = "ch.callavan.stash.templates:templates4stash-admin-resources"

      soyTemplateRenderer.render(
        res.getWriter,
        pluginModuleKey,
        soyTemplateName,
        pageContext.toMap.asJava)

    } catch {
      case e: SoyException =>
        log.error("REPOTEMPLATES: error rendering global settings", e)
        // An IOException cause is rethrown as it is, so the container sees the original write
        // failure. Any other cause is wrapped in a ServletException.
        e.getCause match {
          case ioe: IOException => throw ioe
          case _ => throw new ServletException(e)
        }
    }
  }

  private def getUri(req: HttpServletRequest): URI = {
    // The query string is appended only when present. For example, a request URL ending in /config
    // with query a=1 becomes /config?a=1, and without a query the bare URL is used.
    val uri = Option(req.getQueryString) match {
      case Some(_) => req.getRequestURL + "?" + req.getQueryString
      case None => req.getRequestURL
    }
    URI.create(uri.toString)
  }

}
