/*
 * Shared column and accessor names, so entity annotations and queries use identical strings.
 */
package ch.callavan.stash.templates.pluginsettings.project.db

object ProjectTemplateEntityColumns {

  final val REPO_TEMPLATE_ID_COLUMN = "REPO_TEMPLATE_ID"
  final val TEMPLATE_DESCRIPTION_COLUMN = "DESCRIPTION"
  final val TEMPLATE_IMAGE_DATA_COLUMN = "IMAGE_DATA"
  final val PROJECT_SETTINGS_COLUMN = "PROJECT_SETTINGS"

  final val PROJECT_ID_COLUMN = "PROJECT_ID"
  final val DEFAULT_TEMPLATE_COLUMN = "DEFAULT_TEMPLATE"

  final val REPO_TEMPLATE_REVERSE_COLUMN = "getProjectTemplate"
}
