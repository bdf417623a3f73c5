/*
 * Covers the plugin's start and stop handling: one service user kept across starts, the three job
 * runners registered and removed, cron resets scheduled from stored project settings, and old data
 * upgraded when the global settings carry no model version.
 */
package ch.callavan.stash.templates

import ch.callavan.stash.templates.chosentmpl.ChosenTemplateInfoEntity
import ch.callavan.stash.templates.job.ResetSettingsJobRunner._
import ch.callavan.stash.templates.pluginsettings.TemplateSettingsUpgradeTaskV1
import ch.callavan.stash.templates.pluginsettings.global.db.{GlobalSettingsDao, GlobalSettingsEntity}
import ch.callavan.stash.templates.pluginsettings.project.db.{ProjectSettingsEntity, ProjectTemplateEntity}
import ch.callavan.stash.templates.repocreate.OnRepoCreateJobRunner.OnRepoCreateJobRunnerKey
import com.atlassian.scheduler.config.JobId
import net.java.ao.DBParam
import org.junit.Assert._
import org.junit.Test

class PluginLifecycleTest extends HostFixture {

  private def lifecycle = host.wired(classOf[PluginLifecycleHandler])

  /**
   * Reads the single global settings row, and get throws if there is none.
   */
  private def globalSettings = host.wired(classOf[GlobalSettingsDao]).get().get

  private val runnerKeys = Seq(OnRepoCreateJobRunnerKey, ResetSettingsCronJobRunnerKey, ResetSettingsJobRunNowRunnerKey)

  /**
   * The host has already started the plugin once, so calling onStart again must keep one settings
   * row and the same service user.
   */
  @Test def startCreatesTheServiceUserOnceRegistersTheRunnersAndSchedulesCronResets(): Unit = {
    val serviceUserId = globalSettings.getServiceUserId
    assertNotNull(host.users.getUserById(serviceUserId))
    runnerKeys.foreach(key => assertTrue(host.scheduler.hasJobRunner(key)))
    Seq("project Q", "project P").foreach(cmd)
    // Q has an invalid cron expression and P a valid one; only P's reset job is asserted to be
    // scheduled.
    saveSettings("Q", settingsJson(cron = "not a cron"))
    saveSettings("P", settingsJson(cron = "0 0 3 * * ?"))

    lifecycle.onStart()

    assertEquals(1, host.activeObjects.find(classOf[GlobalSettingsEntity]).length)
    assertEquals(serviceUserId, globalSettings.getServiceUserId)
    assertNotNull(host.scheduler.getJobDetails(JobId.of(ResetSettingsCronJobKeyPrefix + project("P").getId)))
    lifecycle.onStop()
    runnerKeys.foreach(key => assertFalse(host.scheduler.hasJobRunner(key)))
  }

  @Test def startUpgradesOldDataWhenTheModelVersionIsMissing(): Unit = {
    Seq("project P", "project Q").foreach(cmd)
    Seq("template", "a", "b").foreach(name => cmd(s"repo P $name"))
    val (template, a, b) = (repo("P/template"), repo("P/a"), repo("P/b"))
    val projectId = project("P").getId
    val ao = host.activeObjects
    val settings = globalSettings
    // A null model version marks the data as old, which makes onStart run the upgrade.
    settings.setModelVersion(null)
    settings.save()
    val inQ = project("Q").getId
    // Rows a and b point at existing repositories in P, pending has no repository yet, and q
    // belongs to project Q.
    Seq(("a", a.getId, projectId), ("b", b.getId, projectId), ("pending", null, projectId), ("q", null, inQ)).foreach {
      case (name, repoId, inProject) => ao.create(classOf[ChosenTemplateInfoEntity], new DBParam("PROJECT_ID", inProject),
        new DBParam("NEW_REPO_NAME", name), new DBParam("REPO_TEMPLATE_ID", template.getId), new DBParam("REPO_ID", repoId))
    }
    val oldProjectSettings = ao.create(classOf[ProjectSettingsEntity], new DBParam("PROJECT_ID", projectId))
    oldProjectSettings.setRepoTemplateId(template.getId)
    oldProjectSettings.save()

    lifecycle.onStart()

    // Both patterns require exactly one template row on each side: one for P and one for Q.
    val (Array(projectTemplate), Array(templateInQ)) = ao.find(classOf[ProjectTemplateEntity]).partition(_.getProjectId == projectId)
    assertEquals(template.getId, projectTemplate.getRepoTemplateId)
    assertEquals(projectId, projectTemplate.getProjectId)
    // P's old single template becomes its default, while the row in Q is not a default.
    assertTrue(projectTemplate.isDefaultTemplate)
    assertFalse(templateInQ.isDefaultTemplate)
    // The pending row has no repository id and is not among P's synced repositories.
    assertEquals(Set(a.getId, b.getId), projectTemplate.getReposForSync.map(_.getRepoId).toSet)
    assertEquals(1, globalSettings.getModelVersion.intValue)
  }

  /**
   * After start the model version is set, so calling the upgrade directly is refused.
   */
  @Test(expected = classOf[IllegalArgumentException])
  def upgradeRefusesDataThatHasAModelVersion(): Unit = host.wired(classOf[TemplateSettingsUpgradeTaskV1]).upgrade()
}
