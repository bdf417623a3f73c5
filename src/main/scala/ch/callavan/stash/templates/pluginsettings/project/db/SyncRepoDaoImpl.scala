/*
 * Looks up, creates and deletes SyncRepoEntity rows keyed by repository id through ActiveObjects.
 * cleanup goes through findBy and reports whether a row existed to delete.
 */
package ch.callavan.stash.templates.pluginsettings.project.db

import ch.callavan.stash.templates.pluginsettings.project.db.SyncRepoEntityColumns._
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.repository.Repository
import net.java.ao.{DBParam, Query}

@Transactional
class SyncRepoDaoImpl(ao: ActiveObjects) extends SyncRepoDao {

  override def findBy(repo: Repository): Option[SyncRepoEntity] = {
    val where = Query.select().where(s"$REPO_ID_COLUMN = ?", repo.getId)
    ao.find(classOf[SyncRepoEntity], where).headOption
  }

  override def createMapping(template: ProjectTemplateEntity, repo: Repository): Unit = {
    // Inserts without checking for an existing row; because REPO_ID is unique, a second mapping
    // for the same repo fails.
    val syncRepo = ao.create(classOf[SyncRepoEntity], new DBParam(REPO_ID_COLUMN, repo.getId))
    syncRepo.setProjectTemplate(template)
    syncRepo.save()
  }

  override def cleanup(repo: Repository): Boolean = {
    this.findBy(repo) match {
      case Some(e) =>
        ao.delete(e)
        true
      case None =>
        false
    }
  }

}
