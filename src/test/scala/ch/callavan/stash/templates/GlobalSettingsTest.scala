/*
 * Exercises the global template admin page and its REST resource. It checks access for anonymous,
 * non-admin and admin callers, the create, list, update and delete of global templates, the
 * validation messages for bad input, and the debug-logging switch that sets the plugin's log
 * level.
 */
package ch.callavan.stash.templates

import org.junit.Assert._
import org.junit.{Before, Test}

class GlobalSettingsTest extends HostFixture {

  @Before def repositories(): Unit = Seq("project P", "repo P template", "repo P other", "user alice").foreach(cmd)

  /**
   * id is spliced in as raw text, so the default "null" gives a JSON null for creation and a
   * number selects the row to update; the description is the repository path, for example
   * P/template.
   */
  private def globalJson(repo: String, id: String = "null") =
    s"""{"id":$id,"template":{"id":${this.repo(repo).getId}},"description":"$repo"}"""

  @Test def pageSendsAnonymousUsersToLogInRefusesNonAdminsAndShowsTheGlobalTemplates(): Unit = {
    // With no user no Authorization header is sent, and the page redirects to login with next set
    // to its own URL-encoded absolute address.
    val anonymous = http("GET", "/plugins/servlet/templates4stash/admin", user = null)
    assertEquals(302, anonymous.status)
    assertEquals(base + "/login?next=" + java.net.URLEncoder.encode(base + "/plugins/servlet/templates4stash/admin", "UTF-8"), anonymous.location)
    // A signed-in non-admin gets 401 from the page, while the REST resource answers 403 to the
    // same user.
    assertEquals(401, http("GET", "/plugins/servlet/templates4stash/admin", user = "alice").status)
    rest("POST", "global-templates", globalJson("P/template"))

    val page = http("GET", "/plugins/servlet/templates4stash/admin")

    assertEquals(200, page.status)
    assertTrue(page.body, page.body.contains(",P/template,null)"))
    assertTrue(host.pages.getRequiredContexts.contains("templates4stash.page.admin.config"))
  }

  @Test def globalTemplatesAreCreatedListedUpdatedAndDeleted(): Unit = {
    val created = rest("POST", "global-templates", globalJson("P/template"))
    assertEquals(200, created.status)
    // The first "id" in the POST answer is the new row's id, reused for the update and the delete.
    val id = firstId(created.body)
    assertTrue(rest("GET", "global-templates").body.contains("\"description\":\"P/template\""))

    // Same id with a different repository: the update points the template at P/other, which the
    // listing then shows by its slug.
    assertEquals(200, rest("PUT", "global-templates", globalJson("P/other", id)).status)
    assertTrue(rest("GET", "global-templates").body.contains("\"slug\":\"other\""))
    assertEquals(200, rest("DELETE", s"global-templates?id=$id").status)
    assertEquals("[]", rest("GET", "global-templates").body)
  }

  @Test def globalTemplatesAreValidatedAndAdminOnly(): Unit = {
    def refused(method: String, json: String, message: String) = {
      val answer = rest(method, "global-templates", json)
      assertEquals(answer.body, 400, answer.status)
      assertTrue(answer.body, answer.body.contains(message))
    }
    refused("POST", """{"description":"none"}""", "Please choose a template repository.")
    refused("POST", """{"template":{"id":999}}""", "There is no repository with ID 999.")
    assertEquals(200, rest("POST", "global-templates", globalJson("P/template")).status)
    // Posting the same repository a second time is refused.
    refused("POST", globalJson("P/template"), "This repository is already used as a template.")
    refused("PUT", globalJson("P/other", "999"), "There is no template with ID 999.")
    assertEquals(404, rest("DELETE", "global-templates?id=999").status)
    val notAdmin = rest("GET", "global-templates", user = "alice")
    assertEquals(403, notAdmin.status)
    assertTrue(notAdmin.body.contains("administrator rights"))
  }

  @Test def debugLoggingIsReadAndSetByAdminsOnly(): Unit = {
    assertEquals("""{"debugEnabled":false}""", rest("GET", "templates-debug-logging").body)
    assertEquals(200, rest("POST", "templates-debug-logging", """{"debugEnabled":true}""").status)
    assertEquals("""{"debugEnabled":true}""", rest("GET", "templates-debug-logging").body)
    // Switching debug on sets the plugin's log level to DEBUG, and switching it off sets WARN.
    assertEquals("DEBUG", host.plugins.getLevel(PluginKey))
    rest("POST", "templates-debug-logging", """{"debugEnabled":false}""")
    assertEquals("WARN", host.plugins.getLevel(PluginKey))
    assertEquals(403, rest("GET", "templates-debug-logging", user = "alice").status)
    assertEquals(403, rest("POST", "templates-debug-logging", """{"debugEnabled":true}""", user = "alice").status)
  }
}
