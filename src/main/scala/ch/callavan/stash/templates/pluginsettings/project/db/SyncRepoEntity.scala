/*
 * Maps the CALLAVAN_REPOTMPLS_SR table, where each row links one repository id to a project
 * template. The column names are shared constants, so the DAO queries use the same names as the
 * accessors.
 */
package ch.callavan.stash.templates.pluginsettings.project.db

import ch.callavan.stash.templates.pluginsettings.project.db.SyncRepoEntityColumns._
import net.java.ao.{Accessor, Entity, Mutator}
import net.java.ao.schema.{NotNull, Table, Unique}

object SyncRepoEntityColumns {
  final val REPO_ID_COLUMN = "REPO_ID"
  final val PROJECT_TEMPLATE_COLUMN = "PROJECT_TEMPLATE"
}

/**
 * Entity representing a synced repository for which the associated template repository must be synced.
 */
@Table("CALLAVAN_REPOTMPLS_SR")
trait SyncRepoEntity extends Entity {

  /**
   * Unique across all templates, so a repository can be synced by only one template at a time.
   */
  @NotNull
  @Unique
  @Accessor(REPO_ID_COLUMN)
  def getRepoId: Integer

  @Accessor(PROJECT_TEMPLATE_COLUMN)
  def getProjectTemplate: ProjectTemplateEntity

  @Mutator(PROJECT_TEMPLATE_COLUMN)
  def setProjectTemplate(projectTemplate: ProjectTemplateEntity): Unit

}
