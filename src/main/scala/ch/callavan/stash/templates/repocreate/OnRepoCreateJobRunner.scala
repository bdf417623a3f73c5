package ch.callavan.stash.templates.repocreate

import ch.callavan.stash.templates.pluginsettings.global.db._
import ch.callavan.stash.templates.pluginsettings.project.db._
import ch.callavan.stash.templates.pluginsettings.project.model.ProjectSettings
import ch.callavan.stash.templates.repocreate.OnRepoCreateJobRunner._
import ch.callavan.stash.templates.reposettings.RepoSettingsHandler
import ch.callavan.stash.templates.{Logging, Utils}
import ch.callavan.stash.templates.chosentmpl.ChosenTemplateInfoDao
import com.atlassian.bitbucket.permission.Permission
import com.atlassian.bitbucket.project.Project
import com.atlassian.bitbucket.repository._
import com.atlassian.bitbucket.scope.Scopes
import com.atlassian.bitbucket.ssh.SshAccessKey
import com.atlassian.bitbucket.user.{ApplicationUser, SecurityService, UserService}
import com.atlassian.bitbucket.util.{PageRequest, UncheckedOperation}
import com.atlassian.scheduler.{JobRunner, JobRunnerRequest, JobRunnerResponse}
import com.atlassian.bitbucket.repository.ref.restriction.{RefRestriction, RefRestrictionService, RestrictionSearchRequest, SetRestrictionRequest, RefRestrictionType}
import com.atlassian.scheduler.config.JobRunnerKey

import scala.collection.JavaConverters._
import scala.collection.mutable

object OnRepoCreateJobRunner {

  val TemplateRepoIdParameter = "templateRepoId"
  val GlobalTemplateIdParameter = "globalTemplateId"
  val NewRepoIdParameter = "newRepoId"
  val CurrentStashUserName = "currentStashUserName"

  val OnRepoCreateJobRunnerKey = JobRunnerKey.of("ch.callavan.stash.templates.ON-REPO-CREATE-JOBRUNNER")

  val OnRepoCreateJobKeyPrefix = "ch.callavan.stash.templates.ON-REPO-CREATE-JOB-"

}

/**
 * Job runner that sets up a newly created repository from its template.
 *
 * The job takes a set of job parameters:
 * <ul>
 * <li>[[OnRepoCreateJobRunner#TemplateRepoIdParameter]]: ID of the template repository (can be missing if a global template was chosen)</li>
 * <li>[[OnRepoCreateJobRunner#GlobalTemplateIdParameter]]: ID of the global template repository (can be missing if a project-level template was chosen)</li>
 * <li>[[OnRepoCreateJobRunner#NewRepoIdParameter]]: ID of the newly created repository</li>
 * <li>[[OnRepoCreateJobRunner#CurrentStashUserName]]: user name (slug) of the user who triggered the repo creation event</li>
 * </ul>
 */
class OnRepoCreateJobRunner(
    repositoryMirror: RepositoryMirror,
    repoSettingsHandler: RepoSettingsHandler,
    chosenTemplateInfoDao: ChosenTemplateInfoDao,
    refRestrictionService: RefRestrictionService,
    projectTemplatesDao: ProjectTemplatesDao,
    projectSettingsDao: ProjectSettingsDao,
    globalSettingsDao: GlobalSettingsDao,
    syncRepoDao: SyncRepoDao,
    implicit val repositoryService: RepositoryService,
    userService: UserService,
    implicit val securityService: SecurityService)
  extends JobRunner with Logging {

  override def runJob(jobRunnerRequest: JobRunnerRequest): JobRunnerResponse = {
    val jobParams = jobRunnerRequest.getJobConfig.getParameters

    val projectTemplateRepoId: Option[Int] = Option(jobParams.get(TemplateRepoIdParameter)).map(_.asInstanceOf[String].toInt)
    val globalTemplateId: Option[Int] = Option(jobParams.get(GlobalTemplateIdParameter)).map(_.asInstanceOf[String].toInt)
    // A missing or non-numeric parameter throws here, before any permission is raised. The IDs
    // arrive as strings.
    val newRepoId: Int = jobParams.get(NewRepoIdParameter).asInstanceOf[String].toInt
    val currentUserName: String = jobParams.get(CurrentStashUserName).asInstanceOf[String]

    // The whole setup runs with PROJECT_ADMIN raised, and the work itself runs while impersonating
    // the service user.
    securityService.withPermission(Permission.PROJECT_ADMIN, "Copy repository settings from template").call(
      new UncheckedOperation[JobRunnerResponse] {
        override def perform(): JobRunnerResponse = {
        // A project template wins if both IDs are set.
        val templateRepoId = projectTemplateRepoId.orElse(globalTemplateId)
          .getOrElse(throw new IllegalStateException("No template ID passed to job"))
        val templateRepo: Repository = Utils.getRepositorySafely(templateRepoId)
          .getOrElse(throw new IllegalArgumentException(s"Repository for $templateRepoId not found"))
        val newRepo: Repository = Utils.getRepositorySafely(newRepoId)
          .getOrElse(throw new IllegalArgumentException(s"Repository for $newRepoId not found"))

        // Present only if global settings exist and their service user ID resolves to a user.
        // Otherwise the job fails at once without touching the new repo.
        val serviceUser: Option[ApplicationUser] = for {
          globalSettings <- globalSettingsDao.get()
          su <- Option(userService.getUserById(globalSettings.getServiceUserId))
        } yield su
        val realUser = userService.getUserByName(currentUserName)
        serviceUser.map {
          su =>
            securityService.impersonating(su, "Reset repository settings service user impersonification").call(
              new UncheckedOperation[JobRunnerResponse] {
              override def perform(): JobRunnerResponse = {
              try {
                // 0) Before we even start, exclude the service user from all branch permission restrictions;
                // the finally block below reverts this again
                log.info(s"REPOTEMPLATES: Starting with repository setup for ${newRepo.getName}...")
                // Adds the service user to the project's read-only and pull-request-only
                // restrictions so the steps below, run as that user, are not blocked by them. For
                // forks the toggle does nothing.
                togglePluginServiceUserFromProjectRefRestrictions(newRepo, su, addServiceUser = true)

                // 1) Mirror Git content, but only if it's not a fork
                if (!newRepo.isFork) {
                  log.info(s"REPOTEMPLATES: Starting with mirroring Git content for ${newRepo.getName}...")
                  mirrorTemplateIfNecessary(globalTemplateId, templateRepo, newRepo, realUser)
                }

                // 2) Copy/sync repo settings
                if (globalTemplateId.isEmpty) {
                  log.info(s"REPOTEMPLATES: Syncing repo settings for ${newRepo.getProject.getName} / ${newRepo.getName}...")
                  repoSettingsHandler.copyOver(templateRepo, newRepo)
                }

                // 3) Update chosen template mapping - but only if it's not a fork
                if (!newRepo.isFork) {
                  updateChosenTemplateInfo(newRepo, templateRepo)
                }

                // 4) If applicable, set up repo settings sync
                addTemplateMappingIfNecessary(templateRepoId, newRepo)

                log.info(s"REPOTEMPLATES: Repo setup finished for ${newRepo.getName} with template ${templateRepo.getName}.")
                JobRunnerResponse.success(s"Copied settings and data to from ${templateRepo.getName} to ${newRepo.getName}")
              } catch {
                case ex: Exception =>
                  log.error(s"REPOTEMPLATES: An error occurred during the repository setup for ${newRepo.getName}", ex)
                  // The error is recorded on the chosen-template info. The message may be null.
                  chosenTemplateInfoDao.updateError(newRepo, ex.getMessage)
                  JobRunnerResponse.failed(ex)
              } finally {
                // Runs on success and on failure, so the service user is removed from the
                // restrictions again. The toggle logs its own errors instead of throwing, so this
                // cannot replace the response returned above.
                togglePluginServiceUserFromProjectRefRestrictions(newRepo, su, addServiceUser = false)
              }
              }})}
          .getOrElse {
            JobRunnerResponse.failed("Failed to create repo from template")
          }
        }
      })
  }

  private def togglePluginServiceUserFromProjectRefRestrictions(newRepo: Repository, serviceUser: ApplicationUser, addServiceUser: Boolean): Unit = {
    if (!newRepo.isFork) {
      try {
        val branchRestrictions = findProjectLevelRefRestrictionsFor(newRepo)
          .filter(r => r.getType == RefRestrictionType.PULL_REQUEST_ONLY || r.getType == RefRestrictionType.READ_ONLY)
        branchRestrictions.foreach {
          r =>
            // The restriction is rebuilt at project scope with the same matcher and type, carrying
            // every grant collected below. Grants of an unknown kind are only logged and are not
            // carried into the new request.
            val restrictionRequestBuilder = new SetRestrictionRequest.Builder(Scopes.project(newRepo.getProject), r.getMatcher, r.getType)
            // Sets keep adding idempotent. Removing a user who is not granted does nothing.
            val users = mutable.HashSet[ApplicationUser]()
            val groups = mutable.HashSet[String]()
            val accessKeys = mutable.HashSet[SshAccessKey]()
            r.getAccessGrants.asScala.foreach {
              case g: com.atlassian.bitbucket.repository.ref.restriction.GroupAccessGrant =>
                groups += g.getGroup
              case g: com.atlassian.bitbucket.repository.ref.restriction.UserAccessGrant =>
                users += g.getUser
              case g: com.atlassian.bitbucket.repository.ref.restriction.AccessKeyAccessGrant =>
                accessKeys += g.getAccessKey
              case g =>
                log.error(s"REPOTEMPLATES: Unknown access grant " + g)
            }

            if (addServiceUser) {
              users += serviceUser
            } else {
              users -= serviceUser
            }

            val restrictionRequest = restrictionRequestBuilder
              .grantUsers(users.toList.asJava)
              .grantGroups(groups.toList.asJava)
              .grantAccessKeys(accessKeys.toList.asJava)
              .build()
            refRestrictionService.setRestriction(restrictionRequest)
        }
      } catch {
        // Errors are logged and swallowed. If adding the user fails, setup still goes ahead
        // without the exemption.
        case ex: Exception =>
          log.error("REPOTEMPLATES: failed to update ref restrictions", ex)
      }
    }
  }

  private def findProjectLevelRefRestrictionsFor(repo: Repository): Iterable[RefRestriction] = {
    val searchRequest: RestrictionSearchRequest = new RestrictionSearchRequest.Builder(Scopes.project(repo.getProject)).build()
    // Gathers all project restrictions in pages of 100.
    Utils.page(100) {
      pageRequest: PageRequest =>
        refRestrictionService.search(searchRequest, pageRequest)
    }
  }

  private def mirrorTemplateIfNecessary(globalTemplateId: Option[Int], templateRepo: Repository, newRepo: Repository, realUser: ApplicationUser): Unit = {
    /*
     We sync the git repo if one of these conditions is met:
     a) the chosen repo is a project-level template, and the project has git mirroring enabled in the plugin settings
     b) the chosen template is a global template
     */

    getProjectSettings(newRepo) match {
      // Both cases need project settings with the template feature on. Without them
      // getProjectSettings gives None, and even a global template is not mirrored.
      case Some(settings) if settings.isRepoMirrorEnabled || globalTemplateId.isDefined =>
        repositoryMirror.mirror(templateRepo, newRepo, realUser)
      case _ =>
        log.debug(s"REPOTEMPLATES: Will not mirror template '${templateRepo.getName}' to '${newRepo.getName}'")
    }
  }

  private def getProjectSettings(repo: Repository): Option[ProjectSettings] =
    projectSettingsDao.get(repo.getProject) match {
      // Settings whose template feature is off count as missing.
      case Some(projectSettings) if projectSettings.isTemplateFeatureEnabled => Option(ProjectSettings.from(projectSettings))
      case _ => None
    }

  /**
    * Adds a template mapping so that whenever the template repo settings are changed,
    * the new repo gets its settings synced as well, but only if the project of the new repo
    * has activated this feature.
    */
  private def addTemplateMappingIfNecessary(templateRepoId: Int, newRepo: Repository): Unit = {
    // If this is a fork, we don't want to look up the template mapping for the forked repo's project,
    // but for the original project.
    val project: Project = if (newRepo.isFork) newRepo.getOrigin.getProject else newRepo.getProject
    (for {
      templateRepo <- Utils.getRepositorySafely(templateRepoId)
      projectSettings <- projectSettingsDao.get(project)
      projectTemplate <- projectTemplatesDao.findBy(project, templateRepo)
      // A mapping is created only if the repo and both records exist and at least one sync
      // category is on.
      if isSettingsSyncEnabled(projectSettings)
    } yield projectTemplate) foreach {
      projectTemplate => syncRepoDao.createMapping(projectTemplate, newRepo)
    }
  }

  private def updateChosenTemplateInfo(newRepo: Repository, templateRepo: Repository) =
    // A failed ID update is only logged at debug level and does not fail the job.
    chosenTemplateInfoDao.updateIdOfNewRepo(newRepo.getProject, newRepo.getName, newRepo.getId)
      .getOrElse(debug(s"REPOTEMPLATES: update of repository ID failed for ${newRepo.getName}"))

  private def isSettingsSyncEnabled(entity: ProjectSettingsEntity): Boolean = {
    // sync is enabled as soon as any of the settings categories is enabled
    entity.isRepoDetailsEnabled ||
      entity.isRepoHooksEnabled ||
      entity.isRepoPermissionsEnabled ||
      entity.isBranchPermissionsEnabled ||
      entity.isPullRequestSettingsEnabled ||
      entity.isWebhooksModelEnabled ||
      entity.isAccessKeysEnabled
  }

}
