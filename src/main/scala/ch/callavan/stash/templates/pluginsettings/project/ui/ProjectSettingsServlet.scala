/*
 * Serves the project settings page: GET and POST resolve the project from the request path,
 * require PROJECT_ADMIN, check the license and render a Soy template. POST also parses the form
 * into ProjectSettings and saves it when validation passes. After a save it compares the old and
 * new stored entities to schedule or unschedule the reset cron job. renderResponse is the shared
 * end of every path: it gathers the project's pre- and post-receive hooks, marks the ignored ones,
 * loads project templates, and passes either a success message (Left) or a map of field errors
 * (Right) to the template.
 */
package ch.callavan.stash.templates.pluginsettings.project.ui

import java.io.IOException

import ch.callavan.stash.templates.job.ResetSettingsJobManager
import ch.callavan.stash.templates.license.LicenseChecker
import ch.callavan.stash.templates.pluginsettings.project.db.{ProjectSettingsDao, ProjectSettingsEntity, ProjectTemplatesDao}
import ch.callavan.stash.templates.pluginsettings.project.model.{ProjectSettings, SettingsToUse}
import ch.callavan.stash.templates.pluginsettings.project.ui.SoyFieldNames._
import ch.callavan.stash.templates.pluginsettings.project.rest.ProjectTemplate
import ch.callavan.stash.templates.{Logging, Utils}
import com.atlassian.bitbucket.auth.AuthenticationContext
import com.atlassian.bitbucket.hook.repository._
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.bitbucket.permission.{Permission, PermissionService, PermissionValidationService}
import com.atlassian.bitbucket.project.{Project, ProjectService, ProjectType}
import com.atlassian.bitbucket.pull.PullRequestService
import com.atlassian.bitbucket.repository.RepositoryService
import com.atlassian.bitbucket.rest.enrich.AvatarEnricher
import com.atlassian.bitbucket.scope.ProjectScope
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.bitbucket.util.PageRequest
import com.atlassian.soy.renderer.SoyTemplateRenderer
import com.atlassian.webresource.api.assembler.PageBuilderService
import javax.servlet.ServletException
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Keys of the page context map built in renderResponse, under which the Soy template reads its
 * values.
 */
object SoyFieldNames {
  val ProjectField = "project"
  val TemplatesField = "templates"
  val SettingsField = "settings"
  val SuccessField = "success"
  val ErrorsField = "errors"
}

class ProjectSettingsServlet(soyTemplateRenderer: SoyTemplateRenderer,
                             permissionValidationService: PermissionValidationService,
                             permissionService: PermissionService,
                             pageBuilderService: PageBuilderService,
                             projectService: ProjectService,
                             pullRequestService: PullRequestService,
                             implicit val securityService: SecurityService,
                             repositoryHookService: RepositoryHookService,
                             i18nService: I18nService,
                             implicit val avatarEnricher: AvatarEnricher,
                             implicit val navBuilder: NavBuilder,
                             implicit val repositoryService: RepositoryService,
                             licenseChecker: LicenseChecker,
                             resetSettingsJobManager: ResetSettingsJobManager,
                             authenticationContext: AuthenticationContext,
                             projectTemplatesDao: ProjectTemplatesDao,
                             projectSettingsDao: ProjectSettingsDao)
  extends HttpServlet with Logging {

  override def doGet(req: HttpServletRequest, res: HttpServletResponse): Unit = {
    // A null, malformed or unknown project path yields 404; the return inside getOrElse leaves
    // doGet itself, not just the closure.
    val project = Utils.executeWithProjectRead(() => getProject(req))
      .getOrElse {
        res.sendError(HttpServletResponse.SC_NOT_FOUND)
        return
      }

    // Personal projects are refused here with 401; doPost has no such check.
    if (project.getType == ProjectType.PERSONAL) {
      notAuthorized(req, res)
      return
    }

    try {
      // validateForProject throws AuthorisationException when the current user is not a project
      // admin; it is caught so the user gets a 401 page instead of an error.
      permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN)
    } catch {
      case e: com.atlassian.bitbucket.AuthorisationException => {
        log.error(s"REPOTEMPLATES: $getCurrentUser not authorized to access project settings", e)
        notAuthorized(req, res)
        return
      }
    }

    try {
      // A license error does not stop the page: stored settings are still shown, with the reason
      // under the "details" error key.
      val successOrErrorMsg = licenseChecker.validateLicense match {
        case Some(licenseError) =>
          log.error(s"REPOTEMPLATES: license error: ${licenseError.reason}")
          Some(Right(Map("details" -> List(licenseError.reason))))
        case None =>
          None
      }
      renderResponse(req, res, project, ProjectSettings.from(projectSettingsDao.get(project)), successOrErrorMsg)
    } catch {
      // Any failure while rendering becomes a ServletException, including an IOException rethrown
      // by renderResponse.
      case e: Exception =>
        log.error("REPOTEMPLATES: error rendering project settings", e)
        throw new ServletException(e)
    }
  }

  private def notAuthorized(req: HttpServletRequest, res: HttpServletResponse): Unit = {
    res.sendError(HttpServletResponse.SC_UNAUTHORIZED, i18nService.getMessage("templates4stash.settings.not.authorized.msg"))
  }

  /**
   * Display name used only in log lines; "?" when no user is authenticated.
   */
  private def getCurrentUser: String = Option(authenticationContext.getCurrentUser) match {
    case Some(user) => user.getDisplayName
    case None => "?"
  }

  override def doPost(req: HttpServletRequest, res: HttpServletResponse): Unit = {
    val project = Utils.executeWithProjectRead(() => getProject(req))
      .getOrElse {
        res.sendError(HttpServletResponse.SC_NOT_FOUND)
        return
      }

    try {
      permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN)
    } catch {
      case e: com.atlassian.bitbucket.AuthorisationException => {
        log.error(s"REPOTEMPLATES: $getCurrentUser not authorized to access project settings", e)
        notAuthorized(req, res)
        return
      }
    }

    licenseChecker.validateLicense match {
      case Some(licenseError) =>
        log.error(s"REPOTEMPLATES: license error: ${licenseError.reason}")
        // With a license error nothing is parsed or saved, and settings are passed as None so the
        // form shows no values.
        renderResponse(req, res, project, None, Some(Right(Map("details" -> List(licenseError.reason)))))

      case None =>
        // continue form validation etc
        val (projectSettings, validationErrors) =
          // Yields the parsed settings together with validation errors, so invalid input can be
          // rendered back to the user unchanged.
          ProjectSettings.from(req, project, pullRequestService, repositoryHookService)

        if (validationErrors.errors.isEmpty) {
          try {
            // The previous entity is read before saving so rescheduleIfNecessary can compare cron
            // expression and feature flag.
            val oldProjectSettings = projectSettingsDao.get(project)
            val newProjectSettings = projectSettingsDao.save(project, projectSettings)
            rescheduleIfNecessary(newProjectSettings, oldProjectSettings)
            val successMsg = Some(Left(i18nService.getMessage("templates4stash.settings.save.success.msg")))
            // Renders the submitted settings rather than rereading them from the database.
            renderResponse(req, res, project, Some(projectSettings), successMsg)
          } catch {
            case e: Exception =>
              log.error("REPOTEMPLATES: error rendering project settings", e)
              // A failure during save or rescheduling is shown as a "details" error with the
              // exception message and no settings.
              renderResponse(req, res, project, None, Some(Right(Map("details" -> List(e.getMessage)))))
          }
        }
        else {
          // Errors are a field-name to messages map, shown next to the submitted values.
          renderResponse(req, res, project, Some(projectSettings), Some(Right(validationErrors.errors)))
        }
    }
  }

  private def getInstalledHookDetails(project: Project): Iterable[RepositoryHook] = {
    // Pre-receive hooks come first in the combined list, then post-receive hooks, both read with
    // project read access.
    Utils.executeWithProjectRead(() =>
      getAllPreReceiveHooksIn(project) ++ getAllPostReceiveHooksIn(project)
    )
  }

  private def getAllPreReceiveHooksIn(project: Project): Iterable[RepositoryHook] = {
    val searchRequest: RepositoryHookSearchRequest =
      new RepositoryHookSearchRequest.Builder(new ProjectScope(project))
        .`type`(RepositoryHookType.PRE_RECEIVE)
        .build()
    // Utils.page calls the search with PageRequests of size 50 and returns the hooks it collects.
    Utils.page(50)((pageRequest: PageRequest) => repositoryHookService.search(searchRequest, pageRequest))
  }

  private def getAllPostReceiveHooksIn(project: Project): Iterable[RepositoryHook] = {
    val searchRequest: RepositoryHookSearchRequest =
      new RepositoryHookSearchRequest.Builder(new ProjectScope(project))
        .`type`(RepositoryHookType.POST_RECEIVE)
        .build()
    Utils.page(50)((pageRequest: PageRequest) => repositoryHookService.search(searchRequest, pageRequest))
  }

  private def buildHooksListData(hooks: Iterable[RepositoryHook],
                                 projectSettings: Option[ProjectSettings]) = {
    // Without settings nothing is ignored, so every hook renders unselected.
    val hooksToIgnore: Seq[String] = projectSettings match {
      case Some(ps) =>
        ps.getSettingsToUse().getRepositoryHooksToIgnore().asScala
      case _ => Seq()
    }
    // Each hook becomes a Java map for the template; e.g. ignore list ["k1"] and hooks with keys
    // k1 and k2 give selected true for k1 and false for k2.
    hooks.map(h => Map(
      "text" -> h.getDetails.getName,
      "value" -> h.getDetails.getKey,
      "selected" -> hooksToIgnore.contains(h.getDetails.getKey)
    ).asJava).toList.asJava
  }

  private def rescheduleIfNecessary(newProjectSettings: ProjectSettingsEntity,
                                    oldProjectSettings: Option[ProjectSettingsEntity]): Unit = {

    // On the first save there is no old entity, so no job is scheduled or unscheduled even if the
    // new settings have a cron expression.
    if (oldProjectSettings.isDefined) {
      val oldSettings: ProjectSettingsEntity = oldProjectSettings.get
      // Scala != compares string values and handles null, so null to "abc" counts as a change.
      if (newProjectSettings.getCronJobExpression != oldSettings.getCronJobExpression) {
        // cron expression changed
        if (Option(newProjectSettings.getCronJobExpression).getOrElse("").isEmpty) {
          resetSettingsJobManager.unscheduleResetJob(newProjectSettings)
        }
        else {
          // A new non-empty cron expression is scheduled only while the template feature is on;
          // otherwise the job of the old expression is unscheduled.
          if (newProjectSettings.isTemplateFeatureEnabled) {
            resetSettingsJobManager.scheduleResetCronJob(newProjectSettings)
          } else {
            resetSettingsJobManager.unscheduleResetJob(newProjectSettings)
          }
        }
        // cron expr change cases have been handled -> return
        return
      }
      // handle template feature enable/disable (but cron expr is unchanged)
      if (newProjectSettings.isTemplateFeatureEnabled && (oldSettings.isTemplateFeatureEnabled == false)) {
        if (Option(newProjectSettings.getCronJobExpression).getOrElse("").nonEmpty) {
          resetSettingsJobManager.scheduleResetCronJob(newProjectSettings)
        }
        // template feature got enabled -> return
        return
      }

      // Cron unchanged and feature off, whether just disabled or already off, always unschedules;
      // enabled before and after leaves the job alone.
      if (newProjectSettings.isTemplateFeatureEnabled == false) {
        // silently (an no harm in doing so) attempt to unschedule, in case there is a cron job set
        resetSettingsJobManager.unscheduleResetJob(newProjectSettings)
      }
    }
  }

  private def getProject(req: HttpServletRequest): Option[Project] = {
    val pathInfo = req.getPathInfo
    // getPathInfo is null when the servlet URL has nothing after the servlet path.
    if (Option(pathInfo).isEmpty) {
      return None
    }

    val pathParts: Array[String] = pathInfo.split("/")
    // "/KEY" splits into ["", "KEY"], so exactly two parts is required; "/KEY/x" or "/" yields
    // None.
    if (pathParts.length != 2) {
      return None
    }
    // getByKey may return null for an unknown key, which Option turns into None.
    Option(projectService.getByKey(pathParts(1)))
  }

  //noinspection SpellCheckingInspection
  private def renderResponse(req: HttpServletRequest,
                             res: HttpServletResponse,
                             project: Project,
                             projectSettings: Option[ProjectSettings],
                             successMsgOrErrors: Option[Either[String, Map[String, List[String]]]]): Unit = {
    // The content type is set before the writer is obtained so the UTF-8 charset applies to the
    // output.
    res.setContentType("text/html;charset=UTF-8")
    try {
      val hooks: java.util.List[java.util.Map[String, Any]] =
        buildHooksListData(getInstalledHookDetails(project), projectSettings)
      // Absolute link to the global admin settings servlet shown on the page.
      val globalSettingsUrl = navBuilder.pluginServlets.path("templates4stash", "admin").buildAbsolute

      val pageContext = mutable.Map[String, Any](
        "globalSettingsUrl" -> globalSettingsUrl,
        ProjectField -> project,
        SettingsToUse.RepositoryHooksToIgnoreParamName -> hooks,
        TemplatesField -> projectTemplatesDao.findBy(project).map(entity => ProjectTemplate(entity)).flatten.asJava
      )

      // When settings are None the settings key is left out of the context entirely.
      if (projectSettings.isDefined) pageContext.put(SettingsField, projectSettings.get)
      if (successMsgOrErrors.isDefined) {
        if (successMsgOrErrors.get.isLeft) {
          pageContext.put(SuccessField, successMsgOrErrors.get.left.get)
        }
        else {
          // Soy needs Java collections, so both the outer map and each message list are converted.
          pageContext.put(ErrorsField,
            successMsgOrErrors.get.right.get.map({ case (key, value) => (key, value.asJava) }).asJava
          )
        }
      }

      // Loads the page's JavaScript and CSS resources registered under this web resource context.
      pageBuilderService.assembler().resources().requireContext("ch.callavan.stash.templates.projectsettings")
      val pluginModuleKey = "ch.callavan.stash.templates:templates4stash-project-settings-resources"
      val fqSoyTemplateName = "ch.callavan.stash.templates.projectSettingsPanel"
      soyTemplateRenderer.render(res.getWriter, pluginModuleKey, fqSoyTemplateName, pageContext)
    } catch {
      case e: Exception =>
        log.error("REPOTEMPLATES: error rendering project settings", e)
        // An IOException arriving as the cause is unwrapped and rethrown as is; anything else,
        // including an IOException thrown directly, becomes a ServletException.
        e.getCause match {
          case ioe: IOException => throw ioe
          case _ => throw new ServletException(e)
        }
    }
  }

}
