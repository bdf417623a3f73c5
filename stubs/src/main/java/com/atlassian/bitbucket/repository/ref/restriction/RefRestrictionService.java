// Stand-in for the host's Java API: branch restrictions.
package com.atlassian.bitbucket.repository.ref.restriction;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface RefRestrictionService {
    Page<RefRestriction> search(RestrictionSearchRequest request, PageRequest pageRequest);
    RefRestriction setRestriction(SetRestrictionRequest request);
    void removeRefRestriction(int id);
}
