// Stand-in for the host's Java API: how an avatar URL is asked for.
package com.atlassian.bitbucket.avatar;

public class AvatarRequest {
    private final boolean secure;
    private final int size;

    public AvatarRequest(boolean secure, int size) { this.secure = secure; this.size = size; }
    public boolean isSecure() { return secure; }
    public int getSize() { return size; }
}
