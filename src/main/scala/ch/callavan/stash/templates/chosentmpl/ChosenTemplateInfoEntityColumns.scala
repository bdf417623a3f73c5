/*
 * Keeps the column names that the entity's accessor and mutator annotations share, so each getter
 * and setter pair names the same column.
 */
package ch.callavan.stash.templates.chosentmpl

object ChosenTemplateInfoEntityColumns {
  final val NEW_REPO_NAME_COLUMN = "NEW_REPO_NAME"
  final val PROJECT_ID_COLUMN = "PROJECT_ID"
  final val REPO_TEMPLATE_ID_COLUMN = "REPO_TEMPLATE_ID"
  final val ERROR_TEXT_COLUMN = "ERROR_TEXT"
  final val GLOBAL_TEMPLATE_ID_COLUMN = "GLOBAL_TEMPLATE_ID"
  final val IS_GLOBAL_TEMPLATE_COLUMN = "IS_GLOBAL_TEMPLATE"
  final val REPO_ID_COLUMN = "REPO_ID"
}
