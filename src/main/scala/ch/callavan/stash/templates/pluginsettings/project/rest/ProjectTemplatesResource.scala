/*
 * Exposes REST endpoints, scoped by a project key, that list, create, update and delete
 * project-level repository templates. Each endpoint first resolves the project and checks
 * PROJECT_ADMIN before it reaches ProjectTemplatesDao. Create and update run
 * ProjectTemplate.validate, which gathers every problem into a list instead of stopping at the
 * first, and write only when that list is empty. Stored entities go back to clients through the
 * companion apply, which yields None when the template repository cannot be loaded.
 * ProjectTemplateDescriptions supplies the documentation text that the model's field annotations
 * use.
 */
package ch.callavan.stash.templates.pluginsettings.project.rest

import javax.ws.rs.core.Response.Status._
import javax.ws.rs.core.{MediaType, Response}
import javax.ws.rs._
import ch.callavan.stash.templates.Utils.executeWithProjectRead
import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.pluginsettings.project.db._
import ch.callavan.stash.templates.Utils.enrichWithAvatar
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.bitbucket.permission.{Permission, PermissionValidationService}
import com.atlassian.bitbucket.project.{Project, ProjectService}
import com.atlassian.bitbucket.repository._
import com.atlassian.bitbucket.rest.repository.RestRepository
import com.atlassian.bitbucket.rest.util.ResponseFactory
import com.atlassian.bitbucket.rest.{RestErrorMessage, RestErrors}
import com.atlassian.bitbucket.rest.enrich.AvatarEnricher
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.bitbucket.AuthorisationException
import io.swagger.annotations._
import javax.xml.bind.annotation.{XmlAccessType, XmlAccessorType, XmlElement, XmlRootElement}
import org.slf4j.Logger

import scala.annotation.meta.field
import scala.beans.{BeanProperty, BooleanBeanProperty}
import scala.collection.mutable.ListBuffer
import scala.collection.JavaConverters._

/**
 * Because the constructor's parameter list is marked implicit, every service passed in is in
 * implicit scope inside the class. That is how ProjectTemplate(entity) gets its repository,
 * security, nav and avatar services without naming them.
 */
@Api(tags = Array("Project templates"))
@Path("projects/{projectKey}/project-templates")
@Produces(Array(MediaType.APPLICATION_JSON))
class ProjectTemplatesResource(
  implicit val i18nService: I18nService,
  val avatarEnricher: AvatarEnricher,
  val navBuilder: NavBuilder,
  val repositoryService: RepositoryService,
  val syncRepoDao: SyncRepoDao,
  val projectSettingsDao: ProjectSettingsDao,
  val projectService: ProjectService,
  val securityService: SecurityService,
  permissionValidationService: PermissionValidationService,
  projectTemplatesDao: ProjectTemplatesDao
) extends Logging {

  @ApiOperation(
    value = "Returns the defined project-level repository templates.",
    nickname = "getProjectTemplates",
    httpMethod = "GET"
  )
  @ApiResponses(Array(
    new ApiResponse(
      code = 200,
      message = "Project-level repository templates found"
    ),
    new ApiResponse(
      code = 401,
      message = "The currently authenticated user does not have PROJECT_ADMIN credentials"
    )
  ))
  @GET
  def getProjectTemplates(@PathParam("projectKey") projectKey: String): Response = {
    // getByKey can return null, so it is wrapped in Option. The return inside getOrElse is a
    // non-local return: it leaves the whole method with a 400, so an unknown key is answered as a
    // bad request rather than a 404.
    val project = Option(projectService.getByKey(projectKey)).getOrElse {
      return badRequest(s"Could not find project with key $projectKey")
    }
    // Bitbucket's validateForProject throws AuthorisationException when the caller lacks the
    // permission rather than returning a flag, so the DAO call below runs only for project admins.
    permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN)
    val templates = projectTemplatesDao.findBy(project)
    // flatMap drops every entity whose conversion yields None, such as one whose template
    // repository was deleted, so the list can be shorter than the DAO result.
    val restTemplates = templates.flatMap(ProjectTemplate(_))
    Response.status(OK).entity(restTemplates.asJava).build
  }

  /**
   * Builds a body of the form {"errors": [msg]}; both the map and the list are converted with
   * asJava so the JSON writer receives Java collections.
   */
  private def badRequest(msg: String): Response = {
    Response.status(BAD_REQUEST).entity(Map("errors" -> List(msg).asJava).asJava).build
  }

  @ApiOperation(
    value = "Creates a project-level repository template.",
    httpMethod = "POST",
    nickname = "createProjectTemplate",
    response = classOf[Response]
  )
  @ApiResponses(Array(
    new ApiResponse(
      code = 200,
      message = "Project-level repository template created"
    ),
    new ApiResponse(
      code = 400,
      message = "Invalid input parameters like a non-existing template"
    ),
    new ApiResponse(
      code = 401,
      message = "The currently authenticated user does not have PROJECT_ADMIN credentials"
    )
  ))
  @ApiImplicitParams(Array(
    new ApiImplicitParam(
      name = "Project template details",
      required = true,
      dataType = "ch.callavan.stash.templates.pluginsettings.project.rest.ProjectTemplate",
      paramType = "body"
    )
  ))
  @POST
  def createProjectTemplate(@PathParam("projectKey") projectKey: String, input: ProjectTemplate): Response = {
    val project = Option(projectService.getByKey(projectKey)).getOrElse {
      return badRequest(s"Could not find project with key $projectKey")
    }
    permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN)
    // The second parameter list of validate is implicit, but every service is passed explicitly
    // here; the logger is the one that the Logging trait provides.
    input.validate(project)(repositoryService, i18nService, syncRepoDao, projectService, log, projectSettingsDao, projectTemplatesDao) match {
      case Nil =>
        val entity = projectTemplatesDao.create(input, project)
        // If the stored entity cannot be converted back, orNull leaves a 200 response with an
        // empty body.
        Response.ok.entity(ProjectTemplate(entity).orNull).build
      case errors =>
        val errorMessages = errors.asJava
        badRequest(new RestErrors(errorMessages))
    }
  }

  /**
   * Overload for the error lists that validate produces; the single-message overload above is used
   * when the project lookup fails.
   */
  private def badRequest(errors: RestErrors): Response = {
    Response.status(BAD_REQUEST).entity(errors).build
  }

  @ApiOperation(
    value = "Updates a project-level repository template.",
    httpMethod = "PUT",
    nickname = "updateProjectTemplate",
    response = classOf[Response]
  )
  @ApiResponses(Array(
    new ApiResponse(
      code = 200,
      message = "Project-level repository template updated"
    ),
    new ApiResponse(
      code = 401,
      message = "The currently authenticated user does not have PROJECT_ADMIN credentials"
    ),
    new ApiResponse(
      code = 404,
      message = "The project template does not exist"
    )
  ))
  @ApiImplicitParams(Array(
    new ApiImplicitParam(
      name = "Project template details",
      required = true,
      dataType = "ch.callavan.stash.templates.pluginsettings.project.rest.ProjectTemplate",
      paramType = "body"
    )
  ))
  @PUT
  def updateProjectTemplate(@PathParam("projectKey") projectKey: String, input: ProjectTemplate): Response = {
    val project = Option(projectService.getByKey(projectKey)).getOrElse {
      return badRequest(s"Could not find project with key $projectKey")
    }
    permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN)
    input.validate(project)(repositoryService, i18nService, syncRepoDao, projectService, log, projectSettingsDao, projectTemplatesDao) match {
      case Nil =>
        // True only when the input carries an ID, that ID exists and its row belongs to this
        // project. A null ID or another project's template gives false, so a template can't be
        // changed through a different project's path.
        val belongsToProject = Option(input.getId)
          .flatMap(templateId => projectTemplatesDao.getById(templateId.intValue))
          .exists(_.getProjectId == project.getId)
        val updated = if (belongsToProject) projectTemplatesDao.update(input) else None
        updated match {
          case Some(entity) => Response.ok.entity(ProjectTemplate(entity).orNull).build
          case None =>
            // Both an ownership mismatch and a DAO update that returns None end here, and both are
            // answered with 400, not the 404 that the annotations list.
            val error = i18nService.getMessage("templates4stash.globaltemplate.notfound.error", input.getId)
            badRequest(new RestErrors(List(new RestErrorMessage(error)).asJava))
        }
      case errors =>
        val errorMessages = errors.asJava
        badRequest(new RestErrors(errorMessages))
    }
  }

  @ApiOperation(
    value = "Deletes a project-level repository template.",
    httpMethod = "DELETE",
    nickname = "deleteProjectTemplate",
    response = classOf[Response]
  )
  @ApiResponses(Array(
    new ApiResponse(
      code = 200,
      message = "Project-level repository template deleted"
    ),
    new ApiResponse(
      code = 401,
      message = "The currently authenticated user does not have PROJECT_ADMIN credentials"
    ),
    new ApiResponse(
      code = 404,
      message = "The project template does not exist"
    )
  ))
  @DELETE
  def deleteProjectTemplate(@PathParam("projectKey") projectKey: String, @QueryParam("id") id: Int): Response = {
    val project = Option(projectService.getByKey(projectKey)).getOrElse {
      return badRequest(s"Could not find project with key $projectKey")
    }
    permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN)
    projectTemplatesDao.getById(id) match {
      // The guard keeps a template of another project from being deleted through this path; a
      // foreign or unknown ID falls through to 404.
      case Some(projectTemplate) if projectTemplate.getProjectId == project.getId =>
        projectTemplatesDao.delete(projectTemplate.getID)
        Response.ok.build
      case _ =>
        val projectTemplateId = Option(id).getOrElse("?")
        val msg = i18nService.getMessage("templates4stash.globaltemplate.notfound.error", projectTemplateId.toString)
        ResponseFactory.status(NOT_FOUND).entity(new RestErrors(msg)).build
    }
  }

}

/**
 * The fields are mutable bean properties, and JAXB reads and writes them directly because access
 * is set to FIELD. The same class serves as the request body and as the response entity.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
case class ProjectTemplate(
  @(ApiModelProperty @field)(value = ProjectTemplateDescriptions.IdDescription)
  @(XmlElement @field)
  @BeanProperty var id: java.lang.Integer,
  @(ApiModelProperty @field)(value = ProjectTemplateDescriptions.ReferencedTemplateDescription)
  @(XmlElement @field)
  @BeanProperty var template: RestRepository,
  @(ApiModelProperty @field)(value = ProjectTemplateDescriptions.DescriptionDescription)
  @(XmlElement @field)
  @BeanProperty var description: String,
  @(ApiModelProperty @field)(value = ProjectTemplateDescriptions.LogoDescription)
  @(XmlElement @field)
  @BeanProperty var logoData: String,
  @(ApiModelProperty @field)(value = ProjectTemplateDescriptions.DefaultTemplateDescription)
  @(XmlElement @field)
  @BooleanBeanProperty var defaultTemplate: Boolean,
  @(ApiModelProperty @field)(value = ProjectTemplateDescriptions.ReposDescription)
  @(XmlElement @field)
  @BeanProperty var repos: java.util.List[RestRepository]
) {

  /**
   * JAXB needs a no-argument constructor to build the object before it fills the fields from the
   * request body. A body without a repository list keeps the empty one.
   */
  private def this() = this(null, null, null, null, false, new java.util.ArrayList[RestRepository])

  /**
   * Returns an empty list when the input is valid. Several checks can fail together, and each adds
   * its own localized message.
   */
  def validate(project: Project)
              (implicit repositoryService: RepositoryService,
               i18nService: I18nService,
               syncRepoDao: SyncRepoDao,
               projectService: ProjectService,
               logger: Logger,
               projectSettingsDao: ProjectSettingsDao,
               projectTemplatesDao: ProjectTemplatesDao
  ): List[RestErrorMessage] = {

    val errors = new ListBuffer[RestErrorMessage]()

    // A missing template object or a template without an ID gives the "missing" error. The
    // duplicate check and the existence check run only when both are present.
    if (Option(template).nonEmpty && Option(template.getId).nonEmpty) {
      if (Option(repositoryService.getById(template.getId)).isEmpty) {
        errors += new RestErrorMessage(
          i18nService.getMessage("templates4stash.globaltemplate.template.notfound.error", template.getId.toString)
        )
      }
      else {
        // Rejects a template repository that another template in this project already uses. For
        // example, if template 5 already uses repository 12, an update of 5 with repository 12
        // passes, but a create (id null) with repository 12 fails.
        projectTemplatesDao.findBy(project, repositoryService.getById(template.getId)) match {
          case Some(t) if t.getID != getId =>
            errors += new RestErrorMessage(
              i18nService.getMessage("templates4stash.globaltemplate.template.alreadyexists.error")
            )
          case _ => {}
        }
      }
    }
    else {
      errors += new RestErrorMessage(
        i18nService.getMessage("templates4stash.globaltemplate.template.missing.error")
      )
    }

    if (Option(template).nonEmpty) {
      // At most one template per project may be the default. For example, if template 3 is the
      // default and uses repository 10, then input id 7 that asks to be the default with
      // repository 11 fails, while an update of 3 itself passes.
      projectTemplatesDao.findBy(project).find(_.isDefaultTemplate) match {
        case Some(df) if defaultTemplate &&
          df.getRepoTemplateId != template.getId &&
          id != df.getID =>
          errors += new RestErrorMessage(
            i18nService.getMessage("templates4stash.globaltemplate.template.onlyonedefaulttemplate.error")
          )
        case _ => {}
      }
    }

    // Each requested repository is checked against the sync records that already exist for it; a
    // repository with no sync record gets none of the checks below.
    repos.asScala foreach { restRepo =>

      val repo = repositoryService.getById(restRepo.getId)

      // validate that the synced repo is not already associated with any project-level template
      syncRepoDao.findBy(repo) foreach { sync =>
        // A conflict needs a sync owned by another template (its ID differs from this input) that
        // either points at a different template repository or belongs to another project. A sync
        // owned by the template being updated never conflicts.
        val alreadyInUseTemplateId = sync.getProjectTemplate.getRepoTemplateId
        if (Option(alreadyInUseTemplateId).isDefined &&
            id != sync.getProjectTemplate.getID &&
            (
              // either with a different template
              Option(template).forall(alreadyInUseTemplateId != _.getId) ||
              // or with a template from another project
              sync.getProjectTemplate.getProjectId != project.getId
            )
        ) {
          // The names looked up here only fill in the error message; a deleted template is named by
          // its ID.
          val alreadyInUseTemplate = Option(repositoryService.getById(alreadyInUseTemplateId))
          // The project is looked up only to put its name in the message.
          val assignedInProject = projectService.getById(sync.getProjectTemplate.getProjectId)
          errors += new RestErrorMessage(
            i18nService.getMessage(
              "templates4stash.globaltemplate.template.alreadyassigned.error",
              repo.getName,
              alreadyInUseTemplate.fold(alreadyInUseTemplateId.toString)(_.getName),
              assignedInProject.getName
            )
          )
        }

        // validate that a template repository is not associated with itself
        if (Option(template).exists(sync.getRepoId == _.getId)) {
          // Rejects syncing the template repository into itself, that is, the synced repository is
          // the template repository. It is caught only when that repository already has a sync
          // record.
          errors += new RestErrorMessage(
            i18nService.getMessage(
              "templates4stash.globaltemplate.template.recursive.error",
              repo.getName
            )
          )
        }

        // The synced repository's own project must have the templates feature switched on; a
        // project that has no settings row counts as disabled.
        val syncedRepo = repositoryService.getById(sync.getRepoId)
        val assoProject = syncedRepo.getProject
        val templateFeatureEnabled: Boolean =
          projectSettingsDao.get(assoProject).exists(_.isTemplateFeatureEnabled)

        if (templateFeatureEnabled) {
          logger.debug(
            s"REPOTEMPLATES: project of repo ${sync.getRepoId} has templates feature enabled"
          )
        } else {
          errors += new RestErrorMessage(
            i18nService.getMessage(
              "templates4stash.globaltemplate.template.notenabledinsyncedproject.error",
              assoProject.getName,
              syncedRepo.getName
            )
          )
        }
      }
    }

    // Converts the buffer into an immutable list, so callers can match on Nil.
    errors.toList
  }

}

/**
 * Turns a stored entity into its REST form. The result is None when the entity has no template
 * repository ID, when that repository no longer exists, or when a lookup throws
 * AuthorisationException.
 */
case object ProjectTemplate {
  def apply(entity: ProjectTemplateEntity)
           (implicit repositoryService: RepositoryService,
            securityService: SecurityService,
            navBuilder: NavBuilder,
            avatarEnricher: AvatarEnricher): Option[ProjectTemplate] = {

    try {

      val templateRepoOpt = Option(entity.getRepoTemplateId) flatMap { templateId =>
        Option(repositoryService.getById(templateId)) map { repo =>
          new RestRepository(repo)
        }
      }

      templateRepoOpt map { templateRepo =>
        // Synced repositories that cannot be loaded are dropped by flatMap, so repos can be
        // shorter than the entity's sync list.
        new ProjectTemplate(
          id = entity.getID,
          template = enrichWithAvatar(templateRepo),
          logoData = entity.getLogoData,
          description = entity.getDescription,
          defaultTemplate = entity.isDefaultTemplate,
          repos = entity.getReposForSync.flatMap(r => toRestRepo(r.getRepoId)).toList.asJava
        )
      }

    } catch {
      // A permission failure during any lookup gives None, so the caller leaves the template out
      // of a list or returns a null body.
      case _: AuthorisationException =>
        None
    }
  }

  /**
    * Loads a repository by its ID with project read permission and returns it as a REST repository,
    * or None if it does not exist.
    */
  private def toRestRepo(repoId: Int)
                        (implicit repositoryService: RepositoryService,
                         securityService: SecurityService): Option[RestRepository] = {
    executeWithProjectRead(() => Option(repositoryService.getById(repoId)).map(new RestRepository(_)))
  }

}

/**
 * The strings are final vals without type annotations, so they are constants; Scala requires
 * constants as annotation arguments, as in ApiModelProperty above.
 */
object ProjectTemplateDescriptions {
  final val IdDescription =
    "the ID of the project-level template configuration"
  final val ReferencedTemplateDescription =
    "the template repository; just pass its repository ID, e.g., { \"id\": 1 }"
  final val DescriptionDescription =
    "the description of the project-level template"
  final val LogoDescription =
    "the base64-encoded image logo"
  final val DefaultTemplateDescription =
    "is default template"
  /**
   * The two literals are joined with +, which still folds to a single constant, so the value is
   * valid as an annotation argument.
   */
  final val ReposDescription =
    "the list of repositories that should be assigned to this template; " +
      "just pass a list of repository ID's, e.g., [ { \"id\": 1 }, { \"id\": 2 } ]. You should leave this empty for DELETE."
}
