/*
 * Drives repository creation from a project template through the REST endpoint and checks what
 * ends up in the new repository: refs, details, permissions, branch restrictions, hooks, access
 * keys, webhooks and merge settings. Each test starts from a template holding two commits, a dev
 * branch and a v1 tag. It then saves project settings that pick the copy strategy and which
 * setting kinds are copied. createFromTemplate posts the request and blocks until the asynchronous
 * on-create job has answered, so the assertions see finished work. One test calls the settings
 * copy directly on an existing repository, and the last one walks the request's refusals.
 */
package ch.callavan.stash.templates

import ch.callavan.stash.templates.chosentmpl.ChosenTemplateInfoDao
import ch.callavan.stash.templates.pluginsettings.project.db.SyncRepoDao
import ch.callavan.stash.templates.repocreate.OnRepoCreateJobRunner.OnRepoCreateJobKeyPrefix
import ch.callavan.stash.templates.repocreate.{MirroringTemplateStrategy, WithoutHistoryTemplateStrategy}
import ch.callavan.stash.templates.reposettings.RepoSettingsHandler
import com.atlassian.bitbucket.hook.repository._
import com.atlassian.bitbucket.permission.{Permission, SetPermissionRequest}
import com.atlassian.bitbucket.pull.{GetPullRequestMergeConfigRequest, SetPullRequestMergeConfigRequest}
import com.atlassian.bitbucket.repository.{Repository, RepositoryUpdateRequest}
import com.atlassian.bitbucket.repository.ref.restriction._
import com.atlassian.bitbucket.scope.{ProjectScope, RepositoryScope, Scope, ScopeType, Scopes}
import com.atlassian.bitbucket.setting.Settings
import com.atlassian.bitbucket.ssh.{SetSshAccessKeyRequest, SshAccessKeySearchRequest}
import com.atlassian.bitbucket.util.PageRequestImpl
import com.atlassian.bitbucket.webhook.WebhookScopeAdapter
import com.atlassian.webhooks.{WebhookCreateRequest, WebhookEvent, WebhookSearchRequest}
import org.junit.Assert._
import org.junit.{Before, Test}

import scala.collection.JavaConverters._

class CreateFromTemplateTest extends HostFixture {

  /**
   * Hook keys used below: the notify hook carries a url setting, and the force-push hook is the
   * one listed as ignored in the mirror test. The third key names the plugin-settings key under
   * which required-approver counts are kept.
   */
  private val notifyHook = "examplehost:notify"
  private val forcePush = "examplehost:reject-force-push"
  private val approvers = "com.atlassian.bitbucket.server.bitbucket-bundled-hooks"
  private var template: Repository = _

  @Before def templateWithContent(): Unit = {
    Seq("project P", "repo P template", "user alice", "user bob").foreach(cmd)
    template = repo("P/template")
    pushContent(template)
  }

  /**
   * Expects 202 because the request is accepted and finished by a scheduled job keyed
   * OnRepoCreateJobKeyPrefix plus the new repository's id; jobResponse polls until that job has a
   * response. The repository is looked up right after the 202, so it must already exist when the
   * request returns.
   */
  private def createFromTemplate(name: String): Repository = {
    val answer = rest("POST", "projects/P/repo-template", s"""{"template":{"id":${template.getId}},"repoName":"$name"}""")
    assertEquals(answer.body, 202, answer.status)
    val created = repo("P/" + name)
    val response = jobResponse(OnRepoCreateJobKeyPrefix + created.getId)
    assertTrue(response.toString, response.isSuccess)
    created
  }

  /**
   * One line per ref, name then object id, so equal output for two repositories means identical
   * refs pointing at identical commits.
   */
  private def refs(repository: Repository) = git(gitDir(repository), "for-each-ref", "--format=%(refname) %(objectname)")

  /**
   * Reads only the first 100 user grants; keying by user name makes the result compare regardless
   * of order.
   */
  private def userGrants(repository: Repository) = host.security.findUsersWithRepositoryPermission(repository, null,
    new PageRequestImpl(0, 100)).getValues.asScala.map(p => p.getUser.getName -> p.getPermission).toMap

  /**
   * Keeps only rows whose scope type matches the asked scope, so asking for a repository scope
   * leaves out restrictions set on the project.
   */
  private def restrictions(scope: Scope) = host.settings.search(new RestrictionSearchRequest.Builder(scope).build(),
    new PageRequestImpl(0, 100)).getValues.asScala.filter(_.getScope.getType == scope.getType).toList

  /**
   * Keeps grants to single users only; any other kind of grant is dropped from the set.
   */
  private def grantedUsers(restriction: RefRestriction) = restriction.getAccessGrants.asScala.collect {
    case g: UserAccessGrant => g.getUser.getName
  }.toSet

  private def keys(repository: Repository) = host.settings.search(new SshAccessKeySearchRequest.Builder(new RepositoryScope(repository))
    .build(), new PageRequestImpl(0, 100)).getValues.asScala.map(k => k.getKey.getLabel -> k.getPermission).toMap

  private def webhooks(repository: Repository) = host.settings.search(new WebhookSearchRequest.Builder()
    .scope(WebhookScopeAdapter.adapt(Scopes.repository(repository))).build()).asScala.map(_.getName).toList

  /**
   * The returned hook's scope type tells whether its state comes from the repository itself or
   * from the project.
   */
  private def hook(repository: Repository, key: String) = host.settings.getByKey(new RepositoryScope(repository), key)

  /**
   * Matches the given branch ref and grants the named users on the restriction, each looked up by
   * name; with no names the restriction has no user grants.
   */
  private def restrict(scope: Scope, branch: String, kind: RefRestrictionType, users: String*): Unit =
    host.settings.setRestriction(new SetRestrictionRequest.Builder(scope, new RefMatcher("BRANCH", branch), kind)
      .grantUsers(users.map(host.users.getUserByName).asJava).build())

  private def addWebhook(repository: Repository, name: String): Unit =
    host.settings.create(WebhookCreateRequest.builder().scope(WebhookScopeAdapter.adapt(Scopes.repository(repository))).name(name)
      .url("http://127.0.0.1:9/" + name).event(List(new WebhookEvent("repo:refs_changed")).asJava).build())

  /** Gives the template a setting of every kind that the settings ops copy. */
  private def configureTemplate(): Unit = {
    // Enabled with a url setting so the copy can be checked for the setting's value, not only for
    // the enabled state.
    host.settings.enable(new EnableRepositoryHookRequest.Builder(new RepositoryScope(template), notifyHook)
      .settings(new Settings(Map[String, AnyRef]("url" -> "http://127.0.0.1:9/notify").asJava)).build())
    // Enabled here but listed as ignored in the mirror test, so it must not reach the copy.
    host.settings.enable(new EnableRepositoryHookRequest.Builder(new RepositoryScope(template), forcePush).build())
    cmd("grant alice REPO_WRITE P/template")
    host.security.setPermission(new SetPermissionRequest.Builder().repositoryPermission(Permission.REPO_READ, template).group("devs").build())
    // A read-only restriction on master granting one user; the copy must carry the same type and
    // user.
    restrict(new RepositoryScope(template), "refs/heads/master", RefRestrictionType.READ_ONLY, "bob")
    val key = host.settings.addKey("deploy", "ssh-ed25519 AAAA")
    host.settings.set(new SetSshAccessKeyRequest.Builder().key(key.getId).repositoryAccess(template, Permission.REPO_READ).build())
    addWebhook(template, "ci")
    host.settings.setMergeConfig(new SetPullRequestMergeConfigRequest.Builder(template).defaultStrategyId("squash")
      .enabledStrategyIds(List("squash", "ff").asJava).build())
    // Stored under repo.<id>.requiredApproversCount: a template with id 5 writes
    // repo.5.requiredApproversCount, and the copy's value is read under its own id.
    host.plugins.createSettingsForKey(approvers).put(s"repo.${template.getId}.requiredApproversCount", "2")
    // Switched off so the copy's flag shows that repository details were copied; without that copy
    // a new repository stays forkable, as the history-less test asserts.
    host.repositories.update(new RepositoryUpdateRequest.Builder(template).forkable(false).build())
    host.git.setDefaultBranch(template, "refs/heads/dev")
  }

  /**
   * Mirror strategy with every setting kind switched on, except that the force-push hook is listed
   * as ignored.
   */
  @Test def mirrorCopiesAllBranchesAndTagsAndEverySettingSwitchedOn(): Unit = {
    saveSettings("P", settingsJson(ignoredHooks = Seq(forcePush)))
    createProjectTemplate("P", template)
    configureTemplate()
    // A project-level restriction that is checked afterwards to still grant the same user,
    // untouched by the copy.
    restrict(new ProjectScope(project("P")), "refs/heads/release", RefRestrictionType.PULL_REQUEST_ONLY, "bob")
    rest("POST", s"repo-create?newRepoName=copy&projectId=${project("P").getId}&repoTemplateId=${template.getId}")

    val copy = createFromTemplate("copy")

    assertEquals(refs(template), refs(copy))
    assertTrue(refs(copy).contains("refs/tags/v1"))
    assertFalse(copy.isForkable)
    assertEquals("refs/heads/dev", host.git.getDefaultBranch(copy).getId)
    val merge = host.settings.getMergeConfig(new GetPullRequestMergeConfigRequest.Builder(copy).build())
    assertEquals("squash", merge.getDefaultStrategy.getId)
    assertEquals(Set("squash", "ff"), merge.getStrategies.asScala.filter(_.isEnabled).map(_.getId).toSet)
    assertEquals("2", host.plugins.createSettingsForKey(approvers).get(s"repo.${copy.getId}.requiredApproversCount"))
    // Only the repository-level grant is expected; the user granted in the restriction holds no
    // repository permission.
    assertEquals(Map("alice" -> Permission.REPO_WRITE), userGrants(copy))
    assertEquals(List("devs"), host.security.findGroupsWithRepositoryPermission(copy, null, new PageRequestImpl(0, 9))
      .getValues.asScala.map(_.getGroup).toList)
    // The pattern fails unless exactly one repository-scoped restriction exists on the copy.
    val List(copied) = restrictions(new RepositoryScope(copy))
    assertEquals((RefRestrictionType.READ_ONLY, Set("bob")), (copied.getType, grantedUsers(copied)))
    assertEquals(Set("bob"), grantedUsers(restrictions(new ProjectScope(project("P"))).head))
    assertTrue(hook(copy, notifyHook).isEnabled)
    assertEquals("http://127.0.0.1:9/notify", host.settings.getSettings(new GetRepositoryHookSettingsRequest.Builder(
      new RepositoryScope(copy), notifyHook).build()).getSettings.asMap.get("url"))
    // Project scope here means no repository-level state was copied for the ignored hook.
    assertEquals(ScopeType.PROJECT, hook(copy, forcePush).getScope.getType)
    assertEquals(Map("deploy" -> Permission.REPO_READ), keys(copy))
    assertEquals(List("ci"), webhooks(copy))
    // The strategy's temporary directory must be empty once the job has finished.
    assertEquals(0, host.wired(classOf[MirroringTemplateStrategy]).Templates4StashTempDir.toFile.list.length)
    assertTrue(host.wired(classOf[ChosenTemplateInfoDao]).findByAssociatedRepo(copy).isDefined)
    // The copy is registered for sync under the project template built from this template.
    assertEquals(template.getId, host.wired(classOf[SyncRepoDao]).findBy(copy).get.getProjectTemplate.getRepoTemplateId)
  }

  /**
   * With every settingsToUse flag false and the without-history strategy, the copy gets the
   * template's content as one commit and none of the configured settings.
   */
  @Test def withoutHistoryPushesOneCommitOfTheTemplateTreeAndCopiesNoSettingSwitchedOff(): Unit = {
    saveSettings("P", settingsJson(use = false, mirrorType = "WITHOUTHISTORY"))
    createProjectTemplate("P", template)
    configureTemplate()

    val flat = createFromTemplate("flat")

    // Counts the commits reachable from all refs; 1 means every branch and tag of the copy points
    // at the same single commit.
    assertEquals("1", git(gitDir(flat), "rev-list", "--all", "--count"))
    // The same tree object for dev shows that the content matches, although the history does not.
    assertEquals(git(gitDir(template), "rev-parse", "dev^{tree}"), git(gitDir(flat), "rev-parse", "dev^{tree}"))
    // The commit's author is admin, the user the REST call runs as by default.
    assertEquals("admin", git(gitDir(flat), "log", "-1", "--format=%an", "dev"))
    assertTrue(flat.isForkable)
    assertTrue(userGrants(flat).isEmpty)
    assertTrue(restrictions(new RepositoryScope(flat)).isEmpty)
    assertTrue(keys(flat).isEmpty)
    assertTrue(webhooks(flat).isEmpty)
    assertEquals(ScopeType.PROJECT, hook(flat, notifyHook).getScope.getType)
    assertTrue(host.wired(classOf[SyncRepoDao]).findBy(flat).isEmpty)
    assertEquals(0, host.wired(classOf[WithoutHistoryTemplateStrategy]).Templates4StashTempDir.toFile.list.length)
  }

  /**
   * Calls copyOver directly on an existing repository. Settings that the target has but the
   * template lacks are removed, and a key present on both ends up with the template's permission.
   */
  @Test def aResetRemovesWhatTheTemplateDoesNotHaveAndGrantsAKeyAsTheTemplateDoes(): Unit = {
    saveSettings("P", settingsJson())
    cmd("repo P target")
    val target = repo("P/target")
    // The template grants read to one user and the target grants admin to another; after the copy
    // only the template's grant may remain.
    cmd("grant alice REPO_READ P/template")
    cmd("grant bob REPO_ADMIN P/target")
    restrict(new RepositoryScope(target), "refs/heads/master", RefRestrictionType.NO_DELETES)
    val key = host.settings.addKey("old", "ssh-ed25519 BBBB")
    host.settings.set(new SetSshAccessKeyRequest.Builder().key(key.getId).repositoryAccess(target, Permission.REPO_WRITE).build())
    val shared = host.settings.addKey("shared", "ssh-ed25519 CCCC")
    host.settings.set(new SetSshAccessKeyRequest.Builder().key(shared.getId).repositoryAccess(template, Permission.REPO_WRITE).build())
    // The shared key has write on the template but read on the target; the reset must raise it to
    // write.
    host.settings.set(new SetSshAccessKeyRequest.Builder().key(shared.getId).repositoryAccess(target, Permission.REPO_READ).build())
    addWebhook(target, "old")
    host.settings.enable(new EnableRepositoryHookRequest.Builder(new RepositoryScope(target), notifyHook).build())

    asAdmin(host.wired(classOf[RepoSettingsHandler]).copyOver(template, target))

    assertEquals(Map("alice" -> Permission.REPO_READ), userGrants(target))
    assertTrue(restrictions(new RepositoryScope(target)).isEmpty)
    assertEquals(Map("shared" -> Permission.REPO_WRITE), keys(target))
    assertTrue(webhooks(target).isEmpty)
    // The repository-level enable of the notify hook is gone, so the hook resolves from the
    // project.
    assertEquals(ScopeType.PROJECT, hook(target, notifyHook).getScope.getType)
  }

  /**
   * Refusals are checked in order: unknown project, feature off, non-admin caller, unknown
   * template id, a repository that is not a template, a taken name and an unknown slug. An
   * accepted request addressed by project key and slug comes last.
   */
  @Test def createFromTemplateRefusesBadRequests(): Unit = {
    def post(key: String, json: String, user: String = "admin") = rest("POST", s"projects/$key/repo-template", json, user)
    def create(id: Int, name: String) = s"""{"template":{"id":$id},"repoName":"$name"}"""
    cmd("project Q")
    cmd("repo P plain")
    assertEquals(404, post("NOPE", create(template.getId, "x")).status)
    // Q has no saved settings, so the feature counts as off there.
    assertTrue(post("Q", create(template.getId, "x")).body.contains("Repository template feature is not enabled in project Q"))
    saveSettings("P", settingsJson())
    createProjectTemplate("P", template)
    assertEquals(401, post("P", create(template.getId, "x"), "alice").status)
    assertTrue(post("P", create(999, "x")).body.contains("Repository template not found"))
    // plain exists but is not registered as a template, which gives a different message from an
    // unknown id.
    assertTrue(post("P", create(repo("P/plain").getId, "x")).body.contains("Template not found"))
    val duplicate = post("P", create(template.getId, "plain")).body
    assertTrue(duplicate, duplicate.contains("This repository name is already taken."))
    assertTrue(post("P", """{"template":{"project":{"key":"P"},"slug":"nope"},"repoName":"x"}""").body.contains("Repository template not found"))
    // Addresses the template by project key and slug instead of id, and a repository name
    // containing a space is accepted with 202.
    val bySlug = post("P", """{"template":{"project":{"key":"P"},"slug":"template"},"repoName":"by slug"}""")
    assertEquals(202, bySlug.status)
  }
}
