/*
 * Maps the global settings table as an ActiveObjects entity. It holds a required, indexed service
 * user id and a writable model version, and the column names are kept as constants for the
 * annotations.
 */
package ch.callavan.stash.templates.pluginsettings.global.db

import net.java.ao.{Accessor, Entity, Mutator}
import net.java.ao.schema.{NotNull, Indexed, Table}

object GlobalSettingsEntityColumns {
  final val SERVICE_USER_ID_COLUMN = "SERVICE_USER_ID"
  final val MODEL_VERSION_COLUMN = "MODEL_VERSION"
}

import GlobalSettingsEntityColumns._

@Table("CALLAVAN_REPOTMPLS_GSET")
trait GlobalSettingsEntity extends Entity {

  @NotNull
  @Indexed
  @Accessor(SERVICE_USER_ID_COLUMN)
  def getServiceUserId: Integer

  @Accessor(MODEL_VERSION_COLUMN)
  def getModelVersion: Integer

  @Mutator(MODEL_VERSION_COLUMN)
  def setModelVersion(modelVersion: Integer): Unit

}
