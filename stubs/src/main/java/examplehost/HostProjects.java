// Host stand-in: the host's projects, normal and personal.
package examplehost;

import com.atlassian.bitbucket.event.project.ProjectDeletedEvent;
import com.atlassian.bitbucket.project.PersonalProject;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.project.ProjectType;
import com.atlassian.bitbucket.project.ProjectVisitor;
import com.atlassian.bitbucket.user.ApplicationUser;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HostProjects implements ProjectService {
    private final Map<Integer, HostProject> projects = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HostEvents events;

    public HostProjects(HostEvents events) { this.events = events; }

    public HostProject create(String key, String name) {
        if (!key.matches("[A-Z][A-Z0-9_]*")) {
            throw new IllegalArgumentException("Project keys are upper-case letters, digits and '_', starting with a letter");
        }
        return add(new HostProject(ids.incrementAndGet(), key, name));
    }

    void createPersonal(ApplicationUser owner) {
        add(new HostPersonalProject(ids.incrementAndGet(), owner));
    }

    /**
     * Only the key is checked for duplicates, ignoring case, so two projects may share a name,
     * which Bitbucket refuses.
     */
    private HostProject add(HostProject project) {
        if (getByKey(project.getKey()) != null) {
            throw new IllegalArgumentException("Project " + project.getKey() + " exists");
        }
        projects.put(project.getId(), project);
        return project;
    }

    /** Deletes a project; as in the host, only one without repositories. */
    public void delete(Project project, HostRepositories repositories) {
        if (repositories.inProject(project).findAny().isPresent()) {
            throw new IllegalStateException("Project " + project.getKey() + " still has repositories");
        }
        projects.remove(project.getId());
        events.publish(new ProjectDeletedEvent(project));
    }

    public Project getById(int id) { return projects.get(id); }

    public Project getByKey(String key) {
        return projects.values().stream().filter(p -> p.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    public static class HostProject implements Project {
        private final int id;
        private final String key;
        private final String name;

        HostProject(int id, String key, String name) { this.id = id; this.key = key; this.name = name; }
        public Integer getId() { return id; }
        public String getKey() { return key; }
        public String getName() { return name; }
        public ProjectType getType() { return ProjectType.NORMAL; }
        public <T> T accept(ProjectVisitor<T> visitor) { return visitor.visit((Project) this); }
        public boolean equals(Object o) { return o instanceof Project && ((Project) o).getId() == id; }
        public int hashCode() { return id; }
        public String toString() { return key; }
    }

    static class HostPersonalProject extends HostProject implements PersonalProject {
        private final ApplicationUser owner;

        HostPersonalProject(int id, ApplicationUser owner) { super(id, "~" + owner.getName().toUpperCase(), owner.getDisplayName()); this.owner = owner; }
        public ApplicationUser getOwner() { return owner; }
        public ProjectType getType() { return ProjectType.PERSONAL; }
        public <T> T accept(ProjectVisitor<T> visitor) { return visitor.visit((PersonalProject) this); }
    }
}
