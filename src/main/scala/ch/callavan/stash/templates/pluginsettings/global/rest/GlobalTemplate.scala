/*
 * Models a global repository template for the REST API as a JAXB-serialised record of ID, template
 * repository, description and base64 logo. The companion builds one from a stored
 * GlobalTemplateEntity by resolving its repository ID and adding an avatar, and yields None when
 * that fails with an authorisation error. validate checks an incoming object against the
 * repository service and the templates DAO, and returns localized error messages instead of
 * throwing.
 */
package ch.callavan.stash.templates.pluginsettings.global.rest

import ch.callavan.stash.templates.Utils
import ch.callavan.stash.templates.pluginsettings.global.db.{GlobalTemplateEntity, GlobalTemplatesDao}
import com.atlassian.bitbucket.AuthorisationException
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.bitbucket.repository.RepositoryService
import com.atlassian.bitbucket.rest.RestErrorMessage
import com.atlassian.bitbucket.rest.enrich.AvatarEnricher
import com.atlassian.bitbucket.rest.repository.RestRepository
import io.swagger.annotations.ApiModelProperty
import javax.xml.bind.annotation.{XmlAccessorType, XmlElement, XmlRootElement}

import scala.beans.BeanProperty
import scala.collection.mutable

/**
  * Represents a global repository template.
  */
@XmlRootElement
@XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.FIELD)
case class GlobalTemplate(@(XmlElement @scala.annotation.meta.field)
                          @(ApiModelProperty @scala.annotation.meta.field)(
                            value = GlobalTemplateDescriptions.IdDescription
                          )
                          @BeanProperty var id: Integer,

                          @(XmlElement @scala.annotation.meta.field)
                          @(ApiModelProperty @scala.annotation.meta.field)(
                            value = GlobalTemplateDescriptions.ReferencedTemplateDescription
                          )
                          @BeanProperty var template: RestRepository,

                          @(XmlElement @scala.annotation.meta.field)
                          @(ApiModelProperty @scala.annotation.meta.field)(
                            value = GlobalTemplateDescriptions.DescriptionDescription
                          )
                          @BeanProperty var description: String,

                          @(XmlElement @scala.annotation.meta.field)
                          @(ApiModelProperty @scala.annotation.meta.field)(
                            value = GlobalTemplateDescriptions.LogoDescription
                          )
                          @BeanProperty var logoData: String

                         ) {

  /**
   * JAXB needs a no-argument constructor to create the object before it fills the fields from the
   * request body, so all four fields start as null here.
   */
  private def this() = this(null, null, null, null)

  /**
    * Validates this global template object.
    *
    * @return a list of error messages, or an empty list if this global template is valid
    */
  def validate()(implicit repositoryService: RepositoryService, globalTemplatesDao: GlobalTemplatesDao,
                 i18nService: I18nService): List[RestErrorMessage] = {
    val errors = mutable.ListBuffer.empty[RestErrorMessage]
    // The checks are nested, so at most one message is returned. A missing template or template ID
    // stops all further checks, and an unknown repository ID skips the duplicate check.
    if (Option(this.template).isEmpty || Option(this.template.getId).isEmpty) {
      errors += new RestErrorMessage(i18nService.getMessage("templates4stash.globaltemplate.template.missing.error"))
    } else {
      if (Option(repositoryService.getById(this.template.getId)).isEmpty) {
        errors += new RestErrorMessage(
          i18nService.getMessage("templates4stash.globaltemplate.template.notfound.error", this.template.getId.toString)
        )
      } else {
        // Looks the repository up again to find any global template already using it. A match with
        // a different ID counts as a duplicate: if stored template 5 uses repository 12, a request
        // with ID 7 for repository 12 fails, while ID 5 passes as an update of itself.
        globalTemplatesDao.findGlobalTemplateUsing(repositoryService.getById(this.template.getId)) match {
          case Some(t) if t.getID != this.getId =>
            errors += new RestErrorMessage(
              i18nService.getMessage("templates4stash.globaltemplate.template.alreadyexists.error")
            )
          case _ =>
        }
      }
    }
    errors.toList
  }

}

case object GlobalTemplate {

  def apply(entity: GlobalTemplateEntity)(implicit repositoryService: RepositoryService, navBuilder: NavBuilder,
                                          avatarEnricher: AvatarEnricher): Option[GlobalTemplate] = {
    try {
      // Option here always gives Some, because the constructed object is never null; None comes
      // only from the catch below.
      Option(
        GlobalTemplate(
          id = entity.getID,
          template = Utils.enrichWithAvatar(toRestRepo(entity.getRepoTemplateId)),
          logoData = entity.getLogoData,
          description = entity.getDescription
        )
      )
    } catch {
      // the current user may not have read access to the template repository
      case _: AuthorisationException => None
    }
  }

  /**
   * Wraps the repository found for the stored ID in its REST form, which apply then passes through
   * Utils.enrichWithAvatar.
   */
  private def toRestRepo(repoId: Int)(implicit repositoryService: RepositoryService): RestRepository = {
    new RestRepository(repositoryService.getById(repoId))
  }

}
