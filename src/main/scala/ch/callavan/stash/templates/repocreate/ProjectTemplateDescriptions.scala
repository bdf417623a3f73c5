/*
 * Constant description strings for the REST documentation of RepoCreateInfo's two body fields,
 * declared as untyped final vals so Scala accepts them as annotation arguments.
 */
package ch.callavan.stash.templates.repocreate

object ProjectTemplateDescriptions {

    final val ReferencedTemplateDescription =
        "the template repository; just pass its repository ID," +
        " e.g., { \"id\": 1 } " +
        "OR project key and repository slug, e.g. { \"project\": { \"key\": \"PROJECT_1\" }, \"slug\": \"rep_1\" }"

    final val NewRepoNameDescription = "the name of the to be created repository from the given template"

}
