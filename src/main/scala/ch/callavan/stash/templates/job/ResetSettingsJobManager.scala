/*
 * Registers and removes scheduler jobs that reset a project's template settings. A project can
 * have a one-shot run-now job and a cron job, each keyed by a prefix plus the project id. The
 * public methods check the settings, build a JobConfig for the matching runner key, and pass it to
 * scheduleResetJob, which replaces any job stored under the same id. Project names are read with
 * an elevated permission and are used only in log messages. Scheduler failures are logged and
 * rethrown wrapped in a RuntimeException, which the bulk method swallows for each project.
 */
package ch.callavan.stash.templates.job

import java.util.Date

import ch.callavan.stash.templates.pluginsettings.project.db.{ProjectSettingsDao, ProjectSettingsEntity}
import com.atlassian.bitbucket.permission.Permission
import com.atlassian.bitbucket.project.{Project, ProjectService}
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.bitbucket.util.UncheckedOperation
import com.atlassian.scheduler.config.{JobConfig, JobId, RunMode, Schedule}
import com.atlassian.scheduler.{SchedulerService, SchedulerServiceException}

import collection.JavaConversions._
import ch.callavan.stash.templates.job.ResetSettingsJobRunner._
import ch.callavan.stash.templates.Logging

/**
  * Orchestrates the [[ch.callavan.stash.templates.job.ResetSettingsJobRunner]]'s jobs
  *
  */
class ResetSettingsJobManager(schedulerService: SchedulerService,
                              securityService: SecurityService,
                              projectSettingsDao: ProjectSettingsDao,
                              projectService: ProjectService) extends Logging {

  /**
   * Only one node of a cluster runs each firing of the job.
   */
  val RunOncePerClusterMode: RunMode = RunMode.RUN_ONCE_PER_CLUSTER

  /**
   * Does nothing when the template feature is off; otherwise it queues one run under the run-now
   * prefix, whose id is separate from the cron job's id.
   */
  def scheduleResetJobNow(projectSettings: ProjectSettingsEntity): Unit = {
    if (projectSettings.isTemplateFeatureEnabled) {
      val projectId: Integer = projectSettings.getProjectId
      val jobConfig: JobConfig = createRunJobNowParams(projectId)
      val jobId: JobId = buildResetJobId(ResetSettingsJobRunNowKeyPrefix, projectId)
      scheduleResetJob(projectSettings, jobId, jobConfig)
    }
  }

  private def createRunJobNowParams(projectId: Integer): JobConfig = {
    // Passing new Date makes the single run due at once. JavaConversions turns the Scala parameter
    // map into the Java map the scheduler expects.
    JobConfig.forJobRunnerKey(ResetSettingsJobRunNowRunnerKey)
      .withSchedule(Schedule.runOnce(new Date))
      .withParameters(Map(ProjectIdParameter -> projectId))
      .withRunMode(RunOncePerClusterMode)
  }

  private def scheduleResetJob(projectSettings: ProjectSettingsEntity, resetJobId: JobId, jobConfig: JobConfig): Unit = {
    val projectName: String = getProjectName(projectSettings)

    try {
      log.info(s"REPOTEMPLATES: SCHEDULE template reset job for project $projectName")
      // This lookup only feeds the log line; scheduleJob itself replaces a job already stored
      // under the same id.
      Option(schedulerService.getJobDetails(resetJobId)) foreach { existing =>
        log.info(s"REPOTEMPLATES: We will be replacing an existing job with jobId=$resetJobId")
      }
      schedulerService.scheduleJob(resetJobId, jobConfig)
    } catch {
      case e: SchedulerServiceException =>
        log.error(s"REPOTEMPLATES: Unable to schedule template reset job for project $projectName", e)
        // The cause stays a SchedulerServiceException, which is what
        // scheduleJobsForAllTemplateProjects checks for when it skips a project.
        throw new RuntimeException(e)
    }
  }

  def scheduleResetCronJob(projectSettings: ProjectSettingsEntity): Unit = {
    // A null cron expression means no cron job is scheduled.
    if (projectSettings.isTemplateFeatureEnabled
      && Option(projectSettings.getCronJobExpression).nonEmpty) {
      val projectId: Integer = projectSettings.getProjectId
      val jobConfig: JobConfig = createCronJobParams(projectSettings, projectId)
      val jobId: JobId = buildResetJobId(ResetSettingsCronJobKeyPrefix, projectId)
      scheduleResetJob(projectSettings, jobId, jobConfig)
    }
  }

  private def createCronJobParams(projectSettings: ProjectSettingsEntity, projectId: Integer): JobConfig = {
    JobConfig.forJobRunnerKey(ResetSettingsCronJobRunnerKey)
      .withSchedule(Schedule.forCronExpression(projectSettings.getCronJobExpression))
      .withParameters(Map(ProjectIdParameter -> projectId))
      .withRunMode(RunOncePerClusterMode)
  }

  private def getProjectName(projectSettings: ProjectSettingsEntity): String = {
    // Runs with PROJECT_READ granted, so the name can be read whatever the current user may see; a
    // missing project gives "???".
    securityService.withPermission(Permission.PROJECT_READ, "Read project name").call(
      new UncheckedOperation[String]() {
        def perform: String =
          Option.apply[Project](projectService.getById(projectSettings.getProjectId)) match {
            case Some(p) => p.getName
            case None => "???"
          }
      }
    )
  }

  private def buildResetJobId(jobPrefix: String, projectId: Integer): JobId =
    // For example, prefix P and project 42 give the id P42. A given prefix and project always
    // produce the same id, which is what lets rescheduling replace the job.
    JobId.of(jobPrefix + projectId)

  def unscheduleResetJob(projectSettings: ProjectSettingsEntity): Unit = {
    log.info(s"REPOTEMPLATES: UNSCHEDULE template reset job for ${getProjectName(projectSettings)}")
    // Only the cron job's id is removed; a pending run-now job keeps its own id.
    schedulerService.unscheduleJob(buildResetJobId(ResetSettingsCronJobKeyPrefix, projectSettings.getProjectId))
  }

  /**
   * Projects with the feature off or no cron expression are skipped. Running this again replaces
   * the jobs rather than adding duplicates. A project whose job can't be scheduled (the error is
   * logged) doesn't stop the others.
   */
  def scheduleJobsForAllTemplateProjects(): Unit =
    projectSettingsDao.all().foreach { projectSettings =>
      try scheduleResetCronJob(projectSettings)
      catch { case e: RuntimeException if e.getCause.isInstanceOf[SchedulerServiceException] => }
    }

}
