/*
 * A project-scoped POST endpoint starts creating a git repository from a template. The handler
 * checks that the project exists, the caller's project admin permission and the project's template
 * setting, then resolves the template repository from the body with findTemplateRepo and
 * classifies it as a project or global template. Only after these checks does it create the empty
 * repository. It then passes the template and the new repository to DelayedRepoCreateJobScheduler
 * and answers 202 without waiting. Failed checks return early with 404 or 400.
 */
package ch.callavan.stash.templates.repocreate

import javax.validation.ConstraintViolation
import javax.ws.rs._
import javax.ws.rs.core.{MediaType, Response}

import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.pluginsettings.global.db.GlobalTemplatesDao
import ch.callavan.stash.templates.pluginsettings.project.db.{ProjectTemplatesDao, ProjectSettingsDao, SyncRepoDao}
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.bitbucket.permission.{Permission, PermissionValidationService}
import com.atlassian.bitbucket.project.ProjectService
import com.atlassian.bitbucket.repository._
import com.atlassian.bitbucket.rest.enrich.AvatarEnricher
import com.atlassian.bitbucket.rest.{RestErrorMessage, RestErrors}
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.scheduler.SchedulerService
import io.swagger.annotations._

import scala.collection.JavaConverters._

@Api(tags = Array("Create repository"))
@Path("projects/{projectKey}/repo-template")
@Produces(Array(MediaType.APPLICATION_JSON))
@Consumes(Array(MediaType.APPLICATION_JSON))
class RepoTemplatesResource(implicit val i18nService: I18nService,
                            val avatarEnricher: AvatarEnricher,
                            val navBuilder: NavBuilder,
                            val repositoryService: RepositoryService,
                            val syncRepoDao: SyncRepoDao,
                            val projectSettingsDao: ProjectSettingsDao,
                            val projectService: ProjectService,
                            val securityService: SecurityService,
                            val schedulerService: SchedulerService,
                            delayedRepoCreateJobScheduler: DelayedRepoCreateJobScheduler,
                            val globalTemplatesDao: GlobalTemplatesDao,
                            permissionValidationService: PermissionValidationService,
                            projectTemplatesDao: ProjectTemplatesDao) extends Logging {

    @ApiOperation(value = "Creates a repository from a template. " +
        "Only available since app version 3.4.0.",
        httpMethod = "POST",
        nickname = "createRepoFromTemplate",
        response = classOf[Response])
    @ApiResponses(Array(
        new ApiResponse(code = 202, message = "Repository from template creation triggered"),
        new ApiResponse(code = 400, message = "The given repository template or the new repository parameters are invalid"),
        new ApiResponse(code = 401, message = "The currently authenticated user does not have PROJECT_ADMIN credentials"),
        new ApiResponse(code = 404, message = "The project does not exist")))
    @ApiImplicitParams(Array(
        new ApiImplicitParam(name = "Repository create from template details", required = true,
            dataType = "ch.callavan.stash.templates.repocreate.RepoCreateInfo", paramType = "body")))
    @POST
    def createRepoFromTemplate(@PathParam("projectKey") projectKey: String, input: RepoCreateInfo) : Response = {

        // A null project counts as missing: the return inside getOrElse's argument leaves the
        // whole method with a 404, and the localized message gets the project key as its argument.
        val project = Option(projectService.getByKey(projectKey)).getOrElse(
            return Response.status(Response.Status.NOT_FOUND).entity(
                new RestErrors(toRestErrorMessage("templates4stash.settings.rest.error.projectnotfound", projectKey))).build())

        // expect project admin permission
        permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN)

        // A project with no stored settings counts as disabled, as does one whose flag is off.
        val repoTemplateFeatureActivated = projectSettingsDao.get(project) match {
            case Some(ps) if ps.isTemplateFeatureEnabled => true
            case _ => false
        }
        if (!repoTemplateFeatureActivated) {
            return badRequest(new RestErrors("Repository template feature is not enabled in project " + project.getName))
        }

        // A template reference that resolves to no repository gives 400; this runs only after the
        // feature check has passed.
        val templateRepo = findTemplateRepo(input) getOrElse (return badRequest(new RestErrors("Repository template not found")))

        // Project templates are searched in the template's own project, not the target project.
        // Global templates are searched next. A repository in neither gives 400, and one in both
        // counts as a project template, so isGlobal is false.
        val isProjectTemplate = projectTemplatesDao.findBy(templateRepo.getProject, templateRepo) match {
            case Some(projectTemplate) =>
                true
            case None => globalTemplatesDao.findGlobalTemplateUsing(templateRepo) match {
                case Some(globalTemplate) =>
                    false
                case None => return badRequest(new RestErrors("Template not found"))
            }
        }

        // The repository is always git, in the target project and named from the body. It is
        // created only after every check passes, so a rejected request creates nothing.
        val repository = try {
            val newRepoRequest = new RepositoryCreateRequest.Builder().project(project).scmId("git").name(input.repoName).build()
            repositoryService.create(newRepoRequest)
        } catch {
            // Each constraint violation, such as an invalid name, becomes one message in a 400
            // body; any other exception propagates.
            case e: javax.validation.ConstraintViolationException =>
                val restErrors = new RestErrors.Builder()
                val violations: Iterable[ConstraintViolation[_]] = e.getConstraintViolations.asScala
                violations foreach { cv: ConstraintViolation[_] =>
                    restErrors.add(cv.getMessage)
                }
                return badRequest(restErrors.build())
        }

        // isGlobal is the inverse of the project-template match, and the outcome of the scheduled
        // work is not part of this response.
        delayedRepoCreateJobScheduler.runDelayedRepoTemplateProcess(templateRepo, repository, isGlobal = !isProjectTemplate)
        // Returns 202 with an empty body, without waiting for the scheduled work.
        Response.status(Response.Status.ACCEPTED).build()
    }

    // a positive ID takes precedence; otherwise the template is looked up by project key and slug
    private def findTemplateRepo(input: RepoCreateInfo): Option[Repository] = Option(input.template.getId) match {
        // A null ID falls through to the slug lookup. A positive ID that matches nothing gives
        // None with no slug fallback, e.g. {"id": 99} with no repository 99 fails.
        case Some(repoId) if repoId > 0 => Option(repositoryService.getById(repoId))
        case _ =>
            for {
                // If the project, key or slug is missing or no repository has them, the result is
                // None and the caller answers "Repository template not found".
                project <- Option(input.template.getProject)
                projectKey <- Option(project.getKey)
                repoSlug <- Option(input.template.getSlug)
                repo <- Option(repositoryService.getBySlug(projectKey, repoSlug))
            } yield repo
    }

    /**
     * Resolves the i18n key with the project key as its only message argument.
     */
    private def toRestErrorMessage(i18nKey: String, projectKey: String): RestErrorMessage = {
        new RestErrorMessage(i18nService.getMessage(i18nKey, projectKey))
    }

    /**
     * Returns the collected errors as the body of a 400 response.
     */
    private def badRequest(errors: RestErrors): Response = Response.status(Response.Status.BAD_REQUEST).entity(errors).build()
}
