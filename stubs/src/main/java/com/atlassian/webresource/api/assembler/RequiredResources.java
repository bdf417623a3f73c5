// Stand-in for the web resource API: records required resource contexts.
package com.atlassian.webresource.api.assembler;

public interface RequiredResources {
    RequiredResources requireContext(String context);
}
