/*
 * Copies three event-enabled flags for pull requests, commits and branches inside the dev-summary
 * plugin's settings namespace, from the template repository's keys to the associated repository's
 * keys. Because shouldResetThisSettingType always returns false, resetSettings only logs the skip
 * and never reaches executeReset.
 */
package ch.callavan.stash.templates.reposettings.ops

import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.SettingsToUse
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory

@deprecated
class JiraIssueTransSettingsOp(pluginSettingsFactory: PluginSettingsFactory,
                               projectSettingsDao: ProjectSettingsDao)
  extends AbstractSettingsOp(projectSettingsDao, pluginSettingsFactory) {

  val JiraPluginKey = "com.atlassian.stash.stash-dev-summary-plugin"

  override def getSettingsName: String = "JIRA issue transition settings"

  override protected def executeReset(repoTemplate: Repository, associatedRepo: Repository): Unit = {
    resetJiraEventEnabled(repoTemplate, associatedRepo, "pull-request.event.enabled")
    resetJiraEventEnabled(repoTemplate, associatedRepo, "commit.event.enabled")
    resetJiraEventEnabled(repoTemplate, associatedRepo, "branch.event.enabled")
  }

  override def shouldResetThisSettingType(settingsToUse: SettingsToUse): Boolean = false

  private def resetJiraEventEnabled(repoTemplate: Repository, associatedRepo: Repository, enabledType: String): Unit = {
    resetStashPluginSettings(
      createSettingKey(repoTemplate, enabledType),
      createSettingKey(associatedRepo, enabledType),
      JiraPluginKey)
  }

  /**
   * For example, repository id 5 and "commit.event.enabled" give "repo.5.commit.event.enabled".
   */
  private def createSettingKey(repo: Repository, settingKey: String): String = s"repo.${repo.getId}.$settingKey"

}
