/*
 * Serves a project's plug-in settings as JSON under projects/{projectKey}/settings, with a GET
 * handler to read them and a PUT handler to store them. Both handlers first resolve the project by
 * key and answer 404 if it does not exist, then require PROJECT_ADMIN on that project. An
 * AuthorisationException from that check is caught and turned into a 401. Every error body is a
 * RestErrors holding a localized message built by toRestErrorMessage.
 */
package ch.callavan.stash.templates.pluginsettings.project.rest

import javax.ws.rs._
import javax.ws.rs.core.Response
import javax.ws.rs.core.Response.Status

import ch.callavan.stash.templates.license.LicenseChecker
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.ProjectSettings
import ch.callavan.stash.templates.Logging
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.permission.{PermissionValidationService, Permission}
import com.atlassian.bitbucket.project.ProjectService
import com.atlassian.bitbucket.pull.PullRequestService
import com.atlassian.bitbucket.repository.RepositoryService
import com.atlassian.bitbucket.rest.{RestErrorMessage, RestErrors, RestResource}
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.bitbucket.AuthorisationException
import io.swagger.annotations._

@Api(tags=Array("Project settings"))
@Path("projects/{projectKey}/settings")
@Produces(Array("application/json"))
@Consumes(Array("application/json"))
class ProjectSettingsResource(licenseChecker: LicenseChecker,
                              projectSettingsDao: ProjectSettingsDao,
                              implicit val repositoryService: RepositoryService,
                              implicit val securityService: SecurityService,
                              implicit val pullRequestService: PullRequestService,
                              i18nService: I18nService,
                              permissionValidationService: PermissionValidationService,
                              projectService: ProjectService)
  extends RestResource(i18nService) with Logging {

  @ApiOperation(
    value = "Returns the project settings of the plug-in.",
    nickname = "getProjectSettings",
    httpMethod = "GET")
  @ApiResponses(Array(
    new ApiResponse(code = 200, message = "Project settings found"),
    new ApiResponse(code = 401, message = "The currently authenticated user does not have " +
      "PROJECT_ADMIN credentials"),
    new ApiResponse(code = 404, message = "Project not found or no project settings")))
  @GET
  def getProjectSettings(@PathParam("projectKey") projectKey: String): Response = {
    try {
      // getByKey can return null for an unknown key, and Option turns that into None; the return
      // inside getOrElse then leaves the whole method with 404 before any permission check, so
      // callers without admin rights still see that the project is missing.
      val project = Option(projectService.getByKey(projectKey)).getOrElse {
        return Response.status(Status.NOT_FOUND)
          .entity(new RestErrors(toRestErrorMessage("templates4stash.settings.rest.error.projectnotfound", projectKey)))
          .build
      }

      // This check returns nothing useful and signals failure by throwing AuthorisationException,
      // which the catch below maps to 401.
      permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN)

      // None means no settings are stored for this project yet, which is reported as 404 rather
      // than as empty settings.
      projectSettingsDao.get(project) match {
        case Some(projectSettings) =>
          // The stored value is converted with ProjectSettings.from before it is used as the
          // response entity.
          Response.status(Status.OK)
            .entity(ProjectSettings.from(projectSettings))
            .build

        case None =>
          Response.status(Status.NOT_FOUND)
            .entity(new RestErrors(toRestErrorMessage("templates4stash.settings.rest.error.nosettingsfound", projectKey)))
            .build
      }
    } catch {
      // Only authorisation failures are matched here; any other exception, including the control
      // flow of the non-local return above, passes through unchanged.
      case _: AuthorisationException =>
        Response.status(Response.Status.UNAUTHORIZED)
          .entity(new RestErrors(toRestErrorMessage("templates4stash.settings.rest.error.adminpermissions", projectKey)))
          .build
    }
  }

  @ApiOperation(
    value = "Updates the project settings of the plug-in.",
    httpMethod = "PUT",
    nickname = "updateProjectSettings",
    response = classOf[Response])
  @ApiResponses(Array(
    new ApiResponse(code = 200, message = "Project settings updated"),
    new ApiResponse(code = 401, message = "The currently authenticated user does not have " +
      "PROJECT_ADMIN credentials"),
    new ApiResponse(code = 404, message = "Project not found or no project settings")))
  @ApiImplicitParams(Array(
    new ApiImplicitParam(name = "Project settings",
      required = true,
      dataType = "ch.callavan.stash.templates.pluginsettings.project.model.ProjectSettings",
      paramType = "body")))
  @PUT
  def saveProjectSettings(@PathParam("projectKey") projectKey: String,
                          projectSettings: ProjectSettings): Response = {
    try {
      val project = Option(projectService.getByKey(projectKey)).getOrElse {
        return Response.status(Status.NOT_FOUND)
          .entity(new RestErrors(toRestErrorMessage("templates4stash.settings.rest.error.projectnotfound", projectKey)))
          .build
      }

      permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN)

      // The response is built from the value that save returns, not from the request body, so the
      // client sees what was actually stored.
      val updatedProjectSettings = projectSettingsDao.save(project = project, projectSettings)
      Response.status(Status.OK)
        .entity(ProjectSettings.from(updatedProjectSettings))
        .build

    } catch {
      case _: AuthorisationException =>
        Response.status(Response.Status.UNAUTHORIZED)
          .entity(new RestErrors(toRestErrorMessage("templates4stash.settings.rest.error.adminpermissions", projectKey)))
          .build
    }
  }

  /**
   * The project key is the only argument passed to the i18n message, so each message can name the
   * project, for example the project-not-found text for key "ABC".
   */
  private def toRestErrorMessage(i18nKey: String, projectKey: String) =
      new RestErrorMessage(i18nService.getMessage(i18nKey, projectKey))

}
