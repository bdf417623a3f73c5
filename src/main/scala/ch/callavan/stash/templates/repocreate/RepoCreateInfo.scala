/*
 * Request body for creating a repository from a template: it names the template repository and the
 * new repository's name, bound from JSON through field-level annotations.
 */
package ch.callavan.stash.templates.repocreate

import com.atlassian.bitbucket.rest.repository.RestRepository
import io.swagger.annotations.ApiModelProperty
import javax.xml.bind.annotation.{XmlRootElement, XmlAccessType, XmlElement, XmlAccessorType}
import scala.annotation.meta.field
import scala.beans.BeanProperty

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
case class RepoCreateInfo(@(ApiModelProperty @field)(value = ProjectTemplateDescriptions.ReferencedTemplateDescription, required = true)
                          @(XmlElement @field) @BeanProperty var template: RestRepository,
                          @(ApiModelProperty @field)(value = ProjectTemplateDescriptions.NewRepoNameDescription, required = true)
                          @(XmlElement @field) @BeanProperty var repoName: String) {
    /**
     * JAXB-style binding needs a no-argument constructor; both fields start null until the vars
     * are set.
     */
    private def this() = this(null, null)
}
