/*
 * Maps one row of the chosen-template table through Active Objects, which builds the
 * implementation from these accessor and mutator pairs, each bound to a column name from
 * ChosenTemplateInfoEntityColumns. The new repository's name and its project id are required. The
 * template id, repository id, global flag and error text carry no NotNull and may stay null until
 * set.
 */
package ch.callavan.stash.templates.chosentmpl

import net.java.ao._
import net.java.ao.schema.{StringLength, NotNull, Indexed, Table}
import ch.callavan.stash.templates.chosentmpl.ChosenTemplateInfoEntityColumns._

@Table("CALLAVAN_REPOTMPLS_CTI")
trait ChosenTemplateInfoEntity extends Entity {

  @NotNull @Indexed @Accessor(NEW_REPO_NAME_COLUMN)
  def getNewRepoName: String

  @NotNull @Indexed @Accessor(PROJECT_ID_COLUMN)
  def getProjectId: Integer

  @Mutator(PROJECT_ID_COLUMN)
  def setProjectId(projectId: Integer): Unit

  @Indexed @Accessor(REPO_TEMPLATE_ID_COLUMN)
  def getRepoTemplateId: Integer

  @Mutator(REPO_TEMPLATE_ID_COLUMN)
  def setRepoTemplateId(repoId: Integer): Unit

  /**
   * This is a boxed Boolean so that it can hold the null that the nullable column may contain.
   */
  @Indexed @Accessor(IS_GLOBAL_TEMPLATE_COLUMN)
  def isGlobalTemplate: java.lang.Boolean

  @Mutator(IS_GLOBAL_TEMPLATE_COLUMN)
  def setGlobalTemplate(isGlobal: java.lang.Boolean): Unit

  /**
    * Use [[getRepoId()]] instead.
    */
  @Indexed @Accessor(GLOBAL_TEMPLATE_ID_COLUMN) @Deprecated
  def getGlobalTemplateId: Integer

  /**
    * Use [[setRepoId()]] instead.
    */
  @Mutator(GLOBAL_TEMPLATE_ID_COLUMN) @Deprecated
  def setGlobalTemplateId(repoId: Integer)

  @Indexed @Accessor(REPO_ID_COLUMN)
  def getRepoId: Integer

  @Mutator(REPO_ID_COLUMN)
  def setRepoId(repoId: Integer): Unit

  @StringLength(value = StringLength.UNLIMITED) @Accessor(ERROR_TEXT_COLUMN)
  def getErrorText: String

  @Mutator(ERROR_TEXT_COLUMN)
  def setErrorText(errorText: String): Unit

}
