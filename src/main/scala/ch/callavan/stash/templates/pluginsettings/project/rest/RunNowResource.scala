/*
 * Handles POST run-now, which starts a settings-reset job at once for one project. The JSON body
 * is bound to ProjectIdInput, and its ID is used to look up the project and its stored settings.
 * The caller must hold PROJECT_ADMIN on that project. Each lookup failure returns 400 with an
 * error map.
 */
package ch.callavan.stash.templates.pluginsettings.project.rest

import javax.ws.rs.core.Response
import javax.ws.rs.{POST, Path, Produces}
import javax.xml.bind.annotation.{XmlAccessType, XmlAccessorType, XmlElement, XmlRootElement}

import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.job.ResetSettingsJobManager
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import com.atlassian.bitbucket.permission.{Permission, PermissionValidationService}
import com.atlassian.bitbucket.project.ProjectService

import scala.annotation.meta.field
import scala.beans.BeanProperty
import scala.collection.JavaConverters._

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
case class ProjectIdInput(@(XmlElement @field) @BeanProperty var projectId: Integer) {
  /**
   * JAXB needs a no-argument constructor to create the object before it fills the field, so
   * projectId starts as null here.
   */
  private def this() = this(null)
}

@Path("run-now")
@Produces(Array("application/json"))
class RunNowResource(
                      projectService: ProjectService,
                      projectSettingsDao: ProjectSettingsDao,
                      resetSettingsJobManager: ResetSettingsJobManager,
                      permissionValidationService: PermissionValidationService)
  extends Logging {

  @POST
  def runNow(projectIdParam: ProjectIdInput): Response = {
    // An unknown ID makes getById return null, and this exits early with 400 rather than 404.
    val project = Option(projectService.getById(projectIdParam.projectId))
      .getOrElse {
        return badRequest(s"No project found with ID ${projectIdParam.projectId}")
      }
    // Nothing here catches the AuthorisationException this check throws, so a denied caller gets
    // whatever the surrounding framework makes of it.
    permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN)

    val projectSettings = projectSettingsDao.get(project).getOrElse {
      return badRequest("No project settings found")
    }

    resetSettingsJobManager.scheduleResetJobNow(projectSettings)

    // The job is only scheduled, not awaited, and success is a 200 with an empty body.
    Response.status(Response.Status.OK).build()
  }

  /**
   * asJava turns the Scala Map into a java.util.Map so the JSON provider can serialize it as
   * {"error": msg}.
   */
  private def badRequest(msg: String): Response = {
    Response.status(Response.Status.BAD_REQUEST)
      .entity(Map("error" -> msg).asJava)
      .build()
  }
}
