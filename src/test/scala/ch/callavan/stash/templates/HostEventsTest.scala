/*
 * Checks how the plugin reacts to host events: repository creation and forking, deletion of
 * templates and synced repositories, a template moved to another project, and deletion of a
 * project that has a scheduled reset. Each test starts with project P, whose template has P/synced
 * registered for sync.
 */
package ch.callavan.stash.templates

import ch.callavan.stash.templates.chosentmpl.ChosenTemplateInfoDao
import ch.callavan.stash.templates.job.ResetSettingsJobManager
import ch.callavan.stash.templates.job.ResetSettingsJobRunner.ResetSettingsCronJobKeyPrefix
import ch.callavan.stash.templates.pluginsettings.project.db.{ProjectSettingsDao, ProjectTemplatesDao, SyncRepoDao}
import ch.callavan.stash.templates.repocreate.OnRepoCreateJobRunner.OnRepoCreateJobKeyPrefix
import com.atlassian.scheduler.config.JobId
import org.junit.Assert._
import org.junit.{Before, Test}

class HostEventsTest extends HostFixture {

  @Before def template(): Unit = {
    Seq("project P", "repo P template", "repo P synced").foreach(cmd)
    saveSettings("P", settingsJson())
    createProjectTemplate("P", repo("P/template"), Seq(repo("P/synced")))
  }

  @Test def createdAndForkedRepositoriesAreLicenceGated(): Unit = {
    cmd("repo P fresh")
    cmd("fork P/template ~ADMIN")
    // Neither a plain new repository nor a fork gets an on-create job or a chosen-template row.
    Seq(repo("P/fresh"), repo("~ADMIN/template")).foreach { created =>
      assertNull(host.scheduler.getJobDetails(JobId.of(OnRepoCreateJobKeyPrefix + created.getId)))
      assertTrue(host.wired(classOf[ChosenTemplateInfoDao]).find(created.getProject, created.getName).isEmpty)
    }
  }

  @Test def templatesAreNotDeletedAndADeletedRepositoryLosesItsRows(): Unit = {
    cmd("repo P global")
    rest("POST", "global-templates", s"""{"template":{"id":${repo("P/global").getId}}}""")
    val synced = repo("P/synced")
    // Links P/synced to the template so that its chosen-template row exists before the delete.
    asAdmin(host.wired(classOf[ChosenTemplateInfoDao]).updateTemplate(synced, Some(repo("P/template"))))

    // Deleting a project template or a global template is vetoed with a message giving the reason;
    // an ordinary synced repository is deleted.
    assertEquals("not deleted: Repository template is a template of project P and cannot be deleted.", cmd("delete P/template"))
    assertEquals("not deleted: Repository global is a global template and cannot be deleted.", cmd("delete P/global"))
    assertEquals("deleted P/synced", cmd("delete P/synced"))

    assertNotNull(repo("P/template"))
    // The deleted repository's sync row and chosen-template row are both removed.
    assertTrue(host.wired(classOf[SyncRepoDao]).findBy(synced).isEmpty)
    assertTrue(host.wired(classOf[ChosenTemplateInfoDao]).findByAssociatedRepo(synced).isEmpty)
  }

  @Test def aMovedTemplateRepositoryTakesItsProjectTemplateAlong(): Unit = {
    cmd("project Q")
    cmd("move P/template Q")
    val templates = host.wired(classOf[ProjectTemplatesDao])
    assertTrue(templates.findBy(project("P")).isEmpty)
    // The project template row now belongs to Q and still holds the moved repository's id.
    assertEquals(repo("Q/template").getId, templates.findBy(project("Q")).head.getRepoTemplateId)
  }

  @Test def aDeletedProjectLosesItsResetJobAndSettings(): Unit = {
    cmd("project Q")
    saveSettings("Q", settingsJson(cron = "0 0 3 * * ?"))
    val settings = host.wired(classOf[ProjectSettingsDao])
    host.wired(classOf[ResetSettingsJobManager]).scheduleResetCronJob(settings.get(project("Q")).get)
    val cronJob = JobId.of(ResetSettingsCronJobKeyPrefix + project("Q").getId)
    assertNotNull(host.scheduler.getJobDetails(cronJob))
    // The Project object is kept from before the delete so the settings lookup afterwards has a
    // project to pass.
    val deleted = project("Q")

    cmd("delete-project Q")

    assertNull(host.scheduler.getJobDetails(cronJob))
    assertTrue(settings.get(deleted).isEmpty)
  }
}
