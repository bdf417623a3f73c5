/*
 * Runs the plugin's start-up and shut-down work. On start, four steps run in a fixed order inside
 * one try: create the service user if no global settings exist, upgrade stored template settings
 * when no model version is recorded, register the three job runners, then schedule reset jobs for
 * every template project. An exception in any step is logged and skips the steps after it. On
 * stop, the same three runner keys are unregistered.
 */
package ch.callavan.stash.templates

import ch.callavan.stash.templates.job.ResetSettingsJobRunner.{ResetSettingsCronJobRunnerKey, ResetSettingsJobRunNowRunnerKey}
import ch.callavan.stash.templates.job.{ResetSettingsJobManager, ResetSettingsJobRunner}
import ch.callavan.stash.templates.pluginsettings.TemplateSettingsUpgradeTaskV1
import ch.callavan.stash.templates.pluginsettings.global.db.GlobalSettingsDao
import ch.callavan.stash.templates.repocreate.OnRepoCreateJobRunner
import ch.callavan.stash.templates.repocreate.OnRepoCreateJobRunner.OnRepoCreateJobRunnerKey
import com.atlassian.bitbucket.user.{ServiceUserCreateRequest, UserAdminService}
import com.atlassian.sal.api.lifecycle.LifecycleAware
import com.atlassian.scheduler.SchedulerService

class PluginLifecycleHandler(schedulerService: SchedulerService,
                             resetSettingsJobRunner: ResetSettingsJobRunner,
                             onRepoCreateJobRunner: OnRepoCreateJobRunner,
                             userAdminService: UserAdminService,
                             resetSettingsJobManager: ResetSettingsJobManager,
                             templateSettingsUpgradeTaskV1: TemplateSettingsUpgradeTaskV1,
                             globalSettingsDao: GlobalSettingsDao)
    extends LifecycleAware
    with Logging {

  override def onStart(): Unit = launch()

  override def onStop(): Unit = unregisterJobRunner()

  private def launch(): Unit = {
    log.warn("REPOTEMPLATES: Got the plug-in start event... Time to get started!")
    // Order matters here: the settings row written by createServiceUser is what handleModelUpgrade
    // reads, and the runners are registered before their reset jobs are scheduled.
    try {
      createServiceUser()
      handleModelUpgrade()
      registerJobRunner()
      scheduleTemplateResetJobs()
    } catch {
      case ex: Exception =>
        log.error("REPOTEMPLATES: Unexpected error during launch", ex)
    }
  }

  private def scheduleTemplateResetJobs(): Unit =
    resetSettingsJobManager.scheduleJobsForAllTemplateProjects()

  private def createServiceUser(): Unit =
    // The presence of a global settings row marks the service user as already created, so repeated
    // starts create no second user.
    globalSettingsDao.get() match {
      case Some(_) => // already initialized
      case None =>
        val request = new ServiceUserCreateRequest.Builder().displayName("Repository Templates for Stash").build()
        val serviceUser = userAdminService.createServiceUser(request)
        globalSettingsDao.create(serviceUser)
        log.info("REPOTEMPLATES: Service user created")
    }

  private def handleModelUpgrade(): Unit = {
    // None both when no settings row exists and when its model version is null, since Option turns
    // null into None; either case runs the V1 upgrade.
    val modelVersion = for {
      globalSettings <- globalSettingsDao.get()
      modelVersion <- Option(globalSettings.getModelVersion)
    } yield modelVersion

    if (modelVersion.isDefined) {
      log.info("REPOTEMPLATES: No model upgrade to version 1 necessary.")
    } else {
      templateSettingsUpgradeTaskV1.upgrade()
    }
  }

  private def registerJobRunner(): Unit = {
    schedulerService.registerJobRunner(OnRepoCreateJobRunnerKey, onRepoCreateJobRunner)
    schedulerService.registerJobRunner(ResetSettingsCronJobRunnerKey, resetSettingsJobRunner)
    // The same runner instance serves both the cron key and the run-now key.
    schedulerService.registerJobRunner(ResetSettingsJobRunNowRunnerKey, resetSettingsJobRunner)
  }

  private def unregisterJobRunner(): Unit = {
    schedulerService.unregisterJobRunner(OnRepoCreateJobRunnerKey)
    schedulerService.unregisterJobRunner(ResetSettingsCronJobRunnerKey)
    schedulerService.unregisterJobRunner(ResetSettingsJobRunNowRunnerKey)
  }

}
