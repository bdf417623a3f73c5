/*
 * Two mirroring modes; from matches a name exactly and throws IllegalArgumentException otherwise.
 */
package ch.callavan.stash.templates.repocreate

object GitMirrorType extends Enumeration {

  type ValueType = Value

  val MIRROR, WITHOUTHISTORY = Value

  def from(s: String): ValueType = {
    values find (_.toString == s) getOrElse {
      throw new IllegalArgumentException(s"Unknown mirror type $s")
    }
  }

}
