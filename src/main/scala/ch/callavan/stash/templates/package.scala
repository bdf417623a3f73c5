/*
 * Defines the plugin key constant shared by the templates package.
 */
package ch.callavan.stash

package object templates {
  val PluginKey = "ch.callavan.stash.templates"
}
