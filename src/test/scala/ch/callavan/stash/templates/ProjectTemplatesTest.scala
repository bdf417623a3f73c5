/*
 * Exercises the project-templates REST resource of project P: creating, listing, updating and
 * deleting templates, its validation messages, and its answers for foreign template IDs, unknown
 * projects and a user without grants. Every test starts from projects P and Q, repositories
 * template, second and a in P and b in Q, the user alice, and saved settings for P only. One test
 * calls ProjectTemplatesDao directly to show that the DAO reassigns an already synced repository,
 * while the REST route refuses the same case.
 */
package ch.callavan.stash.templates

import ch.callavan.stash.templates.pluginsettings.project.db.{ProjectTemplatesDao, SyncRepoDao}
import ch.callavan.stash.templates.pluginsettings.project.rest.ProjectTemplate
import com.atlassian.bitbucket.rest.repository.RestRepository
import org.junit.Assert._
import org.junit.{Before, Test}

import scala.collection.JavaConverters._

class ProjectTemplatesTest extends HostFixture {

  @Before def projects(): Unit = {
    // Only P gets settings here; Q has none, and the validation test expects a message that Q has
    // repository templates disabled.
    Seq("project P", "project Q", "repo P template", "repo P second", "repo P a", "repo Q b", "user alice").foreach(cmd)
    saveSettings("P", settingsJson())
  }

  private val path = "projects/P/project-templates"

  @Test def projectTemplatesAreCreatedListedUpdatedAndDeleted(): Unit = {
    // The ID of this template, which syncs a, is reused by the PUT and the DELETE below.
    val id = firstId(createProjectTemplate("P", repo("P/template"), Seq(repo("P/a"))).body)
    assertTrue(rest("GET", path).body.contains("\"slug\":\"a\""))

    // The PUT carries the same ID with the synced list changed from a to second. The listing
    // afterwards shows second and no longer a, so an update replaces the synced repositories
    // instead of adding to them.
    val updated = rest("PUT", path, templateJson(repo("P/template"), synced = Seq(repo("P/second")), id = id))

    assertEquals(updated.body, 200, updated.status)
    val listed = rest("GET", path).body
    assertTrue(listed.contains("\"slug\":\"second\""))
    assertFalse(listed.contains("\"slug\":\"a\""))
    // The DELETE takes the template ID as a query parameter, and the listing is then the empty
    // JSON array.
    assertEquals(200, rest("DELETE", s"$path?id=$id").status)
    assertEquals("[]", rest("GET", path).body)
    // A POST that omits the repos field is still accepted and is answered with an empty repos
    // array.
    val withoutRepos = rest("POST", path, s"""{"template":{"id":${repo("P/template").getId}},"defaultTemplate":true}""")
    assertEquals(withoutRepos.body, 200, withoutRepos.status)
    assertTrue(withoutRepos.body.contains("\"repos\":[]"))
  }

  @Test def creatingATemplateTakesOverARepoSyncedWithAnother(): Unit = {
    createProjectTemplate("P", repo("P/template"), Seq(repo("P/a")))
    val dao = host.wired(classOf[ProjectTemplatesDao])

    // a is already synced with the first template. After the create, a's sync row points to the
    // new template, so the DAO moves the repository rather than rejecting it.
    val created = dao.create(ProjectTemplate(null, new RestRepository(repo("P/second")), "d", null, false,
      List(new RestRepository(repo("P/a"))).asJava), project("P"))

    assertEquals(created.getID, host.wired(classOf[SyncRepoDao]).findBy(repo("P/a")).get.getProjectTemplate.getID)
  }

  @Test def projectTemplatesAreValidated(): Unit = {
    // A refusal means status 400, with every given message appearing somewhere in the body.
    def refused(json: String, messages: String*) = {
      val answer = rest("POST", path, json)
      assertEquals(answer.body, 400, answer.status)
      messages.foreach(m => assertTrue(answer.body, answer.body.contains(m)))
    }
    refused("""{"description":"d","defaultTemplate":false,"repos":[]}""", "Please choose a template repository.")
    refused("""{"template":{"id":999},"defaultTemplate":false,"repos":[]}""", "There is no repository with ID 999.")
    createProjectTemplate("P", repo("P/template"), Seq(repo("P/a")))
    // default = false keeps the default-template rule out of this case, so only the
    // reused-template check fires.
    refused(templateJson(repo("P/template"), default = false), "This repository is already used as a template.")
    // Without default = false this asks for a second default template in P.
    refused(templateJson(repo("P/second")), "A project can have only one default template.")
    refused(templateJson(repo("P/second"), default = false, synced = Seq(repo("P/a"))),
      "Repository a is already synced with template template in project P.")
    refused(templateJson(repo("P/a"), default = false, synced = Seq(repo("P/a"))), "Repository a cannot be synced with itself.")
    // Q accepts second from P as a template syncing b, which sets up the cross-project conflict
    // below.
    assertEquals(200, rest("POST", "projects/Q/project-templates", templateJson(repo("P/second"), synced = Seq(repo("Q/b")))).status)
    // Both messages must appear in one 400 answer, so validation reports several errors together.
    refused(templateJson(repo("P/second"), default = false, synced = Seq(repo("Q/b"))),
      "Repository b is already synced with template second in project Q.", "Project Q of repository b has repository templates disabled.")
  }

  @Test def projectTemplateAnswersForUnknownAndForeignTemplatesProjectsAndUsers(): Unit = {
    // foreign is a template of Q, and it is then addressed through P's path.
    val foreign = firstId(rest("POST", "projects/Q/project-templates", templateJson(repo("Q/b"))).body)
    val put = rest("PUT", path, templateJson(repo("Q/b"), id = foreign))
    assertEquals(400, put.status)
    assertTrue(put.body.contains(s"There is no template with ID $foreign."))
    assertEquals(404, rest("DELETE", s"$path?id=$foreign").status)
    // The refused PUT and DELETE left Q's only template in place.
    assertEquals(1, host.wired(classOf[pluginsettings.project.db.ProjectTemplatesDao]).findBy(project("Q")).size)
    assertEquals("""{"errors":["Could not find project with key NOPE"]}""", rest("GET", "projects/NOPE/project-templates").body)
    // alice has no grant on P, so both reading and creating answer 401.
    assertEquals(401, rest("GET", path, user = "alice").status)
    assertEquals(401, rest("POST", path, templateJson(repo("P/second")), user = "alice").status)
  }
}
