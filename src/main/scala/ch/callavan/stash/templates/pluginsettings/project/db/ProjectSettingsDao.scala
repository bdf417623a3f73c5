/*
 * Declares the persistence operations for per-project plugin settings (upsert, lookup, delete and
 * listing of stored rows), each marked to run inside an ActiveObjects transaction.
 */
package ch.callavan.stash.templates.pluginsettings.project.db

import ch.callavan.stash.templates.pluginsettings.project.model.ProjectSettings
import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.project.Project

@Transactional
trait ProjectSettingsDao {

  def save(project: Project, settings: ProjectSettings): ProjectSettingsEntity

  def get(project: Project): Option[ProjectSettingsEntity]

  def deleteSettingsFor(project: Project): Unit

  def all(): List[ProjectSettingsEntity]

}
