/*
 * Declares the persistence operations for project template entities, which can be looked up by id,
 * project or repository, created under a project, updated, moved to another project and deleted.
 */
package ch.callavan.stash.templates.pluginsettings.project.db

import ch.callavan.stash.templates.pluginsettings.project.rest.ProjectTemplate
import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.project.Project
import com.atlassian.bitbucket.repository.Repository

/**
 * Active Objects runs each method of this interface inside a transaction when called through its
 * proxy.
 */
@Transactional
trait ProjectTemplatesDao {

  def getById(id: Integer): Option[ProjectTemplateEntity]

  def create(projectTemplate: ProjectTemplate, project: Project): ProjectTemplateEntity

  def update(projectTemplate: ProjectTemplate): Option[ProjectTemplateEntity]

  def move(projectTemplate: ProjectTemplate, newProject: Project): Unit

  def delete(id: Integer): Unit

  def findBy(project: Project): List[ProjectTemplateEntity]

  def findBy(repo: Repository): List[ProjectTemplateEntity]

  /**
   * Returns at most one entity for the pair.
   */
  def findBy(project: Project, repoTemplate: Repository): Option[ProjectTemplateEntity]

  def all(): List[ProjectTemplateEntity]
}
