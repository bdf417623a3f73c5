/*
 * Defines an Active Objects entity that stores, per repository template id, a description and logo
 * image data as text. The column names come from a shared constants object.
 */
package ch.callavan.stash.templates.pluginsettings

import net.java.ao.schema.{NotNull, StringLength}
import net.java.ao.{Accessor, Entity, Mutator}

/**
 * Accessor and mutator annotations for the same column must use the same name, so the names are
 * kept here once.
 */
object TemplateEntityColumns {

  final val REPO_TEMPLATE_ID_COLUMN = "REPO_TEMPLATE_ID"
  final val TEMPLATE_DESCRIPTION_COLUMN = "DESCRIPTION"
  final val TEMPLATE_IMAGE_DATA_COLUMN = "IMAGE_DATA"

}

trait TemplateEntity extends Entity {
  import TemplateEntityColumns._

  /**
   * Only the template id is declared not-null, while description and logo data may hold strings of
   * unlimited length.
   */
  @NotNull
  @Accessor(REPO_TEMPLATE_ID_COLUMN)
  def getRepoTemplateId: Integer

  @Mutator(REPO_TEMPLATE_ID_COLUMN)
  def setRepoTemplateId(repoId: Integer)

  @Accessor(TEMPLATE_DESCRIPTION_COLUMN)
  @StringLength(StringLength.UNLIMITED)
  def getDescription: String

  @Mutator(TEMPLATE_DESCRIPTION_COLUMN)
  def setDescription(description: String)

  @Accessor(TEMPLATE_IMAGE_DATA_COLUMN)
  @StringLength(StringLength.UNLIMITED)
  def getLogoData: String

  @Mutator(TEMPLATE_IMAGE_DATA_COLUMN)
  def setLogoData(base64encodedImageData: String)

}
