// Stand-in for the host's Java API: the REST form of a repository, a map as the host's REST model is,
// so that {"id": 1} and {"project": {"key": "P"}, "slug": "r"} bind.
package com.atlassian.bitbucket.rest.repository;

import com.atlassian.bitbucket.repository.Repository;
import java.util.LinkedHashMap;
import java.util.Map;

public class RestRepository extends LinkedHashMap<String, Object> {
    public RestRepository() {
    }

    public RestRepository(Repository repository) {
        put("id", repository.getId());
        put("slug", repository.getSlug());
        put("name", repository.getName());
        put("forkable", repository.isForkable());
        put("public", repository.isPublic());
        put("project", new RestProject(repository.getProject()));
    }

    /** 0 when the map has no id, so that a template named by project and slug is looked up by them. */
    public int getId() { return get("id") == null ? 0 : ((Number) get("id")).intValue(); }
    public String getSlug() { return (String) get("slug"); }
    public String getName() { return (String) get("name"); }

    @SuppressWarnings("unchecked")
    public RestProject getProject() {
        Object project = get("project");
        if (project instanceof Map && !(project instanceof RestProject)) {
            project = new RestProject((Map<String, Object>) project);
            put("project", project);
        }
        return (RestProject) project;
    }
}
