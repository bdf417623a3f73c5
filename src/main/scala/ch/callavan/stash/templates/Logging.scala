package ch.callavan.stash.templates

import org.slf4j.LoggerFactory

/**
  * Provide a "log" value for logging and a "time" method to measure execution time
  */
trait Logging {

  protected lazy val log = LoggerFactory.getLogger(this.getClass)

  /**
   * msg is by-name, so building the message costs nothing unless debug logging is enabled.
   */
  def debug[T](msg: => T): Unit = {
    if (log.isDebugEnabled) {
      log.debug(msg.toString)
    }
  }

  /**
    * Measure execution time of function f and report it using log.debug
    * Important: When you pass a lazy value to the f parameter (e.g. a map or
    * a filter operation), you have to enforce evaluation, e.g. using force.
    */
  def time[A](f: => A, description: String = "?"): A =
    if (log.isDebugEnabled) {
      val startTime = System.nanoTime()
      val ret = f
      log.debug(
        "REPOTEMPLATES time for " + description + ": " + (System
          .nanoTime() - startTime) / 1000000.0 + "ms")
      ret
    } else {
      f
    }

}
