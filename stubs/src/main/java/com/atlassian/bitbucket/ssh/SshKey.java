// Stand-in for the host's Java API: a public SSH key.
package com.atlassian.bitbucket.ssh;

public class SshKey {
    private final int id;
    private final String label;
    private final String text;

    public SshKey(int id, String label, String text) { this.id = id; this.label = label; this.text = text; }
    public int getId() { return id; }
    public String getLabel() { return label; }
    public String getText() { return text; }
}
