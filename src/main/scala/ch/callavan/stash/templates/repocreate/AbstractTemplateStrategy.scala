/*
 * Base for strategies that copy a template repository into a newly created one. A subclass
 * implements executeMirroring and can use cloneTemplateRepoToTmpDir to clone the template into a
 * subfolder of a temp directory, buildHookEnvironmentForPush to get process settings tied to a
 * hook request for the new repository, and deleteTmpDir to remove the clone afterwards. Each
 * instance creates its own temp directory when it is constructed. LoggingCommandOutputHandler
 * reads git output and logs it only at debug level.
 */
package ch.callavan.stash.templates.repocreate

import java.io.{File, IOException, InputStream}
import java.nio.file.{Files, Path, Paths}
import java.util.Comparator

import ch.callavan.stash.templates.Logging
import com.atlassian.bitbucket.hook.{HookService, HookUtils}
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.scm.CommandOutputHandler
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory
import com.atlassian.bitbucket.user.ApplicationUser
import com.atlassian.utils.process.{BaseOutputHandler, ExternalProcessSettings, ProcessException}
import com.google.common.io.ByteStreams

abstract class AbstractTemplateStrategy(gitCommandBuilderFactory: GitCommandBuilderFactory,
                                        hookService: HookService) extends Logging {

  /**
   * Created once per instance; each clone goes into a subfolder named after the new repository's
   * id, so clones for different repositories do not collide.
   */
  val Templates4StashTempDir = Files.createTempDirectory("templates4stash")

  val GitCommandTimeoutInSeconds = 1800

  def executeMirroring(repoTemplate: Repository, newRepo: Repository, realUser: ApplicationUser): Unit

  protected def buildHookEnvironmentForPush(newRepo: Repository) = {
    // The request is registered for the new repository's id, and HookUtils.configure writes that
    // handle into the settings, so the process run with these settings is linked to that request.
    val requestHandle = hookService.registerRequest(newRepo.getId)
    val settings = new ExternalProcessSettings

    HookUtils.configure(requestHandle, settings)

    settings
  }

  protected def cloneTemplateRepoToTmpDir(repoTemplate: Repository, newRepo: Repository, bareClone: Boolean) = {
    val cmdBuilder = gitCommandBuilderFactory.builder()
    val tmpRepoDir = Paths.get(
      Templates4StashTempDir.toAbsolutePath.toString,
      newRepo.getId.toString
    )

    debug(s"REPOTEMPLATES: Will mirror to ${tmpRepoDir.toString}...")

    val gitClone = cmdBuilder.clone
    // A bare clone has no working tree, while a normal clone checks files out.
    val gitCloneCmd = (if (bareClone) gitClone.bare else gitClone.normal)
      .origin(repoTemplate).directory(tmpRepoDir).build

    gitCloneCmd.call()

    tmpRepoDir.toFile
  }

  /**
   * Deletes the clone made by cloneTemplateRepoToTmpDir, each file before its folder.
   */
  protected def deleteTmpDir(tmpRepoDir: File): Unit =
    // Files.delete throws on the first path it cannot remove, which stops the walk and leaves the
    // remaining paths in place.
    Files.walk(tmpRepoDir.toPath).sorted(Comparator.reverseOrder[Path]()).forEach(path => Files.delete(path))

  protected class LoggingCommandOutputHandler extends BaseOutputHandler with CommandOutputHandler[Void] with Logging {

    override def getOutput(): Void = null

    /**
     * Reads the whole stream into memory before deciding whether to log it.
     */
    override def process(is: InputStream): Unit = {
      try {
        Option(ByteStreams.toByteArray(is)) match {
          case None => log.error("REPOTEMPLATES: Got no output")
          case Some(bytes) => {
            if (log.isDebugEnabled) {
              // Bytes are decoded as UTF-8 only when debug logging is on, so no string is built
              // otherwise.
              val output = new String(bytes, "UTF-8")
              debug(s"REPOTEMPLATES: Git command completed with the following output:\n$output")
            }
          }
        }
      } catch {
        // IOException is rethrown as the process library's ProcessException.
        case e: IOException => throw new ProcessException(e)
      }
    }
  }

}
