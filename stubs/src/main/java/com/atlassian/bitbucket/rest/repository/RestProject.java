// Stand-in for the host's Java API: the REST form of a project, a map as the host's REST model is.
package com.atlassian.bitbucket.rest.repository;

import com.atlassian.bitbucket.project.Project;
import java.util.LinkedHashMap;
import java.util.Map;

public class RestProject extends LinkedHashMap<String, Object> {
    public RestProject() {
    }

    public RestProject(Map<String, Object> values) { super(values); }

    public RestProject(Project project) {
        put("id", project.getId());
        put("key", project.getKey());
        put("name", project.getName());
        put("type", project.getType().name());
    }

    public Integer getId() { return get("id") == null ? null : ((Number) get("id")).intValue(); }
    public String getKey() { return (String) get("key"); }
}
