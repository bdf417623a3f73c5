/*
 * Serves admin-only JSON endpoints under the path global-templates to list, create, update and
 * delete global repository templates. Each request first runs checkForAdminPermissions, then works
 * through GlobalTemplatesDao, and stored entities go back to clients through GlobalTemplate(...),
 * which yields an Option. Validation errors from input.validate() and an update of an unknown ID
 * are answered with 400 through badRequest, while a delete of an unknown ID gets 404. The resource
 * keeps no mutable state of its own, only the injected services.
 */
package ch.callavan.stash.templates.pluginsettings.global.rest

import javax.ws.rs._
import javax.ws.rs.core.{MediaType, Response}

import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.pluginsettings.global.db.{GlobalTemplateEntity, GlobalTemplatesDao}
import com.atlassian.bitbucket.AuthorisationException
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.bitbucket.permission.{Permission, PermissionValidationService}
import com.atlassian.bitbucket.repository.RepositoryService
import com.atlassian.bitbucket.rest.{RestErrorMessage, RestErrors}
import com.atlassian.bitbucket.rest.enrich.AvatarEnricher
import com.atlassian.bitbucket.rest.util.ResponseFactory
import io.swagger.annotations.{Api, ApiImplicitParam, ApiImplicitParams, ApiOperation, ApiResponse, ApiResponses}

import scala.collection.JavaConverters._

/**
 * REST endpoints for global templates. Every method first checks global ADMIN permission and
 * answers with notAdminResponse if that fails.
 */
@Api(tags = Array("Global templates"))
@Path("global-templates")
@Produces(Array(MediaType.APPLICATION_JSON))
class GlobalTemplatesResource(implicit val i18nService: I18nService,
                              implicit val avatarEnricher: AvatarEnricher,
                              implicit val navBuilder: NavBuilder,
                              implicit val repositoryService: RepositoryService,
                              permissionValidationService: PermissionValidationService,
                              implicit val globalTemplatesDao: GlobalTemplatesDao
                             ) extends Logging {

  import Response.Status._

  @ApiOperation(
    value = "Returns the defined global repository templates.",
    nickname = "getGlobalTemplates",
    httpMethod = "GET"
  )
  @ApiResponses(Array(
    new ApiResponse(code = 200, message = "Global repository templates found"),
    new ApiResponse(code = 401, message = "The currently authenticated user does not have ADMIN credentials")
  ))
  @GET
  def getGlobalTemplates: Response = {
    try {
      checkForAdminPermissions()
    } catch {
      case e: AuthorisationException =>
        // The return leaves the whole method, so no DAO call is made for a user without global
        // ADMIN permission.
        return notAdminResponse
    }

    val templates: List[GlobalTemplateEntity] = globalTemplatesDao.all()
    // flatMap drops the templates whose repository the current user cannot read, so the list may
    // be shorter than the stored rows.
    val restTemplates = templates.flatMap(t => GlobalTemplate(t))
    // The Scala list is converted with asJava before it becomes the entity. For example, three
    // stored rows, one of which fails conversion, give a JSON array of two items.
    return Response.status(OK).entity(restTemplates.asJava).build()
  }

  @ApiOperation(
    value = "Creates a global repository template.",
    httpMethod = "POST",
    nickname = "createGlobalTemplate",
    response = classOf[Response]
  )
  @ApiResponses(Array(
    new ApiResponse(code = 200, message = "Global repository template created"),
    new ApiResponse(code = 400, message = "Invalid input parameters like a non-existing template"),
    new ApiResponse(code = 401, message = "The currently authenticated user does not have ADMIN credentials")
  ))
  @ApiImplicitParams(Array(
    new ApiImplicitParam(name = "Global template details", required = true,
      dataType = "ch.callavan.stash.templates.pluginsettings.global.rest.GlobalTemplate", paramType = "body"
    )
  ))
  @POST
  def createGlobalTemplate(input: GlobalTemplate): Response = {
    try {
      checkForAdminPermissions()
    } catch {
      case e: AuthorisationException => return notAdminResponse
    }
    // Nothing is stored unless validation returns no errors. All errors go back together in a
    // single 400 response.
    input.validate() match {
      // An empty error list is the only case in which a row is written.
      case Nil =>
        val entity = globalTemplatesDao.create(input)
        // The body is the entity the DAO stored, converted back. If the conversion yields None,
        // orNull sets a null entity and the 200 response has no body.
        Response.ok().entity(GlobalTemplate(entity).orNull).build()
      case errors =>
        // Every error from validate() goes back in one RestErrors, so the client sees all problems
        // at once.
        badRequest(new RestErrors(errors.asJava))
    }
  }

  @ApiOperation(
    value = "Updates a global repository template.",
    httpMethod = "PUT",
    nickname = "updateGlobalTemplate",
    response = classOf[Response]
  )
  @ApiResponses(Array(
    new ApiResponse(code = 200, message = "Global repository template updated"),
    new ApiResponse(code = 401, message = "The currently authenticated user does not have ADMIN credentials"),
    new ApiResponse(code = 404, message = "The global template does not exist")
  ))
  @ApiImplicitParams(Array(
    new ApiImplicitParam(name = "Global template details", required = true,
      dataType = "ch.callavan.stash.templates.pluginsettings.global.rest.GlobalTemplate", paramType = "body"
    )
  ))
  @PUT
  def updateGlobalTemplate(input: GlobalTemplate): Response = {
    try {
      checkForAdminPermissions()
    } catch {
      case _: AuthorisationException => return notAdminResponse
    }
    // The same validation as in create runs before the DAO is asked to update, so invalid input
    // never reaches the stored row.
    input.validate() match {
      // update returns None when no stored template has the input's ID. That case is answered with
      // 400 and a not-found message.
      case Nil => globalTemplatesDao.update(input) match {
        case Some(entity) =>
          // As in create, the stored result is echoed, and a failed conversion leaves the body
          // empty.
          Response.ok().entity(GlobalTemplate(entity).orNull).build()
        case None =>
          // The input's ID is passed as the message argument, so the localized text can name the
          // template that was not found.
          val error = i18nService.getMessage("templates4stash.globaltemplate.notfound.error", input.getId)
          // The single not-found message is wrapped in a one-item list so that it reaches the
          // client in the same RestErrors shape as validation errors.
          badRequest(new RestErrors(List(new RestErrorMessage(error)).asJava))
      }
      case errors =>
        badRequest(new RestErrors(errors.asJava))
    }
  }

  @ApiOperation(
    value = "Deletes a global repository template.",
    httpMethod = "DELETE",
    nickname = "deleteGlobalTemplate",
    response = classOf[Response]
  )
  @ApiResponses(Array(
    new ApiResponse(code = 200, message = "Global repository template deleted"),
    new ApiResponse(code = 401, message = "The currently authenticated user does not have ADMIN credentials"),
    new ApiResponse(code = 404, message = "The global template does not exist")
  ))
  @DELETE
  def deleteGlobalTemplate(@QueryParam("id") id: Int): Response = {
    try {
      checkForAdminPermissions()
    } catch {
      case _: AuthorisationException => return notAdminResponse
    }
    // The lookup before deleting lets an unknown ID get a 404 instead of a silent success.
    globalTemplatesDao.getById(id) match {
      case Some(globalTemplate) =>
        // The ID passed to delete is read from the fetched entity rather than from the query
        // parameter.
        globalTemplatesDao.delete(globalTemplate.getID)
        Response.ok().build()
      case None =>
        // The requested ID is turned into a string and filled into the same not-found message key
        // used by update.
        val msg = i18nService.getMessage(
          "templates4stash.globaltemplate.notfound.error",
          Option(id).getOrElse("?").toString
        )
        // This branch is built with ResponseFactory and gives 404 with a RestErrors body, unlike
        // update's not-found case, which gives 400.
        ResponseFactory.status(Response.Status.NOT_FOUND).entity(new RestErrors(msg)).build()
    }
  }

  /**
   * 403 with a localized message, built for callers whose admin check threw
   * AuthorisationException.
   */
  private def notAdminResponse: Response = {
    Response.status(Response.Status.FORBIDDEN)
      .entity(new RestErrorMessage(
        i18nService.getMessage("templates4stash.adminconfig.not.admin.error")
      )).build()
  }

  private def checkForAdminPermissions(): Unit = {
    // Signals a missing global ADMIN permission by throwing AuthorisationException, which every
    // endpoint catches before doing any work.
    permissionValidationService.validateForGlobal(Permission.ADMIN)
  }

  /**
   * Shared by create and update. It wraps any RestErrors in a 400 response.
   */
  private def badRequest(errors: RestErrors) = Response.status(BAD_REQUEST).entity(errors).build()

}
