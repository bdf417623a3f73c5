/*
 * Runs the host in-process for each test and talks to it as a user would: HTTP with basic auth,
 * host command lines, and git on the repositories' directories. Each test gets a new temporary
 * directory and a host on a free port, which is stopped after the test. The helpers build the JSON
 * bodies for project settings and templates, push sample content, wait for scheduled jobs and fake
 * browser form requests.
 */
package ch.callavan.stash.templates

import java.io.File
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.Base64
import javax.servlet.http.HttpServletRequest

import com.atlassian.bitbucket.project.Project
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.scm.git.command.GitCommand
import com.atlassian.bitbucket.util.UncheckedOperation
import com.atlassian.scheduler.JobRunnerResponse
import com.atlassian.scheduler.config.JobId
import examplehost.ExampleHost
import org.junit.Assert.assertEquals
import org.junit.{After, Before}

import scala.collection.JavaConverters._

/**
 * location holds the Location header, or null when the response has none.
 */
case class Answer(status: Int, body: String, location: String)

/**
  * Starts the example host in-process (port 0, no console), so that the plugin is joined as its descriptor says,
  * and drives it as a user would: HTTP with basic auth, host commands, git.
  */
abstract class HostFixture {
  var host: ExampleHost = _
  var base: String = _

  @Before def startHost(): Unit = {
    host = new ExampleHost(Files.createTempDirectory("host").toFile)
    // start(0) asks for any free port, and the port it returns is used to build base.
    base = s"http://127.0.0.1:${host.start(0)}"
  }

  @After def stopHost(): Unit = host.stop()

  /**
   * Basic auth sends the user name as the password too, and user null sends no header, as for
   * anonymous calls. Redirects are not followed, so a 302 and its Location stay visible.
   */
  def http(method: String, path: String, body: String = null, user: String = "admin",
           contentType: String = "application/json"): Answer = {
    val connection = new URL(base + path).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod(method)
    connection.setInstanceFollowRedirects(false)
    if (user != null) {
      connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder.encodeToString(s"$user:$user".getBytes(UTF_8)))
    }
    if (body != null) {
      connection.setDoOutput(true)
      connection.setRequestProperty("Content-Type", contentType)
      connection.getOutputStream.write(body.getBytes(UTF_8))
    }
    val status = connection.getResponseCode
    // For 4xx and 5xx the body comes from the error stream, and a missing stream gives an empty
    // body.
    val in = if (status >= 400) connection.getErrorStream else connection.getInputStream
    Answer(status, if (in == null) "" else new String(in.readAllBytes(), UTF_8), connection.getHeaderField("Location"))
  }

  def rest(method: String, path: String, body: String = null, user: String = "admin"): Answer =
    // Prefixes the plugin's REST path, so "global-templates" becomes
    // /rest/templates4stash/1.0/global-templates.
    http(method, "/rest/templates4stash/1.0/" + path, body, user)

  def cmd(line: String): String = {
    val out = host.command(line)
    // A host reply starting with error fails the test; other replies are returned for assertions
    // such as "deleted P/synced".
    assert(!out.startsWith("error"), out)
    out
  }

  def asAdmin[T](work: => T): T = host.security.runAs(host.admin, new UncheckedOperation[T] {
    override def perform(): T = work
  })

  def repo(keyAndSlug: String): Repository = asAdmin {
    // "P/template" splits into key P and slug template; a path without exactly one slash fails the
    // match.
    val Array(key, slug) = keyAndSlug.split("/")
    host.repositories.getBySlug(key, slug)
  }

  def project(key: String): Project = host.projects.getByKey(key)

  def git(dir: File, args: String*): String =
    // Runs git with an empty environment map and trims the output, so single values such as counts
    // compare directly.
    new String(GitCommand.run(dir, java.util.Collections.emptyMap(), args.asJava, 600), UTF_8).trim

  def gitDir(repository: Repository): File = host.repositories.gitDirectory(repository)

  /** Pushes two commits on master, a branch dev and a tag v1, as a user would with git. */
  def pushContent(repository: Repository): Unit = {
    val work = Files.createTempDirectory("work").toFile
    git(work, "init", "-q", "-b", "master")
    // The identity is passed with -c on each commit, so nothing depends on git configuration
    // outside the command.
    git(work, "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "--allow-empty", "-m", "one")
    Files.write(new File(work, "README").toPath, "hello".getBytes(UTF_8))
    git(work, "add", "README")
    git(work, "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "-m", "two")
    git(work, "branch", "dev")
    git(work, "tag", "v1")
    // Pushes straight into the repository's directory, branches first and then tags.
    git(work, "push", "-q", gitDir(repository).getPath, "--all")
    git(work, "push", "-q", gitDir(repository).getPath, "--tags")
  }

  /** The response of the job's run, once the scheduler has run it. */
  def jobResponse(jobId: String): JobRunnerResponse = {
    // Polls every 100 ms for up to 30 seconds; a job that has not answered by then fails the test.
    val end = System.currentTimeMillis + 30000
    while (host.scheduler.getLastResponse(JobId.of(jobId)) == null) {
      assert(System.currentTimeMillis < end, "job did not run: " + jobId)
      Thread.sleep(100)
    }
    host.scheduler.getLastResponse(JobId.of(jobId))
  }

  def settingsJson(enabled: Boolean = true, use: Boolean = true, mirrorType: String = "MIRROR", ignoredHooks: Seq[String] = Nil,
                   cron: String = null): String =
    // use sets every settingsToUse flag at once. A null cron becomes a JSON null and any other
    // value is quoted, and ignoredHooks Seq("x:y") becomes ["x:y"].
    s"""{"templateFeatureEnabled":$enabled,"allowUsersToChooseTemplate":false,"repoMirrorEnabled":true,
       |"gitMirrorType":"$mirrorType","forkTemplateSyncEnabled":true,"settingsToUse":{"repositoryDetails":$use,
       |"repositoryHooks":$use,"repositoryHooksToIgnore":[${ignoredHooks.map("\"" + _ + "\"").mkString(",")}],
       |"repositoryPermissions":$use,"branchPermissions":$use,"pullRequestSettings":$use,"webhooks":$use,
       |"accessKeys":$use},"cronExpression":${Option(cron).map("\"" + _ + "\"").orNull}}""".stripMargin

  def saveSettings(key: String, json: String): Unit = assertEquals(200, rest("PUT", s"projects/$key/settings", json).status)

  def templateJson(template: Repository, default: Boolean = true, synced: Seq[Repository] = Nil, id: String = "null"): String =
    s"""{"id":$id,"template":{"id":${template.getId}},"description":"d","defaultTemplate":$default,
       |"repos":[${synced.map(r => s"""{"id":${r.getId}}""").mkString(",")}]}""".stripMargin

  def createProjectTemplate(key: String, template: Repository, synced: Seq[Repository] = Nil): Answer = {
    val answer = rest("POST", s"projects/$key/project-templates", templateJson(template, synced = synced))
    assertEquals(answer.body, 200, answer.status)
    answer
  }

  /**
   * Takes the digits after the first "id":, and get throws when there is no match.
   */
  def firstId(json: String): String = """"id":(\d+)""".r.findFirstMatchIn(json).get.group(1)

  /** A form request as a browser sends it. */
  def formRequest(params: Map[String, Seq[String]]): HttpServletRequest =
    // getParameter answers the first value and getParameterValues all of them, both null for
    // unknown names; any other method answers null.
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[HttpServletRequest]), new InvocationHandler {
      override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = method.getName match {
        case "getParameter" => params.get(args(0).toString).map(_.head).orNull
        case "getParameterValues" => params.get(args(0).toString).map(_.toArray).orNull
        case _ => null
      }
    }).asInstanceOf[HttpServletRequest]
}
