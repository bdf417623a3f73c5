/*
 * Transactional contract for global template rows: lookup by id or by a repository's id, creation
 * and update from a REST GlobalTemplate, deletion and listing.
 */
package ch.callavan.stash.templates.pluginsettings.global.db

import ch.callavan.stash.templates.pluginsettings.global.rest.GlobalTemplate
import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.repository.Repository

@Transactional
trait GlobalTemplatesDao {

  def getById(id: Integer): Option[GlobalTemplateEntity]

  def create(globalTemplate: GlobalTemplate): GlobalTemplateEntity

  def update(globalTemplate: GlobalTemplate): Option[GlobalTemplateEntity]

  def findGlobalTemplateUsing(repo: Repository): Option[GlobalTemplateEntity]

  def delete(id: Integer): Unit

  def all(): List[GlobalTemplateEntity]

}
