/*
 * Stores the global settings row through ActiveObjects and treats the first row found as the only
 * one. Repeated create calls therefore return that existing row instead of adding another.
 */
package ch.callavan.stash.templates.pluginsettings.global.db

import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.activeobjects.tx.Transactional
import com.atlassian.bitbucket.user.ServiceUser
import net.java.ao.DBParam

@Transactional
class GlobalSettingsDaoImpl(ao: ActiveObjects) extends GlobalSettingsDao {

  override def create(serviceUser: ServiceUser): GlobalSettingsEntity = {
    // A row is inserted only when none exists yet, with the given user's id and model version 0.
    internalGet getOrElse ao
      .create(classOf[GlobalSettingsEntity],
        new DBParam("SERVICE_USER_ID", serviceUser.getId),
        new DBParam("MODEL_VERSION", 0: Integer)
      )
  }

  override def get(): Option[GlobalSettingsEntity] = internalGet

  private def internalGet: Option[GlobalSettingsEntity] =
    ao.find(classOf[GlobalSettingsEntity]).headOption
}
