/*
 * Serves the REST calls behind the repository creation dialog: a POST records which project or
 * global template was picked for a repository that does not exist yet, and a GET later reports on
 * that repository. The GET reads the records written by the POST, keyed by project and repository
 * name. A stored error text yields 400, a copy still pending yields 202, no template yields 404,
 * and anything else yields 200. Validation failures come back as 400 with a JSON object holding an
 * "error" key.
 */
package ch.callavan.stash.templates.repocreate

import javax.ws.rs._
import javax.ws.rs.core.{MediaType, Response}
import javax.ws.rs.core.Response.Status._

import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.{RepoTemplatesContext, Utils}
import ch.callavan.stash.templates.chosentmpl.ChosenTemplateInfoDao
import ch.callavan.stash.templates.license.LicenseChecker
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.project.{Project, ProjectService}
import com.atlassian.bitbucket.pull.PullRequestService
import com.atlassian.bitbucket.repository.{Repository, RepositorySearchRequest, RepositoryService}
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.bitbucket.util.PageRequestImpl

import scala.collection.JavaConverters._

/**
 * REST endpoint for repo creation dialog
 */
@Path("repo-create")
@Produces(Array(MediaType.APPLICATION_JSON))
class RepoCreateFromUiResource(implicit val repositoryService: RepositoryService,
    projectService: ProjectService, licenseChecker: LicenseChecker,
    i18nService: I18nService, projectSettingsDao: ProjectSettingsDao, val securityService: SecurityService,
    val pullRequestService: PullRequestService, templatesContext : RepoTemplatesContext, chosenTemplateInfoDao: ChosenTemplateInfoDao)
  extends Logging {

  @GET
  def isRepoCreatedFromTemplate(@QueryParam("repoId") repoId: Int) : Response = {

    // The loop body runs only when license validation yields a value, so any license problem hides
    // the endpoint behind a 404.
    for (invalidLicense <- licenseChecker.validateLicense) {
      return Response.status(NOT_FOUND).build()
    }

    // security check! the current user must be at least allowed to read the repo
    val repo = Utils.getRepositorySafely(repoId).getOrElse(
      return Response.status(NOT_FOUND).build()
    )

    // Looked up by project and name because the POST stored the choice before the repository had
    // an ID.
    val chosenTemplateInfo = chosenTemplateInfoDao.find(repo.getProject, repo.getName)
    chosenTemplateInfo match {
      case Some(tmpl) =>
        // The error text may be null, so wrapping it in Option turns null into "no error".
        if (Option(tmpl.getErrorText).isDefined) {
          // there occurred an error during repo creation,
          // return this error to the user
          return badRequest(tmpl.getErrorText)
        }
      case None =>
    }

    // Case order matters. 202 needs a template with content, a recorded choice, and no record yet
    // tied to the repository. A missing template gives 404, and an empty template or a finished
    // copy gives 200.
    val statusCode = templatesContext.getTemplateForNewRepo(repo) match {
      case Some(templateRepo) if !templatesContext.isRepoEmpty(templateRepo) && chosenTemplateInfo.isDefined
        && isCopyInProgress(repo) =>
          // we provide the HTTP status code 202 - Accepted, because
          // it takes some time until the repo template is actually copied
          ACCEPTED
      case None =>
        NOT_FOUND
      case _ =>
        OK
    }
    Response.status(statusCode).build()
  }

  /**
   * The copy counts as pending while only the name-keyed record exists and none is associated with
   * the repository itself.
   */
  private def isCopyInProgress(repository: Repository): Boolean =
    chosenTemplateInfoDao.findByAssociatedRepo(repository).isEmpty

  @POST
  def rememberChosenProjectTemplate(
      @QueryParam("newRepoName") newRepoNameParam: String,
      @QueryParam("projectId") projectIdParam: String,
      @QueryParam("repoTemplateId") repoTemplateIdParam: String,
      @QueryParam("globalTemplateId") globalTemplateIdParam: String) : Response = {

    val newRepoName = Option(newRepoNameParam).getOrElse(
      return badRequest("No newRepoName given")
    )
    val projectId = Option(projectIdParam).getOrElse(
      return badRequest("No projectId given")
    )
    // toInt throws NumberFormatException on a non-numeric projectId, and nothing here catches it.
    val project = Option(projectService.getById(projectId.toInt)).getOrElse(
      return badRequest(s"No project found with ID $projectId")
    )

    // Checks a non-blank name of at most 128 characters, measured before trimming. It must start
    // with a letter or digit, followed by word characters, hyphens, dots or spaces. "my-repo 2"
    // passes, while " repo" fails the pattern on its leading space.
    if (newRepoName.trim.isEmpty
      || newRepoName.length > 128
      || !newRepoName.matches("[\\p{Alnum}][\\w\\-\\. ]*")) {
      return badRequest(i18nService.getMessage("templates4stash.create.repo.pattern.message",
        128.toString))
    }
    // The duplicate check uses the trimmed name, the same form that is stored below.
    for (duplicateNameRepo <- alreadyExists(project, newRepoName.trim)) {
      return badRequest(i18nService.getMessage("bitbucket.model.validation.repository.unique.message",
        duplicateNameRepo.getName, project.getName)
      )
    }

    // A project template takes precedence over a global one. An empty repoTemplateId matches
    // neither of the first two cases, so it falls to the last case even when globalTemplateId is
    // set.
    Option(repoTemplateIdParam) match {
      case Some(repoTemplateId) if repoTemplateId.nonEmpty =>
        // a project repo template has been chosen: remember it
        val repoTemplate = Utils.getRepositorySafely(repoTemplateId.toInt).getOrElse(
          return badRequest(s"No repository template found with ID $repoTemplateId")
        )

        chosenTemplateInfoDao.getOrCreateForNewRepo(project, newRepoName.trim, repoTemplate, isGlobal = false)

        log.info(s"REPOTEMPLATES: Remember chosen template ${repoTemplate.getName} for $newRepoName")

      case None if Option(globalTemplateIdParam).isDefined =>
        // a global template has been chosen
        val globalTemplate = Utils.getRepositorySafely(globalTemplateIdParam.toInt).getOrElse(
          return badRequest(s"No repository template found with ID $globalTemplateIdParam")
        )

        chosenTemplateInfoDao.getOrCreateForNewRepo(project, newRepoName.trim, globalTemplate, isGlobal = true)

        log.info(s"REPOTEMPLATES: Remember chosen global template ${globalTemplate.getName} for $newRepoName")

      case _ =>
        // no template chosen at all
        log.info(s"REPOTEMPLATES: No template override chosen for $newRepoName")

    }
    Response.status(OK).build
  }

  private def alreadyExists(project: Project, repoName: String): Option[Repository] = {
    val request = new RepositorySearchRequest.Builder()
      .projectName(project.getName)
      .name(repoName)
      .build()

    // Reads one page of up to 9999 results, then keeps only a repository whose name equals
    // repoName exactly.
    repositoryService.search(request, new PageRequestImpl(0, 9999)).getValues.asScala
      .find(_.getName == repoName)
  }

  private def badRequest(msg: String): Response = {
    // The body is a Java map, so the JSON provider renders it as an object with a single "error"
    // field.
    Response.status(BAD_REQUEST).entity(Map("error" -> msg).asJava).build()
  }
}
