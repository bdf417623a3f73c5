/*
 * Transactional contract for the one global settings row: create it for a service user, or read
 * it.
 */
package ch.callavan.stash.templates.pluginsettings.global.db

import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.user.ServiceUser

@Transactional
trait GlobalSettingsDao {
  def create(serviceUser: ServiceUser): GlobalSettingsEntity

  def get(): Option[GlobalSettingsEntity]
}
