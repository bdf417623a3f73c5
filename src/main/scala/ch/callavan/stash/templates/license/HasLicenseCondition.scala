package ch.callavan.stash.templates.license

import java.util

import com.atlassian.plugin.web.Condition

/**
  * Indicates if a valid license is set up or not
  */
class HasLicenseCondition(licenceChecker: LicenseChecker) extends Condition {

  override def init(p1: util.Map[String, String]): Unit = {}

  override def shouldDisplay(context: util.Map[String, AnyRef]): Boolean = {
    // Displays only when the checker reports no problem, so any invalid, absent or unreadable
    // license hides it.
    licenceChecker.validateLicense.isEmpty
  }

}
