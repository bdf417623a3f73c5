// Stand-in for the host's Java API: a branch.
package com.atlassian.bitbucket.repository;

public interface Branch extends Ref {
}
