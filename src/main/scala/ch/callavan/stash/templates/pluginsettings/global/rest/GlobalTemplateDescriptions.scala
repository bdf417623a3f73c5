/*
 * Holds the constant Swagger descriptions that the GlobalTemplate REST model's ApiModelProperty
 * annotations use for its four fields.
 */
package ch.callavan.stash.templates.pluginsettings.global.rest

object GlobalTemplateDescriptions {

  final val IdDescription = "the ID of the global template configuration"
  final val ReferencedTemplateDescription = "the template repository; just pass its repository ID, e.g., { \"id\": 1 }"
  final val DescriptionDescription = "the description of the global template"
  final val LogoDescription = "the base64-encoded image logo"

}
