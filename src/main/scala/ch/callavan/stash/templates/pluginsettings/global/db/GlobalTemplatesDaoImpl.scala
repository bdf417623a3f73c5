/*
 * Implements global template storage on ActiveObjects. Lookups by id return None when ao.get
 * yields null, so update and delete quietly do nothing for an unknown id. Creation and update both
 * copy the description, the logo data and the template repository id from the REST object.
 */
package ch.callavan.stash.templates.pluginsettings.global.db

import ch.callavan.stash.templates.pluginsettings.global.rest.GlobalTemplate
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.repository.Repository
import net.java.ao.{DBParam, Query}

@Transactional
class GlobalTemplatesDaoImpl(ao: ActiveObjects) extends GlobalTemplatesDao {

  override def create(globalTemplate: GlobalTemplate): GlobalTemplateEntity =
    ao.create(classOf[GlobalTemplateEntity],
      new DBParam("DESCRIPTION", globalTemplate.description),
      new DBParam("IMAGE_DATA", globalTemplate.logoData),
      new DBParam("REPO_TEMPLATE_ID", globalTemplate.template.getId)
    )

  /**
   * Returns None without writing when the id has no row; otherwise it persists the copied fields
   * and returns the same entity.
   */
  override def update(globalTemplate: GlobalTemplate): Option[GlobalTemplateEntity] = internalGetById(globalTemplate.id).map {
    entity =>
      saveNewConfigValues(globalTemplate, entity)
      entity.save()
      entity
  }

  override def findGlobalTemplateUsing(repo: Repository): Option[GlobalTemplateEntity] = {
    // Matches the given repository's id against the stored template id column and takes the first
    // hit if several rows share it.
    val where = Query.select().where("REPO_TEMPLATE_ID = ?", repo.getId)
    ao.find(classOf[GlobalTemplateEntity], where).headOption
  }

  override def delete(id: Integer): Unit =
    internalGetById(id).foreach {
      ao.delete(_)
    }

  override def getById(id: Integer): Option[GlobalTemplateEntity] = internalGetById(id)

  private def internalGetById(id: Integer): Option[GlobalTemplateEntity] =
    Option(ao.get(classOf[GlobalTemplateEntity], id))

  override def all(): List[GlobalTemplateEntity] = ao.find(classOf[GlobalTemplateEntity]).toList

  private def saveNewConfigValues(globalTemplate: GlobalTemplate, entity: GlobalTemplateEntity) = {
    entity.setDescription(globalTemplate.description)
    entity.setLogoData(globalTemplate.logoData)
    entity.setRepoTemplateId(globalTemplate.template.getId)
    entity.save()
    entity
  }

}
