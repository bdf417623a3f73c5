/*
 * Builds the context map for a project's repository-creation page. If license validation reports
 * an error, the map holds only that error. Otherwise it requires a Project under the "project" key
 * and adds template keys chosen by the project's stored settings. Links to the project or global
 * template settings pages are then added according to the current user's admin permissions. Flag
 * values are the string "true", and some values may be null.
 */
package ch.callavan.stash.templates.repocreate

import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.license.LicenseChecker
import ch.callavan.stash.templates.pluginsettings.global.db.GlobalTemplatesDao
import ch.callavan.stash.templates.pluginsettings.global.rest.GlobalTemplate
import ch.callavan.stash.templates.pluginsettings.project.db.{ProjectSettingsDao, ProjectTemplateEntity, ProjectTemplatesDao}
import ch.callavan.stash.templates.pluginsettings.project.rest.ProjectTemplate
import com.atlassian.bitbucket.auth.AuthenticationContext
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.bitbucket.permission.{Permission, PermissionService}
import com.atlassian.bitbucket.project.Project
import com.atlassian.bitbucket.repository.RepositoryService
import com.atlassian.bitbucket.rest.enrich.AvatarEnricher
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.plugin.web.ContextProvider

import scala.collection.JavaConverters._

class RepoCreateContextProvider(globalTemplatesDao: GlobalTemplatesDao,
                                projectTemplatesDao: ProjectTemplatesDao,
                                projectSettingsDao: ProjectSettingsDao,
                                authenticationContext: AuthenticationContext,
                                implicit val securityService: SecurityService,
                                permissionService: PermissionService,
                                licenseChecker: LicenseChecker,
                                implicit val repositoryService: RepositoryService,
                                implicit val avatarEnricher: AvatarEnricher,
                                implicit val navBuilder: NavBuilder) extends ContextProvider with Logging {

  /**
   * Ignores its configuration parameters; no setup is needed.
   */
  override def init(map: java.util.Map[String, String]): Unit = ()

  override def getContextMap(context: java.util.Map[String, AnyRef]): java.util.Map[String, AnyRef] = {

    // The return inside the closure exits getContextMap itself. When the license is invalid, the
    // result is exactly one key, licenseError, with no project checks or template data.
    licenseChecker.validateLicense.foreach { error =>
      return Map[String, AnyRef]("licenseError" -> error.reason).asJava
    }

    // A missing or non-Project "project" value aborts rendering with an exception instead of
    // producing a partial map.
    val project = context.get("project") match {
      case project: Project => project
      case _ => throw new IllegalStateException("Project-level context expected")
    }

    // Declared as a var because the admin links below are appended to it.
    var result: Map[String, AnyRef] = prepareRepoCreateContext(context, project)

    // A null current user (anonymous) gets neither settings link.
    Option(authenticationContext.getCurrentUser) match {
      case Some(user) =>
        if (permissionService.hasProjectPermission(user, project, Permission.PROJECT_ADMIN)) {
          // Builds an absolute URL whose path ends in templates4stash/project-admin/<project key>.
          val projectSettings = navBuilder
            .pluginServlets()
            .path("templates4stash", "project-admin", project.getKey)
              .buildAbsolute()
          result += "projectSettings" -> projectSettings
        }

        // This check is independent of the project-admin check, so a user holding both permissions
        // receives both links.
        if (permissionService.hasGlobalPermission(user, Permission.ADMIN)) {
          val globalSettings = navBuilder.pluginServlets()
            .path("templates4stash", "admin")
            .buildAbsolute()
          result += "globalSettings" -> globalSettings
        }
      case _ =>
    }

    result.asJava
  }

  private def prepareRepoCreateContext(context: java.util.Map[String, AnyRef], project: Project): Map[String, AnyRef] = {

    // The order of cases matters. A project with the feature disabled gets only
    // templateFeatureDisabled, even if overrides are also disallowed. The final case covers stored
    // settings with the feature enabled and overrides allowed.
    projectSettingsDao.get(project) match {
      case Some(projectSettings) if !projectSettings.isTemplateFeatureEnabled =>
        Map("templateFeatureDisabled" -> "true")
      case Some(projectSettings) if !projectSettings.isTemplateOverrideAllowed =>
        // When no default template exists, defaultTemplateExists maps to null rather than being
        // omitted.
        Map("defaultTemplateExists" -> (if (getDefaultTemplateFor(project).isDefined) "true" else null),
          "templateOverrideNotAllowed" -> "true")
      case None =>
        Map("noProjectSettings" -> "true")
      case _ =>
        // defaultTemplateId is null without a default template. The flatMaps drop any entity whose
        // conversion yields nothing, so the lists can be shorter than the stored rows.
        Map(
          "defaultTemplateId" -> getDefaultTemplateFor(project).map(_.getRepoTemplateId).orNull,

          "globalTemplates" -> globalTemplatesDao.all().flatMap(
            GlobalTemplate(_)).asJava,

          "projectLevelTemplates" -> projectTemplatesDao.findBy(project).flatMap(
            ProjectTemplate(_)).asJava
        )
    }
  }

  /**
   * Returns the first entity flagged as default, in the order findBy returns them, or None.
   */
  private def getDefaultTemplateFor(project: Project): Option[ProjectTemplateEntity] = {
    projectTemplatesDao.findBy(project).find(_.isDefaultTemplate)
  }

}
