/*
 * Copies a template repository's pull-request settings onto an associated repository when the
 * pullRequestSettings flag of SettingsToUse is set. executeReset runs five steps in a fixed order:
 * approvals, resolved tasks, required builds, auto-unapprove and merge strategies. The first four
 * build keys of the form repo.<id>.<name> for both repositories and hand them, with a plugin key,
 * to the inherited resetStashPluginSettings. The auto-unapprove step runs only when that plugin is
 * present. Merge strategies go through PullRequestService instead, reading the template's merge
 * config and writing it to the associated repository.
 */
package ch.callavan.stash.templates.reposettings.ops

import com.atlassian.bitbucket.pull.{GetPullRequestMergeConfigRequest, PullRequestService, SetPullRequestMergeConfigRequest}
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.plugin.PluginAccessor
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.SettingsToUse

/**
  * Resets the pull-request settings.
  */
class PullRequestSettingsOp(
  pluginSettingsFactory: PluginSettingsFactory,
  pluginAccessor: PluginAccessor,
  pullRequestService: PullRequestService,
  projectSettingsDao: ProjectSettingsDao
) extends AbstractSettingsOp(
  projectSettingsDao,
  pluginSettingsFactory
) {

  import scala.collection.JavaConverters._

  /**
   * Used both for the presence check through PluginAccessor and as the plugin key passed when
   * resetting auto.unapprove.
   */
  val AutoUnapprovePlugin = "com.atlassian.stash.plugin.stash-auto-unapprove-plugin"

  override protected def executeReset(
    repoTemplate: Repository,
    associatedRepo: Repository
  ): Unit = {
    resetApprovalsSettings(repoTemplate, associatedRepo)
    resetTasksSolvedSettings(repoTemplate, associatedRepo)
    resetBuildSettings(repoTemplate, associatedRepo)
    resetAutoUnapproveSettings(repoTemplate, associatedRepo)
    resetMergeStrategies(repoTemplate, associatedRepo)
  }

  override def getSettingsName: String = "Pull request settings"

  override def shouldResetThisSettingType(settingsToUse: SettingsToUse): Boolean = {
    settingsToUse.pullRequestSettings
  }

  private def resetApprovalsSettings(
    repoTemplate: Repository,
    associatedRepo: Repository
  ): Unit = {
    // The approver count and the all-approvers flag are separate keys, reset one after the other
    // under the same bundled-hooks plugin key.
    resetStashPluginSettings(
      createSettingKey(repoTemplate, "requiredApproversCount"),
      createSettingKey(associatedRepo, "requiredApproversCount"),
      "com.atlassian.bitbucket.server.bitbucket-bundled-hooks"
    )
    resetStashPluginSettings(
      createSettingKey(repoTemplate, "requireAllApprovers"),
      createSettingKey(associatedRepo, "requireAllApprovers"),
      "com.atlassian.bitbucket.server.bitbucket-bundled-hooks"
    )
  }

  private def resetBuildSettings(
    repoTemplate: Repository,
    associatedRepo: Repository
  ): Unit = {
    val requiredBuildsCount = "requiredBuildsCount"
    // Unlike the approval and task keys, this one is reset under the bitbucket-build plugin key.
    resetStashPluginSettings(
      createSettingKey(repoTemplate, requiredBuildsCount),
      createSettingKey(associatedRepo, requiredBuildsCount),
      "com.atlassian.bitbucket.server.bitbucket-build"
    )
  }

  private def resetTasksSolvedSettings(
    repoTemplate: Repository,
    associatedRepo: Repository
  ): Unit = {
    val requireTasksResolved = "requireTasksResolved"
    resetStashPluginSettings(
      createSettingKey(repoTemplate, requireTasksResolved),
      createSettingKey(associatedRepo, requireTasksResolved),
      "com.atlassian.bitbucket.server.bitbucket-bundled-hooks"
    )
  }

  /**
   * Keys differ only by repository id, so template and associated repo map to distinct entries;
   * for repository id 42 and "requiredBuildsCount" the result is "repo.42.requiredBuildsCount".
   */
  private def createSettingKey(repo: Repository, settingKey: String): String = {
    s"repo.${repo.getId}.$settingKey"
  }

  private def resetAutoUnapproveSettings(
    repoTemplate: Repository,
    associatedRepo: Repository
  ): Unit = {
    // When the plugin is absent the setting is skipped entirely, and the remaining step still
    // runs.
    if (isAutoUnapprovePluginInstalled) {
      val unapproveSettingKey = "auto.unapprove"
      resetStashPluginSettings(
        createSettingKey(repoTemplate, unapproveSettingKey),
        createSettingKey(associatedRepo, unapproveSettingKey),
        AutoUnapprovePlugin
      )
    }

  }

  private def isAutoUnapprovePluginInstalled: Boolean = {
    // getPlugin yields null for an unknown plugin key, so wrapping it in Option turns that into
    // false.
    Option(pluginAccessor.getPlugin(AutoUnapprovePlugin)).isDefined
  }

  private def resetMergeStrategies(
    repoTemplate: Repository, associatedRepo: Repository
  ): Unit = {
    val getRequest = new GetPullRequestMergeConfigRequest.Builder(repoTemplate).build()
    // Reads the template's current merge config; its default strategy is dereferenced below
    // without a null check.
    val pullRequestMergeConfig = pullRequestService.getMergeConfig(getRequest)

    // copy the template's default strategy and its enabled strategies to the associated repo
    val enabledStrategyIds = pullRequestMergeConfig.getStrategies.asScala.filter { strategy =>
      // Disabled strategies are dropped: with merge-commit enabled and squash disabled on the
      // template, only the merge-commit id is sent.
      strategy.isEnabled
    }.map(_.getId)

    val setRequest = new SetPullRequestMergeConfigRequest.Builder(associatedRepo)
      .defaultStrategyId(pullRequestMergeConfig.getDefaultStrategy.getId)
      .enabledStrategyIds(enabledStrategyIds.asJava)
      .build()

    // The set request replaces the associated repo's default and enabled strategies as a whole
    // rather than merging with them.
    pullRequestService.setMergeConfig(setRequest)
  }

}
