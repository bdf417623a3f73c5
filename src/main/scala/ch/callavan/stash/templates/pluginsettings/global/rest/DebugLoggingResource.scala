/*
 * Exposes a JSON REST endpoint, limited to global administrators, that reads and switches the
 * plugin's log level. Both handlers first validate admin permission and turn an
 * AuthorisationException into a 403 response with a localized message. Otherwise GET reports
 * whether the level is DEBUG, and POST sets DEBUG or WARN and echoes the requested flag.
 */
package ch.callavan.stash.templates.pluginsettings.global.rest

import javax.ws.rs.core.Response
import javax.ws.rs.{Consumes, Produces, GET, POST, Path}
import javax.xml.bind.annotation.{XmlAccessType, XmlAccessorType, XmlRootElement}

import ch.callavan.stash.templates.Logging
import com.atlassian.bitbucket.AuthorisationException
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.log.LoggingService
import com.atlassian.bitbucket.permission.{Permission, PermissionValidationService}
import com.atlassian.bitbucket.rest.RestErrorMessage

import scala.beans.BeanProperty

@XmlRootElement(name = "debugLogging")
@XmlAccessorType(XmlAccessType.FIELD)
case class RestDebugLogging(@BeanProperty debugEnabled: java.lang.Boolean) {
  /**
   * No-argument constructor for JAXB deserialization that leaves the flag null.
   */
  private def this() = this(null)
}

@Path("templates-debug-logging")
@Consumes(Array(javax.ws.rs.core.MediaType.APPLICATION_JSON))
@Produces(Array(javax.ws.rs.core.MediaType.APPLICATION_JSON))
class DebugLoggingResource(loggingService: LoggingService, permissionValidationService: PermissionValidationService,
                           i18nService: I18nService) extends Logging {

  private val PLUGIN_KEY: String = "ch.callavan.stash.templates"

  @GET
  def isDebugLoggingEnabled: Response = {
    try {
      checkForAdminPermissions()
    } catch {
      case ae: AuthorisationException => return notAdminResponse
    }
    val builder: Response.ResponseBuilder = Response.ok()
    val level = loggingService.getLevel(PLUGIN_KEY)
    // Exact string match: a level of DEBUG reports true, while INFO, WARN or TRACE all report
    // false.
    builder.entity(RestDebugLogging(level == "DEBUG")).build()
  }

  @POST
  def enableDebugLogging(debugLogging: RestDebugLogging): Response = {
    try {
      checkForAdminPermissions()
    } catch {
      case ae: AuthorisationException => return notAdminResponse
    }
    // Turning debug off sets WARN rather than the previous level, so an earlier INFO setting is
    // not restored.
    loggingService.setLevel(PLUGIN_KEY, if (debugLogging.debugEnabled) "DEBUG" else "WARN")
    Response.ok().entity(new RestDebugLogging(debugLogging.debugEnabled)).build()
  }

  private def checkForAdminPermissions(): Unit = {
    permissionValidationService.validateForGlobal(Permission.ADMIN)
  }

  private def notAdminResponse: Response = {
    Response.status(Response.Status.FORBIDDEN)
      .entity(new RestErrorMessage(i18nService.getMessage("templates4stash.mappingconfig.not.admin.error"))).build()
  }
}
