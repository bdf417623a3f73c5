/*
 * Copies repository details, the forkable and public flags and the default branch, from a template
 * repository to an associated one when the repositoryDetails flag is set. executeReset updates the
 * flags first, then the default branch. Each step compares current values first and calls a
 * service only when something differs.
 */
package ch.callavan.stash.templates.reposettings.ops

import com.atlassian.bitbucket.repository._
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory
import ch.callavan.stash.templates.pluginsettings.project.db.ProjectSettingsDao
import ch.callavan.stash.templates.pluginsettings.project.model.SettingsToUse

import scala.util.Try

/**
  * Resets the repository detail settings.
  */
class RepoDetailSettingsOp(
  repositoryService: RepositoryService,
  refService: RefService,
  pluginSettingsFactory: PluginSettingsFactory,
  projectSettingsDao: ProjectSettingsDao
) extends AbstractSettingsOp(projectSettingsDao, pluginSettingsFactory) {

  override protected def executeReset(
    repoTemplate: Repository,
    associatedRepo: Repository): Unit = {

    resetForkableSetting(repoTemplate, associatedRepo)
    resetDefaultBranch(repoTemplate, associatedRepo)
  }

  override def getSettingsName: String = "Repository detail settings"

  override def shouldResetThisSettingType(settingsToUse: SettingsToUse): Boolean = {
    settingsToUse.repositoryDetails
  }

  private def resetForkableSetting(
    repoTemplate: Repository,
    associatedRepo: Repository): Unit = {

    // Only a forkable mismatch triggers the update; if forkable matches but the public flag
    // differs, nothing is changed.
    if (repoTemplate.isForkable != associatedRepo.isForkable) {
      val updateRequest = new RepositoryUpdateRequest.Builder(associatedRepo)
        .forkable(repoTemplate.isForkable)
         // the public access flag is taken from the template as well
        .publiclyAccessible(repoTemplate.isPublic)
        .build()
      repositoryService.update(updateRequest)
    }
  }

  private def resetDefaultBranch(
    repoTemplate: Repository,
    associatedRepo: Repository): Unit = {

    getDefaultBranchOfRepo(repoTemplate) match {
      case Some(defaultBranchT) =>
        val defaultBranchA = getDefaultBranchOfRepo(associatedRepo)
        // Option.contains on None gives false, so a missing associated default branch also counts
        // as different; template refs/heads/main against associated refs/heads/develop yields
        // true.
        val notSameDefaultBranch = !defaultBranchA.map(_.getId).contains(defaultBranchT.getId)

        // The template's branch must already exist in the associated repo, otherwise the default
        // is left as it is.
        if (isBranchExisting(associatedRepo, defaultBranchT) &&
          (defaultBranchA.isEmpty || notSameDefaultBranch)) {
          refService.setDefaultBranch(associatedRepo, defaultBranchT.getId)
        }
      case None =>
        log.info(s"REPOTEMPLATES: No default branch found for template ${repoTemplate.getName}")
    }
  }

  private def getDefaultBranchOfRepo(repo: Repository): Option[com.atlassian.bitbucket.repository.Branch] = {
    // Any exception from getDefaultBranch, or a null result, becomes None, so a repository without
    // a default branch is logged instead of failing the reset.
    Try(Option(refService.getDefaultBranch(repo))).getOrElse(None)
  }

  private def isBranchExisting(associatedRepo: Repository, defaultBranchTemplate: com.atlassian.bitbucket.repository.Branch): Boolean = {
    val resolveRefRequest = new ResolveRefRequest.Builder(associatedRepo)
      .refId(defaultBranchTemplate.getId)
      .build()

    // Resolves the template branch's id in the associated repo; a null result means no such ref
    // exists there.
    Option(refService.resolveRef(resolveRefRequest)).nonEmpty
  }

}
