/*
 * Stores project templates as ActiveObjects rows and keeps each template's sync-repo rows matched
 * to the repositories it references. create and update write the template columns, then call
 * setNewValues, which adds or reassigns SyncRepoEntity rows for newly referenced repo ids and
 * deletes rows no longer referenced. delete removes a template's sync rows before the template
 * row, while the lookups either fetch by id or filter on PROJECT_ID and REPO_TEMPLATE_ID.
 */
package ch.callavan.stash.templates.pluginsettings.project.db

import ch.callavan.stash.templates.pluginsettings.project.rest.ProjectTemplate
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.project.Project
import com.atlassian.bitbucket.repository.Repository
import net.java.ao.{DBParam, Query}

import scala.collection.JavaConverters._

@Transactional
class ProjectTemplatesDaoImpl(ao: ActiveObjects) extends ProjectTemplatesDao {

  override def create(projectTemplate: ProjectTemplate, project: Project): ProjectTemplateEntity = {
    val entity = ao.create(classOf[ProjectTemplateEntity],
      new DBParam("DESCRIPTION", projectTemplate.description),
      new DBParam("IMAGE_DATA", projectTemplate.logoData),
      new DBParam("REPO_TEMPLATE_ID", projectTemplate.getTemplate.getId),
      new DBParam("DEFAULT_TEMPLATE", projectTemplate.defaultTemplate),
      new DBParam("PROJECT_ID", project.getId)
    )

    // The new template has no sync rows yet, so setNewValues adds one for each referenced repo,
    // reassigning a row that belongs to another template.
    setNewValues(projectTemplate, entity)
    entity.save()
    entity
  }

  override def move(projectTemplate: ProjectTemplate, newProject: Project): Unit = {
    // Only the project id changes; the sync rows stay with the template, and an unknown id does
    // nothing.
    internalGet(projectTemplate.id) foreach { entity =>
      entity.setProjectId(newProject.getId)
      entity.save()
    }
  }

  override def update(projectTemplate: ProjectTemplate): Option[ProjectTemplateEntity] = {
    internalGet(projectTemplate.id) foreach { entity =>
      setNewValues(projectTemplate, entity)
      entity.save()
    }
    // Reads the row again after saving, so the caller gets None when the id was not found.
    internalGet(projectTemplate.id)
  }

  override def delete(id: Integer): Unit = {
    internalGet(id) foreach { entity =>
      // Sync rows go first so that none is left pointing at the deleted template.
      entity.getReposForSync foreach (ao.delete(_))
      ao.delete(entity)
    }
  }

  override def getById(id: Integer): Option[ProjectTemplateEntity] = internalGet(id)

  /**
   * Option turns a null result for an unknown id into None.
   */
  private def internalGet(id: Integer): Option[ProjectTemplateEntity] = Option(ao.get(classOf[ProjectTemplateEntity], id))

  override def all(): List[ProjectTemplateEntity] = ao.find(classOf[ProjectTemplateEntity]).toList

  private def setNewValues(projectTemplate: ProjectTemplate, entity: ProjectTemplateEntity): ProjectTemplateEntity = {
    entity.setDescription(projectTemplate.description)
    entity.setLogoData(projectTemplate.logoData)
    entity.setDefaultTemplate(projectTemplate.defaultTemplate)
    entity.setRepoTemplateId(projectTemplate.getTemplate.getId)

    // Worked example: referenced {1, 2, 3} and existing {2, 4} give missing {1, 3} to add and
    // idsToRemove {4} to delete, while 2 is left as is.
    val referencedIds = projectTemplate.getRepos.asScala.map(_.getId).toSet
    val existingIds = entity.getReposForSync.map(_.getRepoId.toInt).toSet

    val missingIds = referencedIds.diff(existingIds)
    missingIds foreach { id =>
      // REPO_ID is unique, so there is at most one row for the id; a row owned by another template
      // is moved to this one rather than duplicated.
      val where = Query.select().where(s"${SyncRepoEntityColumns.REPO_ID_COLUMN} = ?", id: Integer)
      val syncRepo = ao.find(classOf[SyncRepoEntity], where).headOption match {
        case Some(synced) => synced
        case None => ao.create(classOf[SyncRepoEntity], new DBParam(SyncRepoEntityColumns.REPO_ID_COLUMN, id))
      }
      syncRepo.setProjectTemplate(entity)
      syncRepo.save()
    }

    // Dropped repos have their sync rows deleted, not just detached from the template.
    val idsToRemove = existingIds.diff(referencedIds)
    // The rows just added carry ids outside idsToRemove, so re-reading the list here cannot delete
    // them.
    entity.getReposForSync.
      filter(synced => idsToRemove.contains(synced.getRepoId.toInt)).
      foreach(ao.delete(_))

    entity
  }

  override def findBy(project: Project): List[ProjectTemplateEntity] = {
    val where = Query.select().where("PROJECT_ID = ?", project.getId)
    ao.find(classOf[ProjectTemplateEntity], where).toList
  }

  override def findBy(repo: Repository): List[ProjectTemplateEntity] = {
    val where = Query.select().where("REPO_TEMPLATE_ID = ?", repo.getId)
    ao.find(classOf[ProjectTemplateEntity], where).toList
  }

  override def findBy(project: Project, repoTemplate: Repository): Option[ProjectTemplateEntity] = {
    val where = Query.select().where("PROJECT_ID = ? and REPO_TEMPLATE_ID = ?", project.getId, repoTemplate.getId)
    // If several rows match, only the first one found is returned.
    ao.find(classOf[ProjectTemplateEntity], where).toList.headOption
  }

}
