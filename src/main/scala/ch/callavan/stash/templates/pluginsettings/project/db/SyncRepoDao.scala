package ch.callavan.stash.templates.pluginsettings.project.db

import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.repository.Repository

/**
  * DAO for managing the mapping of [[SyncRepoEntity]].
  */
@Transactional
trait SyncRepoDao {

  /**
   * There is at most one match, because REPO_ID is unique across all templates.
   */
  def findBy(repo: Repository): Option[SyncRepoEntity]

  /**
    * Deletes a certain sync repo record identified by the passed `repo`.
    *
    * @param repo the repository for which the mapping shall be deleted
    * @return `true` if the cleanup was performed,
    *        `false` so signal to the caller that no cleanup was performed because no appropriate mapping was found
    */
  def cleanup(repo: Repository): Boolean

  /**
    * Creates a new [[SyncRepoEntity]]
    *
    * @param template the associated project template
    * @param repo     this repository will be associated to the passed `template`
    * @note The caller must ensure that no such mapping exists
    *       so that a specific [[SyncRepoEntity]] only occurs once
    *       within a single [[ProjectTemplateEntity]].
    */
  def createMapping(template: ProjectTemplateEntity, repo: Repository): Unit

}
