/*
 * Base for one kind of repository setting that can be copied from a template. resetSettings loads
 * the project settings of the associated repository and asks the subclass's
 * shouldResetThisSettingType whether this type is selected. Only then does it call the subclass's
 * executeReset. resetStashPluginSettings is a shared helper that copies one plugin-settings value
 * between two keys in the same namespace.
 */
package ch.callavan.stash.templates.reposettings.ops

import ch.callavan.stash.templates.Logging
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.{SettingsToUse, ProjectSettings}
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory

abstract class AbstractSettingsOp(projectSettingsDao: ProjectSettingsDao,
                         pluginSettingsFactory: PluginSettingsFactory)
  extends Logging {

  def resetSettings(repoTemplate: Repository, associatedRepo: Repository): Unit = {
    getProjectSettings(associatedRepo) match {
      // Settings that exist but don't select this type fall through to the same debug-only branch
      // as a project with no settings.
      case Some(settings) if shouldResetThisSettingType(settings.settingsToUse) =>
        log.info (s"REPOTEMPLATES: will reset settings of type '$getSettingsName' in '${associatedRepo.getProject.getName} / ${associatedRepo.getName}'" +
          s" from '${repoTemplate.getProject.getName} / ${repoTemplate.getName}'")
        executeReset(repoTemplate, associatedRepo)
      case _ =>  log.debug (s"REPOTEMPLATES: will NOT reset settings of type '$getSettingsName' in '${associatedRepo.getProject.getName} / ${associatedRepo.getName}'")
    }
  }

  /**
   * Returns empty when the project has no stored record or its template feature is switched off,
   * so no operation runs for that project.
   */
  protected def getProjectSettings(repo: Repository): Option[ProjectSettings] = {
    // retrieve the settings of either the project this repo is placed in, or the forked repo's project
    projectSettingsDao.get(if (repo.isFork) repo.getOrigin.getProject else repo.getProject) match {
      case Some(projectSettings) if projectSettings.isTemplateFeatureEnabled => Option(ProjectSettings.from(projectSettings))
      case _ => Option.empty
    }
  }

  /**
   * Both keys live in the one namespace named by pluginSettingsKey. For example, template value
   * "true" and associated value "false" leads to writing "true". When both are equal, including
   * both null, nothing is written.
   */
  protected def resetStashPluginSettings(settingsKeyTemplate: String, settingsAssociatedRepo: String, pluginSettingsKey: String): Unit = {
    val pluginSettings = pluginSettingsFactory.createSettingsForKey(pluginSettingsKey)
    val templateRepoVal: AnyRef = pluginSettings.get(settingsKeyTemplate)
    val associatedRepoVal: AnyRef = pluginSettings.get(settingsAssociatedRepo)

    if (templateRepoVal != associatedRepoVal) {
      pluginSettings.put(settingsAssociatedRepo, templateRepoVal)
    }
  }

  def getSettingsName: String

  protected def shouldResetThisSettingType(settingsToUse: SettingsToUse): Boolean

  protected def executeReset(repoTemplate: Repository, associatedRepo: Repository): Unit

}
