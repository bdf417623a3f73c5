/*
 * Active Objects entity storing a repository template for one project, in table
 * CALLAVAN_REPOTMPLS_PT, with a project id and a default-template flag; a composite index pairs
 * project id with repo template id for lookups.
 */
package ch.callavan.stash.templates.pluginsettings.project.db

import net.java.ao.{Accessor, Mutator, OneToMany}
import net.java.ao.schema.{Default, Index, Indexes, NotNull, Table}
import ch.callavan.stash.templates.pluginsettings.TemplateEntity

@Table("CALLAVAN_REPOTMPLS_PT")
@Indexes(Array(new Index(name = "projectAndTemplateId", methodNames = Array("getProjectId", "getRepoTemplateId"))))
trait ProjectTemplateEntity extends TemplateEntity {

  @NotNull
  @Accessor(ProjectTemplateEntityColumns.PROJECT_ID_COLUMN)
  def getProjectId: Integer
  @Mutator(ProjectTemplateEntityColumns.PROJECT_ID_COLUMN)
  def setProjectId(projectId: Integer): Unit

  /**
   * The reverse value names the back-reference getter on SyncRepoEntity, so this array holds sync
   * rows pointing at this template.
   */
  @OneToMany(reverse = ProjectTemplateEntityColumns.REPO_TEMPLATE_REVERSE_COLUMN)
  def getReposForSync: Array[SyncRepoEntity]

  /**
   * Rows saved without setting the flag are stored as non-default.
   */
  @NotNull
  @Default("false")
  @Accessor(ProjectTemplateEntityColumns.DEFAULT_TEMPLATE_COLUMN)
  def isDefaultTemplate: Boolean
  @Mutator(ProjectTemplateEntityColumns.DEFAULT_TEMPLATE_COLUMN)
  def setDefaultTemplate(isDefault: Boolean): Unit
}
