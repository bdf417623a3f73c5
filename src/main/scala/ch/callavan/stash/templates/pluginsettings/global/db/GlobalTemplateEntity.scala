/*
 * Global template table as an ActiveObjects entity that inherits its columns from TemplateEntity
 * and indexes the repository template id.
 */
package ch.callavan.stash.templates.pluginsettings.global.db

import ch.callavan.stash.templates.pluginsettings.TemplateEntity
import net.java.ao.schema.{Index, Indexes, Table}

@Table("CALLAVAN_REPOTMPLS_GT")
@Indexes(Array(new Index(name = "templateId", methodNames = Array("getRepoTemplateId"))))
trait GlobalTemplateEntity extends TemplateEntity {

}
