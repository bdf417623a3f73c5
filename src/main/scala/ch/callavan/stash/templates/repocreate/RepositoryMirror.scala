/*
 * Decides whether and how to copy a template repository's content into a newly created repository.
 * mirror reads the new repository's project settings through getProjectSettings, which gives None
 * unless settings exist and the template feature is enabled. Copying then happens only if
 * repository mirroring is also enabled and the template is not empty. executeMirroring chooses a
 * strategy from the settings' git mirror type and passes it the template, the new repository and
 * the acting user.
 */
package ch.callavan.stash.templates.repocreate

import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.ProjectSettings
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.user.ApplicationUser
import ch.callavan.stash.templates.{Logging, RepoTemplatesContext}

/**
  * Main entry point for mirroring the template repo into the new repo
  */
class RepositoryMirror(projectSettingsDao: ProjectSettingsDao,
                       withoutHistoryTemplateStrategy: WithoutHistoryTemplateStrategy,
                       mirroringTemplateStrategy: MirroringTemplateStrategy,
                       repoTemplatesContext: RepoTemplatesContext) extends Logging {

  def mirror(repoTemplate: Repository, newRepo: Repository, realUser: ApplicationUser): Unit = {
    getProjectSettings(newRepo) match {

      // Both conditions must hold; disabled mirroring, an empty template or missing settings all
      // fall through to the debug branch below.
      case Some(settings) if settings.isRepoMirrorEnabled && !repoTemplatesContext.isRepoEmpty(repoTemplate) =>
        executeMirroring(repoTemplate, newRepo, settings, realUser)

      case _ =>
        // do not mirror the template if the feature is disabled or the template is an empty repo
        debug(s"REPOTEMPLATES: Will not mirror template '${repoTemplate.getName}' to '${newRepo.getName}'")
    }
  }

  private def executeMirroring(repoTemplate: Repository,
                               newRepo: Repository,
                               settings: ProjectSettings,
                               realUser: ApplicationUser): Unit = {

    // MIRROR uses the mirroring strategy and WITHOUTHISTORY uses the single-commit strategy, and
    // both receive the same three arguments.
    val strategy = GitMirrorType.from(settings.gitMirrorType) match {
      case GitMirrorType.MIRROR         => mirroringTemplateStrategy
      case GitMirrorType.WITHOUTHISTORY => withoutHistoryTemplateStrategy
    }

    strategy.executeMirroring(repoTemplate, newRepo, realUser)
  }

  /**
   * Settings are looked up by the new repository's project. They are converted with
   * ProjectSettings.from only when the template feature is enabled, and Option turns a null result
   * into None.
   */
  private def getProjectSettings(repo: Repository): Option[ProjectSettings] =
    projectSettingsDao.get(repo.getProject) match {
      case Some(projectSettings) if projectSettings.isTemplateFeatureEnabled =>
        Option(ProjectSettings.from(projectSettings))
      case _ => None // ignore disabled feature and empty settings
    }
}
