/*
 * Turns the plugin license state into an optional, localized reason why the license is unusable. A
 * result of None means the license is acceptable, and Some carries the translated message.
 * validateLicense reads the license from the license manager and maps each failure case to a
 * message key. It then resolves that key through the i18n service.
 */
package ch.callavan.stash.templates.license

import ch.callavan.stash.templates.Logging
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.upm.api.license.PluginLicenseManager
import com.atlassian.upm.api.license.entity.{LicenseError, PluginLicense}

case class InvalidLicenseInfo(reason: String)

class LicenseChecker(licenseManager: PluginLicenseManager, i18nService: I18nService)
    extends Logging {

  /**
   * Returns None only for a present, valid license or an expired non-evaluation license. Every
   * other path, including a missing manager, yields Some.
   */
  def validateLicense: Option[InvalidLicenseInfo] = {
    if (Option(licenseManager).isEmpty) {
      return Some(
        InvalidLicenseInfo(
          i18nService.getMessage("templates4stash.license.noinfo.msg")))
    }
    try {
      // Unwrapping with getOrElse(null) and rewrapping in a Scala Option lets the match tell a
      // missing license apart from a present one.
      val l: Option[PluginLicense] = Option(
        licenseManager.getLicense().getOrElse(null))

      val res = l match {
        case Some(v) if !v.isValid =>
          val error = Option(v.getError.getOrElse(null))
          error match {
            case Some(e) =>
              // an expired license is only reported for evaluation licenses
              if (!v.isEvaluation && e.equals(LicenseError.EXPIRED))
                // An expired non-evaluation license produces no message, so it passes as
                // acceptable.
                None
              else if (e.equals(LicenseError.EXPIRED))
                Some("templates4stash.license.expired.msg")
              else if (e.equals(LicenseError.TYPE_MISMATCH))
                Some("templates4stash.license.typemismatch.msg")
              else if (e.equals(LicenseError.USER_MISMATCH))
                Some("templates4stash.license.usermismatch.msg")
              else if (e.equals(LicenseError.VERSION_MISMATCH))
                Some("templates4stash.license.versionmismatch.msg")
              else Some("templates4stash.license.unknown.error.msg")
            case None =>
              Some("templates4stash.license.unknown.error.msg")
          }
        case None =>
          Some("templates4stash.license.nolicense.msg")
        // This reaches only a present license that reports itself valid.
        case _ => None
      }
      res match {
        case Some(i18nKey) =>
          Some(InvalidLicenseInfo(i18nService.getMessage(i18nKey)))
        case None =>
          None
      }
    } catch {
      // Lookup failures are logged and reported as an invalid license instead of propagating to
      // the caller.
      case e: Exception =>
        log.error("REPOTEMPLATES: Failed to retrieve license information", e)
        Some(
          InvalidLicenseInfo(i18nService.getMessage(
            "templates4stash.license.unresolved.exception.msg")))

    }
  }

}
