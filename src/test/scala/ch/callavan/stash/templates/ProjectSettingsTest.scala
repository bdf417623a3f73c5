/*
 * Tests the project settings page and REST resource: who may view and save, that saving through
 * the form is held back without a licence, how the form is parsed with checkbox semantics and
 * validated, and that JSON settings round-trip over REST.
 */
package ch.callavan.stash.templates

import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.ProjectSettings
import com.atlassian.bitbucket.hook.repository.EnableRepositoryHookRequest
import com.atlassian.bitbucket.scope.ProjectScope
import org.junit.Assert._
import org.junit.{Before, Test}

import scala.collection.JavaConverters._

class ProjectSettingsTest extends HostFixture {

  /**
   * The project key is appended, as in project-admin/P.
   */
  private val page = "/plugins/servlet/templates4stash/project-admin/"

  @Before def projectAndUser(): Unit = Seq("project P", "user alice").foreach(cmd)

  @Test def pageShowsTheStoredSettingsWithTheLicenceMessageToProjectAdminsOnly(): Unit = {
    saveSettings("P", settingsJson(cron = "0 0 3 * * ?"))

    val answer = http("GET", page + "P")

    assertEquals(200, answer.status)
    // The stored settings are rendered in the page; with settingsJson defaults the first fields
    // read true,false,true,MIRROR,true.
    assertTrue(answer.body, answer.body.contains("ProjectSettings(true,false,true,MIRROR,true,"))
    assertTrue(answer.body.contains("Repository templates has no licence."))
    assertTrue(answer.body.contains("Verify Committer"))
    assertTrue(host.pages.getRequiredContexts.contains("ch.callavan.stash.templates.projectsettings"))
    assertEquals(401, http("GET", page + "P", user = "alice").status)
    // Even the user's own personal project is refused to that user.
    assertEquals(401, http("GET", page + "~ALICE", user = "alice").status)
    assertEquals(404, http("GET", page + "NOPE").status)
  }

  @Test def savingTheFormIsLicenceGated(): Unit = {
    // The form body is URL-encoded: + stands for a space and %3F for ?, which gives the cron
    // expression 0 0 3 * * ?.
    val answer = http("POST", page + "P", "templateFeatureEnabled=on&cronExpression=0+0+3+*+*+%3F",
      contentType = "application/x-www-form-urlencoded")

    assertEquals(200, answer.status)
    assertTrue(answer.body.contains("Repository templates has no licence."))
    // Without a licence the post answers 200 with the message but stores nothing.
    assertTrue(host.wired(classOf[ProjectSettingsDao]).get(project("P")).isEmpty)
    assertEquals(401, http("POST", page + "P", "templateFeatureEnabled=on", "alice", "application/x-www-form-urlencoded").status)
  }

  @Test def theFormIsParsedWithCheckboxSemanticsAndValidated(): Unit = {
    def from(params: (String, Seq[String])*) = ProjectSettings.from(formRequest(params.toMap), project("P"), host.settings, host.settings)
    // A present parameter counts as on whatever its value, so webhooks=false still gives true,
    // while absent flags give false. The cron text is trimmed, and a blank mirror type becomes
    // null.
    val (settings, errors) = from("templateFeatureEnabled" -> Seq(""), "webhooks" -> Seq("false"),
      "cronExpression" -> Seq(" 0 0 3 * * ? "), "repositoryHooksToIgnore" -> Seq("a", "b"), "gitMirrorType" -> Seq("  "))
    assertTrue(errors.errors.isEmpty)
    assertTrue(settings.templateFeatureEnabled)
    assertFalse(settings.allowUsersToChooseTemplate)
    assertNull(settings.gitMirrorType)
    assertEquals("0 0 3 * * ?", settings.cronExpression)
    assertTrue(settings.settingsToUse.webhooks)
    assertFalse(settings.settingsToUse.accessKeys)
    assertEquals(List("a", "b").asJava, settings.settingsToUse.repositoryHooksToIgnore)

    host.settings.enable(new EnableRepositoryHookRequest.Builder(new ProjectScope(project("P")),
      "com.atlassian.bitbucket.server.bitbucket-bundled-hooks:verify-committer-hook").build())
    // With the verify-committer hook enabled on the project, switching mirroring on is reported as
    // an error, and so is a five-field cron expression.
    assertEquals(Set("cronExpression", "repoMirrorEnabled"),
      from("repoMirrorEnabled" -> Seq("on"), "cronExpression" -> Seq("0 0 3 * *"))._2.errors.keySet)
    // A six-field expression with a step value is accepted.
    assertTrue(from("cronExpression" -> Seq("0 0/5 * * * ?"))._2.errors.isEmpty)
  }

  @Test def settingsAreReadAndSavedOverRestByProjectAdmins(): Unit = {
    // Before any save the project has no settings, so the read answers 404.
    assertEquals(404, rest("GET", "projects/P/settings").status)
    saveSettings("P", settingsJson(mirrorType = "WITHOUTHISTORY", ignoredHooks = Seq("x:y"), cron = "0 0 3 * * ?"))

    val read = rest("GET", "projects/P/settings")

    assertEquals(200, read.status)
    assertTrue(read.body, read.body.contains("\"gitMirrorType\":\"WITHOUTHISTORY\""))
    assertTrue(read.body.contains("\"repositoryHooksToIgnore\":[\"x:y\"]"))
    assertTrue(read.body.contains("\"cronExpression\":\"0 0 3 * * ?\""))
    assertEquals(404, rest("GET", "projects/NOPE/settings").status)
    assertEquals(401, rest("GET", "projects/P/settings", user = "alice").status)
    assertEquals(401, rest("PUT", "projects/P/settings", settingsJson(), user = "alice").status)
  }
}
