/*
 * Web condition that shows its element only when the "project" attribute is a personal project
 * owned by the current user.
 */
package ch.callavan.stash.templates.repocreate

import java.util

import ch.callavan.stash.templates.Logging
import com.atlassian.bitbucket.auth.AuthenticationContext
import com.atlassian.bitbucket.project._
import com.atlassian.bitbucket.user.ApplicationUser
import com.atlassian.plugin.web.Condition

class IsPersonalProjectCondition(authenticationContext: AuthenticationContext) extends Condition with Logging {

  override def init(map: util.Map[String, String]) {}

  override def shouldDisplay(attrs: util.Map[String, Object]): Boolean =
    Option(attrs.get("project")) match {
      case Some(project: Project) =>
        // The visitor's default of false applies to every project kind except a personal project.
        project.accept(new AbstractProjectVisitor[Boolean](false) {
          override def visit(personalProject: PersonalProject): Boolean = {
            val owner: ApplicationUser = personalProject.getOwner
            val currentUser: ApplicationUser = authenticationContext.getCurrentUser
            // Compares owner and current user with equals, so there is no match when nobody is
            // logged in.
            owner == currentUser
          }
        })
      case None => false
      // A value that is not a Project also gives false.
      case _ => false
    }

}
