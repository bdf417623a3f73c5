package ch.callavan.stash.templates.pluginsettings.project.rest

import scala.annotation.meta.field

object JaxbHelper {
  /**
   * [[javax.xml.bind.annotation.XmlElement]] type annotation that annotates Scala fields.
   */
  type xmlElement = javax.xml.bind.annotation.XmlElement @field
}
