/*
 * Runs a scheduled job that copies a template repository's settings onto every repository
 * registered for sync under one project. runJob checks the license, reads the project id from the
 * job parameters and loads the global settings, then runs the work with project admin permission.
 * resetSettings then impersonates the configured service user, and resetSettingsInAllReposOf walks
 * the project's templates. A license error, missing global settings, a missing service user or an
 * exception while copying all end in a failed response rather than a thrown error.
 */
package ch.callavan.stash.templates.job

import ch.callavan.stash.templates.job.ResetSettingsJobRunner._
import ch.callavan.stash.templates.pluginsettings.global.db.{GlobalSettingsDao, GlobalSettingsEntity}
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectTemplatesDao
import com.atlassian.bitbucket.permission.Permission
import com.atlassian.bitbucket.project.{Project, ProjectService}
import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.license.LicenseChecker
import ch.callavan.stash.templates.reposettings.RepoSettingsHandler
import com.atlassian.bitbucket.repository.RepositoryService
import com.atlassian.bitbucket.user.{SecurityService, UserService}
import com.atlassian.bitbucket.util.UncheckedOperation
import com.atlassian.scheduler.config.JobRunnerKey
import com.atlassian.scheduler.{JobRunner, JobRunnerRequest, JobRunnerResponse}

/**
 * The two runner keys separate cron registrations from run-now registrations, each with its own
 * job key prefix; ProjectIdParameter is the job parameter name that runJob reads the project id
 * from.
 */
object ResetSettingsJobRunner {
  val ProjectIdParameter = "projectId"
  val ResetSettingsCronJobRunnerKey = JobRunnerKey.of("ch.callavan.stash.templates.CRON-RESET-JOBRUNNER")
  val ResetSettingsJobRunNowRunnerKey = JobRunnerKey.of("ch.callavan.stash.templates.RUNNOW-RESET-JOBRUNNER")
  val ResetSettingsCronJobKeyPrefix = "ch.callavan.stash.templates.CRON-RESET-JOB-"
  val ResetSettingsJobRunNowKeyPrefix = "ch.callavan.stash.templates.RUNNOW-RESET-JOB-"
}

class ResetSettingsJobRunner(repoSettingsHandler: RepoSettingsHandler,
                             projectTemplatesDao: ProjectTemplatesDao,
                             userService: UserService,
                             projectService: ProjectService,
                             repositoryService: RepositoryService,
                             globalSettingsDao: GlobalSettingsDao,
                             licenseChecker: LicenseChecker,
                             securityService: SecurityService)
  extends JobRunner with Logging {

  override def runJob(jobRunnerRequest: JobRunnerRequest): JobRunnerResponse = {
    // validateLicense yields an error only when the license is invalid; the return inside the
    // closure leaves runJob at once, so no settings are read or changed.
    licenseChecker.validateLicense.map { licenseError =>
      log.error(s"REPOTEMPLATES: License error, not going to reset settings due to: ${licenseError.reason}")
      return JobRunnerResponse.failed(licenseError.reason)
    }

    val jobParams = jobRunnerRequest.getJobConfig.getParameters
    // The parameter must have been stored as an Integer when the job was scheduled, or this cast
    // throws.
    val projectId = jobParams.get(ProjectIdParameter).asInstanceOf[Int]

    globalSettingsDao.get() match {

      // Both the service user id and the project id are resolved later, inside the elevated call.
      case Some(settings: GlobalSettingsEntity) =>

        // runs the reset with elevated project admin permission
        securityService.withPermission(Permission.PROJECT_ADMIN, "Project admin permissions needed otherwise AuthorisationException")
          .call(new UncheckedOperation[JobRunnerResponse]() {
            override def perform(): JobRunnerResponse = resetSettings(projectId, settings)
          })

      case None =>
        log.error("REPOTEMPLATES: Global plug-in configuration must exist here")
        JobRunnerResponse.failed("Configuration for plug-in not existing")
    }

  }

  private def resetSettings(projectId: Int, settings: GlobalSettingsEntity): JobRunnerResponse = {
    // getUserById can return null, for example for a deleted user, so the lookup is wrapped in
    // Option and a missing user fails the job.
    Option(userService.getUserById(settings.getServiceUserId)) match {
      case Some(serviceUser) =>

        securityService.impersonating(serviceUser, "Reset repository settings service user impersonification")
          .call(new UncheckedOperation[JobRunnerResponse]() {
            override def perform(): JobRunnerResponse = {
              // The project is looked up while impersonating, outside the try, so a lookup error
              // is not turned into a failed response here.
              val project: Project = projectService.getById(projectId)
              log.info(s"REPOTEMPLATES: Starting settings reset for project ${project.getName}...")
              // One exception from any repository stops the remaining copies and fails the whole
              // job.
              try {
                resetSettingsInAllReposOf(project)
                log.info(s"REPOTEMPLATES: Settings reset finished for project ${project.getName}.")
                JobRunnerResponse.success("Reset of settings executed")
              } catch {
                case ex: Exception =>
                  log.error(s"REPOTEMPLATES: Failed to reset settings for project ${project.getName}", ex)
                  JobRunnerResponse.failed(ex)
              }
            }
          })

      case None =>
        log.error("REPOTEMPLATES: Service user must exist here")
        JobRunnerResponse.failed("Service user for plug-in not existing")
    }
  }

  private def resetSettingsInAllReposOf(project: Project): Unit =
    // For a project with two templates, each syncing three repositories, copyOver runs six times,
    // one template-repository pair at a time.
    projectTemplatesDao.findBy(project).foreach(projectTemplate => {
      projectTemplate.getReposForSync.foreach(repoToSyncId => {
        (Option(repositoryService.getById(projectTemplate.getRepoTemplateId)),
          Option(repositoryService.getById(repoToSyncId.getRepoId))) match {
          case (Some(repoTemplate), Some(repoToSync)) =>
            repoSettingsHandler.copyOver(repoTemplate, repoToSync)
            log.info(s"""REPOTEMPLATES: Settings reset finished for repository ${repoToSync.getName}
                         |to settings of template ${repoTemplate.getName}.""".stripMargin)
          // If the template or the target repository no longer exists, that pair is skipped
          // without logging and the loop goes on.
          case _ =>
        }
      })
    })
}
