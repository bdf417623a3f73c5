/*
 * Declares the storage operations for records that tie a repository, first known only by its
 * project and planned name, to the template repository it was created from. The operations create,
 * look up, update and delete these records. TemplateUpdateError carries a message key rather than
 * text when updateTemplate turns down a template change.
 */
package ch.callavan.stash.templates.chosentmpl

import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.project.Project
import com.atlassian.bitbucket.repository.Repository

case class TemplateUpdateError(i18NReasonKey: String)

/**
 * Active Objects runs each call of the implementation inside a database transaction.
 */
@Transactional
trait ChosenTemplateInfoDao {

  // CREATE
  def getOrCreateForNewRepo(project: Project, newRepoName: String, templateRepo: Repository, isGlobal:Boolean = false): ChosenTemplateInfoEntity

  // READ
  def all(): List[ChosenTemplateInfoEntity]

  def find(project: Project, repoName: String): Option[ChosenTemplateInfoEntity]

  def findByAssociatedRepo(associatedRepo: Repository): Option[ChosenTemplateInfoEntity]

  def findTemplateMappingsIn(project: Project): Map[Repository, List[Repository]]

  def findAllReposUsingTemplate(repoTemplate: Repository): List[Repository]

  // UPDATE
  def updateIdOfNewRepo(project: Project, newRepoName: String, newRepoId: Int): Option[ChosenTemplateInfoEntity]

  def updateTemplate(repo: Repository, repoTemplate: Option[Repository]): Option[TemplateUpdateError]

  def updateError(repo: Repository, errorText: String): Unit

  // DELETE
  def cleanup(repository: Repository): Boolean

  def deleteTemplateAssos(project: Project, templateRepo: Repository): Unit

  def deleteObsoleteAssos(project: Project, templateRepo: Repository, currentAssos: List[Repository]): Unit

}
