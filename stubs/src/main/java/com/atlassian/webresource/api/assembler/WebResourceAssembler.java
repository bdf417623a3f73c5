// Stand-in for the web resource API: assembles a page's resources.
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {
    RequiredResources resources();
}
