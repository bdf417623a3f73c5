/*
 * Checks the plugin's user-facing parts while no licence is installed: the panels and links on
 * project pages, the repo-create endpoint that validates a new repository name and records the
 * chosen template, the licence-gated status query and the getting-started redirect. Choices are
 * read back from ChosenTemplateInfoDao by project and repository name.
 */
package ch.callavan.stash.templates

import ch.callavan.stash.templates.chosentmpl.ChosenTemplateInfoDao
import org.junit.Assert._
import org.junit.{Before, Test}

class RepoCreateDialogTest extends HostFixture {

  @Before def repositories(): Unit = Seq("project P", "repo P template", "repo P existing", "user alice").foreach(cmd)

  @Test def projectPageShowsThePanelsLicenceMessageAndTheLinksTheirConditionsAllow(): Unit = {
    val page = http("GET", "/projects/P", user = "alice").body
    // Without a licence the page shows the licence error and the settings link, but no repo-create
    // help.
    assertTrue(page, page.contains("<dt>licenseError</dt><dd>Repository templates has no licence. Please install one.</dd>"))
    assertTrue(page.contains("href=\"/plugins/servlet/templates4stash/project-admin/P\""))
    assertFalse(page.contains("templates4stash-repo-create-help"))

    // On alice's own personal project, neither the settings link nor the create panel is shown to
    // her. The same page fetched with the default user does show the link.
    val ownPersonalProject = http("GET", "/projects/~ALICE", user = "alice").body
    assertFalse(ownPersonalProject.contains("templates4stash-project-settings-link"))
    assertFalse(ownPersonalProject.contains("templates4stash-repo-create-panel"))
    assertTrue(http("GET", "/projects/~ALICE").body.contains("templates4stash-project-settings-link"))
  }

  @Test def repoCreateRemembersTheChosenTemplateForAValidNewName(): Unit = {
    val projectId = project("P").getId
    val templateId = repo("P/template").getId
    def post(query: String) = rest("POST", "repo-create?" + query)
    val chosen = host.wired(classOf[ChosenTemplateInfoDao])
    // A missing name is reported before the project lookup, and ID 999 matches no project.
    assertEquals("""{"error":"No newRepoName given"}""", post(s"projectId=$projectId").body)
    assertEquals("""{"error":"No project found with ID 999"}""", post("newRepoName=x&projectId=999").body)
    // Each of these names is rejected: a leading hyphen, a slash, 129 characters, and %20, which
    // decodes to a single space.
    Seq("-repo", "a/b", "x" * 129, "%20").foreach(name =>
      assertTrue(name, post(s"newRepoName=$name&projectId=$projectId").body.contains("at most 128 characters")))
    assertEquals("""{"error":"Repository existing already exists in project P."}""",
      post(s"newRepoName=existing&projectId=$projectId").body)

    // my-repo%201 decodes to "my-repo 1", which is the key used in the lookup below.
    assertEquals(200, post(s"newRepoName=my-repo%201&projectId=$projectId&repoTemplateId=$templateId").status)
    assertEquals(200, post(s"newRepoName=global.one&projectId=$projectId&globalTemplateId=$templateId").status)
    // With neither template ID, the request succeeds but stores nothing, as the isEmpty check
    // below confirms.
    assertEquals(200, post(s"newRepoName=plain&projectId=$projectId").status)

    assertEquals(templateId, chosen.find(project("P"), "my-repo 1").get.getRepoTemplateId)
    assertFalse(chosen.find(project("P"), "my-repo 1").get.isGlobalTemplate)
    assertTrue(chosen.find(project("P"), "global.one").get.isGlobalTemplate)
    assertTrue(chosen.find(project("P"), "plain").isEmpty)
  }

  @Test def repoCreateStatusIsLicenceGated(): Unit =
    // Without a licence the status query for an existing repository answers 404.
    assertEquals(404, rest("GET", s"repo-create?repoId=${repo("P/existing").getId}").status)

  @Test def gettingStartedRedirectsToTheDocumentation(): Unit = {
    // user = null sends the request without a login, and the redirect still points to the admin
    // servlet under base.
    val answer = http("GET", "/plugins/servlet/templates4stash/getting-started", user = null)
    assertEquals(302, answer.status)
    assertEquals(base + "/plugins/servlet/templates4stash/admin", answer.location)
  }
}
